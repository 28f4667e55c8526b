/*
 * Plays background music from /sound/<id>.wav through one static Player that all instances share.
 * Every change of tune goes through highlight(id, loops): it closes the old player, records the id
 * and loop count, then builds and starts a new player. Errors are swallowed and leave silence.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐播放器
 * 乐曲文件为 /sound/<编号>.wav（audio/x-wav）；文件缺失或设备无法播放时保持静音
 */
public class MenuWindow {
    /** 当前乐曲的播放器，没有时为 null */
    static Player activeMenu = null;
    /** 当前乐曲编号 */
    static int musicId = 0;
    /** 当前乐曲的循环次数（-1 = 无限循环） */
    static int loopCount = -1;

    public MenuWindow() {
    }

    /** 播放编号为 id 的乐曲 */
    public void play(int id, int loops) {
        highlight(id, loops);
    }

    /** 关闭声音：停止当前乐曲 */
    public void next() {
        hide();
    }

    /** 打开声音：重新播放当前乐曲 */
    public void close() {
        reload();
    }

    /** 回到前台：重新播放当前乐曲 */
    public void show() {
        reload();
    }

    /** 转入后台：停止当前乐曲 */
    public void hide() {
        // Stop keeps the player object, so activeMenu stays non-null and a later reload can
        // rebuild the tune.
        try {
            if (activeMenu != null) {
                activeMenu.stop();
            }
        } catch (Exception e) {
        }
    }

    /** 换成编号为 id 的乐曲并开始播放 */
    static void highlight(int id, int loops) {
        // Closes the previous player first; this overload ignores its id argument.
        highlight(id);
        musicId = id;
        loopCount = loops;
        try {
            InputStream in = MenuWindow.class.getResourceAsStream("/sound/" + id + ".wav");
            // With a missing file activeMenu stays null, so reload and show do nothing until play
            // is called again.
            if (in != null) {
                activeMenu = Manager.createPlayer(in, "audio/x-wav");
                // 1 是默认值（播放一次），不必设
                if (loops != 1) {
                    activeMenu.setLoopCount(loops);
                }
                activeMenu.start();
            }
        } catch (Exception e) {
        }
    }

    /** 停止并释放当前乐曲 */
    static void highlight(int id) {
        if (activeMenu != null) {
            activeMenu.close();
            activeMenu = null;
        }
    }

    /** 从头重新播放当前乐曲（模拟器的播放器停止后即关闭，无法从原处继续） */
    static void reload() {
        if (activeMenu != null) {
            highlight(musicId, loopCount);
        }
    }
}
