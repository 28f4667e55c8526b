/*
 * Plays short sprite effects kept in one static Vector, each stored as an int array {x, y, frame
 * counter, slot, direction, layer}. add appends an effect with its counter at 0, and each call to
 * draw renders the current frame of every queued effect in queue order, then advances its counter.
 * An effect leaves the queue when its counter passes the last row of its motion data, or at once
 * when its slot has no entry in SpriteData.effectIds or no image. Slots 32 and 34–40 read fixed
 * SpriteData module, frame and sequence tables; every other slot looks up per-effect tables by
 * index. The queue and the game reference are static and shared by all instances, so draw must run
 * once per displayed frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 动画效果队列管理类
 * 负责管理游戏中的动态效果
 * 
 * 主要功能：
 * 1. 按顺序维护效果播放队列
 * 2. 支持效果的添加、播放与移除
 * 3. 区分不同渲染模式（数据表中的效果/三层帧动画）
 * 4. 管理效果生命周期（自动移除播放完成的效果）
 */
public final class EffectQueue {
    /** 游戏主控制器 */
    static GameMain game;
    
    /** 效果播放队列 - 按索引顺序维护待播放效果 */
    static Vector effectQueue = new Vector();

    // ==================== 类型常量定义 ====================
    public static final byte TYPE_0 = 0;
    /**
     * Type codes 0 through 5.
     */
    public static final byte TYPE_1 = 1;
    public static final byte TYPE_2 = 2;
    public static final byte TYPE_3 = 3;
    public static final byte TYPE_4 = 4;
    public static final byte TYPE_5 = 5;

    // ==================== 效果编号常量定义 ====================
    public static final byte SLOT_0 = 0;
    /**
     * Values stored in _effect[3]; in draw, 32 and 34–40 take the fixed-table path and every other
     * value takes the default lookup.
     */
    public static final byte SLOT_1 = 1;
    public static final byte SLOT_2 = 2;
    public static final byte SLOT_3 = 3;
    public static final byte SLOT_4 = 4;
    public static final byte SLOT_5 = 5;
    public static final byte SLOT_6 = 6;
    public static final byte SLOT_7 = 7;
    public static final byte SLOT_8 = 8;
    public static final byte SLOT_9 = 9;
    public static final byte SLOT_10 = 10;
    public static final byte SLOT_11 = 11;
    public static final byte SLOT_12 = 12;
    public static final byte SLOT_13 = 13;
    public static final byte SLOT_14 = 14;
    public static final byte SLOT_15 = 15;
    public static final byte SLOT_16 = 16;
    public static final byte SLOT_17 = 17;
    public static final byte SLOT_18 = 18;
    public static final byte SLOT_19 = 19;
    public static final byte SLOT_20 = 20;
    public static final byte SLOT_21 = 21;
    public static final byte SLOT_22 = 22;
    public static final byte SLOT_23 = 23;
    public static final byte SLOT_24 = 24;
    public static final byte SLOT_25 = 25;
    public static final byte SLOT_26 = 26;
    public static final byte SLOT_27 = 27;
    public static final byte SLOT_28 = 28;
    public static final byte SLOT_29 = 29;
    public static final byte SLOT_30 = 30;
    public static final byte SLOT_31 = 31;
    public static final byte SLOT_32 = 32;
    public static final byte SLOT_34 = 34;
    public static final byte SLOT_35 = 35;
    public static final byte SLOT_36 = 36;
    public static final byte SLOT_37 = 37;
    public static final byte SLOT_38 = 38;
    public static final byte SLOT_39 = 39;
    public static final byte SLOT_40 = 40;
    public static final byte SLOT_41 = 41;
    public static final byte SLOT_42 = 42;
    public static final byte SLOT_43 = 43;
    public static final byte SLOT_44 = 44;
    public static final byte SLOT_45 = 45;
    public static final byte SLOT_46 = 46;
    public static final byte SLOT_47 = 47;
    public static final byte SLOT_48 = 48;
    public static final byte SLOT_49 = 49;
    public static final byte SLOT_50 = 50;
    public static final byte SLOT_51 = 51;
    public static final byte SLOT_52 = 52;
    public static final byte SLOT_53 = 53;
    public static final byte SLOT_54 = 54;
    public static final byte SLOT_55 = 55;
    public static final byte SLOT_56 = 56;
    public static final byte SLOT_57 = 57;
    public static final byte SLOT_58 = 58;
    public static final byte SLOT_59 = 59;
    public static final byte SLOT_60 = 60;
    public static final byte SLOT_61 = 61;
    public static final byte SLOT_62 = 62;
    /**
     * 初始化效果队列管理器
     * @param gameMain 游戏主对象引用
     */
    public EffectQueue(GameMain gameMain) {
        // Assigns the static field, so each new instance replaces the reference for all of them.
        game = gameMain;
    }

