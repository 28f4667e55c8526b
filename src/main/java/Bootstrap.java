import javax.microedition.lcdui.Graphics;

/**
 * 启动与退出画面（文字为占位）
 * 状态 -3 开始画面，-50 退出提示，-51 退出前的更多游戏画面，-52 更多游戏画面
 * 各画面都排进 SpriteRenderer 的队列，由 paint 末尾统一绘制
 */
public class Bootstrap {
    /** 画布构造时调用，没有需要准备的东西 */
    static void prepare() {
    }

    /** 状态 -3：开始画面 */
    static void drawHelp(Graphics g) {
        drawScreen("按任意键继续", null, null);
    }

    /** 状态 -3 的按键：任意键进入启动画面 -2 */
    static void handleKey(int key) {
        GameCanvas.enterState((byte) -2);
    }

    /** 状态 -50：退出提示（左软键返回标题，右软键退出） */
    static void drawPrompt(Graphics g) {
        drawScreen("退出游戏？", "返回", "退出");
    }

    /** 状态 -51：退出前的更多游戏画面（左软键打开下载页后退出，右软键直接退出） */
    static void drawLogo(Graphics g) {
        drawScreen("更多精彩游戏", "更多游戏", "退出");
    }

    /** 状态 -52：更多游戏画面（左软键打开下载页，右软键返回标题） */
    static void drawSplash(Graphics g) {
        drawScreen("更多精彩游戏", "更多游戏", "返回");
    }

    /** 黑底、居中的一行字和两个软键标签（null 表示不画） */
    private static void drawScreen(String text, String left, String right) {
        SpriteRenderer.drawRect((byte) 1, MapScreen.viewX, MapScreen.viewY, 240, 320, true, 20, 0, 0);
        SpriteRenderer.drawText((byte) 4, text, MapScreen.viewX + 120, MapScreen.viewY + 160, 0x20 | 1, 16777215, 50);
        GameCanvas.current.drawSoftKeys(left, right);
    }
}