    /**
     * 渲染所有活跃的动画效果
     * 遍历效果队列并绘制每个效果，自动处理播放完成的效果
     * 
     * 渲染模式：
     * - 三层精灵帧（编号32~40，使用固定的模块、帧和动作序列）
     * - 其余编号使用SpriteData中按效果索引存放的数据
     * 
     * @param g 图形渲染上下文
     */
    public static void draw(Graphics g) {
        // 遍历效果队列进行渲染
        for (int i = 0; i < effectQueue.size(); i++) {
            // 渲染缓存变量（每帧重置）
            int layerDepth = 0;        // 渲染层级
            // These locals are reset for each queued effect, so nothing carries over from one
            // effect to the next; useThreeLayerMode stays 0 on the default path, which keeps the
            // second render block from running.
            int effectIndex = 0;       // 效果索引（用于查找效果数据）
            int imageIndex = 0;        // 翻转标志
            short spriteFrame = -1;    // 图片编号
            byte effectScale = 0;      // 帧索引
            short[][] spriteSet = null;    // 模块数据
            short[][] frameData = null;     // 帧数据
            short[][] pixelData = null;      // 动作序列
            int useThreeLayerMode = 0;      // 是否使用三层渲染模式

            // 解析当前效果数据
            int[] _effect = (int[])effectQueue.elementAt(i);

            // Dispatches on the slot stored at index 3.
            switch (_effect[3]) {
                case SLOT_32:
                    // Slots 32–38 share image 10 and image10Modules; 32 and 34 also share
                    // frames32, and 36–38 share frames36, differing only in their sequence.
                    spriteFrame = 10;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image10Modules;
                    frameData = SpriteData.frames32;
                    pixelData = SpriteData.sequence32;
                    break;
                case SLOT_34:
                    spriteFrame = 10;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image10Modules;
                    frameData = SpriteData.frames32;
                    pixelData = SpriteData.sequence34;
                    break;
                case SLOT_35:
                    spriteFrame = 10;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image10Modules;
                    frameData = SpriteData.frames35;
                    pixelData = SpriteData.sequence35;
                    break;
                case SLOT_36:
                    spriteFrame = 10;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image10Modules;
                    frameData = SpriteData.frames36;
                    pixelData = SpriteData.sequence36;
                    break;
                case SLOT_37:
                    spriteFrame = 10;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image10Modules;
                    frameData = SpriteData.frames36;
                    pixelData = SpriteData.sequence37;
                    break;
                case SLOT_38:
                    spriteFrame = 10;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image10Modules;
                    frameData = SpriteData.frames36;
                    pixelData = SpriteData.sequence38;
                    break;
                case SLOT_39:
                    // Slots 39 and 40 use image 11 with their own frame and sequence tables.
                    spriteFrame = 11;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image11Modules;
                    frameData = SpriteData.frames39;
                    pixelData = SpriteData.sequence39;
                    break;
                case SLOT_40:
                    spriteFrame = 11;
                    useThreeLayerMode = 1;
                    spriteSet = SpriteData.image11Modules;
                    frameData = SpriteData.frames40;
                    pixelData = SpriteData.sequence40;
                    break;
                default:
                    // 查找对应的效果索引
                    effectIndex = GameMain.indexOf((byte) _effect[3], SpriteData.effectIds);

                    // 无效效果索引则移除并跳过
                    if (effectIndex == -1) {
                        // Removing element i shifts the next effect down into i, so i is
                        // decremented to visit that slot again on the next pass.
                        effectQueue.removeElementAt(i);
                        i--;
                        continue;
                    }

                    // 查找对应的图片编号
                    spriteFrame = GameMain.imageIndex("eft" + _effect[3]);
					// Slots 48–51 always use image 59 whatever the name lookup gave, so the -1
					// check below never removes them.
					if(_effect[3]>=SLOT_48 && _effect[3]<=SLOT_51) spriteFrame = 59;
                    // 无效图片编号则移除并跳过
                    if (spriteFrame == -1) {
                        effectQueue.removeElementAt(i);
                        i--;
                        continue;
                    }

                    // 设置渲染层级
                    layerDepth = _effect[5];

                    // 解析帧数、标志位和偏移量
                    effectScale = SpriteData.effectMotions[effectIndex][0][_effect[2]][0];

                    // 处理翻转标志（考虑方向）
                    imageIndex = _effect[4] == 1 ? SpriteData.effectMotions[effectIndex][0][_effect[2]][1] ^ 1 : SpriteData.effectMotions[effectIndex][0][_effect[2]][1];

                    // 计算偏移量（考虑方向）
                    int imageOffsetX = _effect[4] == 0 ? (byte)(SpriteData.effectMotions[effectIndex][0][_effect[2]][3] * (byte)-1) : (byte)(SpriteData.effectMotions[effectIndex][0][_effect[2]][4] * (byte)-1);
                    int imageOffsetY = (byte)(SpriteData.effectMotions[effectIndex][0][_effect[2]][5] * (byte)-1);

                    // 渲染效果精灵
                    if (SpriteData.effectClips[effectIndex] == null) {
                            SpriteRenderer.drawImage(spriteFrame, _effect[0] + imageOffsetX, _effect[1] + imageOffsetY, 36, (byte)imageIndex, layerDepth);
                        }else if(SpriteData.effectFrames[effectIndex] == null){
                            SpriteRenderer.drawRegion(spriteFrame, _effect[0] + imageOffsetX, _effect[1] + imageOffsetY, SpriteData.effectClips[effectIndex][effectScale], 36, (byte)imageIndex, layerDepth);
                        } else{
                            SpriteRenderer.queueRow(spriteFrame, SpriteData.effectFrames[effectIndex], SpriteData.effectClips[effectIndex], _effect[0] + imageOffsetX, _effect[1] + imageOffsetY, effectScale, imageIndex != 0, layerDepth);
                        }

                    // 更新效果计数器
                    _effect[2]++;

                    // 检查效果是否播放完毕
                    if (_effect[2] >= SpriteData.effectMotions[effectIndex][0].length) {
                        effectQueue.removeElementAt(i);
                        i--;
                    }
                    break;
            }

            // 三层精灵帧渲染路径
            if (useThreeLayerMode != 0) {
                // 设置渲染层级
                layerDepth = _effect[5];

                // 解析帧数、标志位和偏移量
                effectScale = (byte)pixelData[_effect[2]][0];

                // 处理翻转标志（考虑方向）
                imageIndex = (byte)(_effect[4] == 1 ? pixelData[_effect[2]][1] ^ 1 : pixelData[_effect[2]][1]);
              
                // 计算偏移量（考虑方向）
                int imageOffsetX = _effect[4] == 0 ? (short)(pixelData[_effect[2]][3] * (short)-1) : (short)(pixelData[_effect[2]][4] * (short)-1);
                int imageOffsetY = (short)(pixelData[_effect[2]][5] * (short)-1);

                // 渲染三层精灵
                SpriteRenderer.queueRow(spriteFrame, frameData, spriteSet, _effect[0] + imageOffsetX, _effect[1] + imageOffsetY, effectScale ,imageIndex != 0, layerDepth);

                // 更新效果计数器
                _effect[2]++;

                // 检查效果是否播放完毕
                if (_effect[2] >= pixelData.length) {
                    effectQueue.removeElementAt(i);
                    i--;
                }
            }
        }
    }

    /**
     * 将新效果添加到播放队列
     * @param x      X坐标
     * @param y      Y坐标
     * @param slot   效果编号
     * @param dir    方向（1=翻转）
     * @param layer  渲染层级
     */
    public static void add(int x, int y, int slot, int dir, int layer) {
        // The counter starts at 0, and addElement appends, so within one draw call effects are
        // processed in the order they were added.
        int[] effect = {x, y, 0, slot, dir, layer};
        effectQueue.addElement(effect);
    }
}
