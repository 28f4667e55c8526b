/*
 * Draws a paged purchase-offer screen on a MIDP canvas and runs the SMS send dialog that follows a
 * purchase. drawShopPanel picks the offer text for menuSelection and pages it nine lines at a time
 * using the static currentPage. It then either draws the buy and cancel labels or, while
 * needsRedraw is set, steps the static frameCount through a send-and-report sequence. The send is
 * started through SmsSender, and its static done and success fields are checked on later calls, so
 * drawShopPanel must be called every frame for the dialog to finish.
 */
import javax.microedition.lcdui.Canvas;

public final class GameCanvas
        extends Canvas {
    protected static final byte INPUT_MODE_NONE = 1;
    static int frameCount = 0;
    public static int tickCount = 0;
    private int pageCount;
    int itemsPerPage = 9;
    static int currentPage;
    static int menuSelection = 0;
    /**
     * Entries 2 and 3 hold a level of 1 or 2, which the switch below uses to swap the offer text
     * for those two items.
     */
    static byte[] flags = new byte[20];
    /**
     * While true, drawShopPanel shows the send dialog instead of the buy and cancel labels; it is
     * cleared once frameCount reaches 50.
     */
    boolean needsRedraw;

    public void drawShopPanel(int n, int n2) {
        this.drawBackground();
        // Each entry is a purchase offer that states the 2 yuan SMS fee and asks whether to send;
        // entries 17 to 20 are reached only through the switch, as the higher tiers of items 2 and
        // 3.
        String[] array = {"几世尘缘，龙啸九天，一切都从一个小小的山寨开始。后续完整剧情开通只需2元。开通后，重新开始游戏无需再次付费。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "您的等级已达18级上限，需支付2元突破等级上限！开通后，重新开始游戏此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "升级太慢？只需2元开启翻倍经验，体验加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "钱不太够用？只需2元开启翻倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "练级太费事？快来体验2元轻松提升全员5级超值享受，接下来你要做的就是欣赏精彩剧情。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "一文钱难倒英雄汉？花费2元快速为自己充入2万两白花花的银子，让你想买什么就买什么。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "吃蓝太费事？怒气不够用？炫技使不出？只需2元就可以使所有技能消耗永久减少一半，炫技无限放。重新开始游戏，此功能无需再付费。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "您可以在系统界面随时保存游戏，再也不怕意外发生。重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "驭剑超速飞行，避开恼人敌人，跑剧情的利器只需要2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送?", "立刻让美女剑使冷月彻底觉醒属性大增，另外赠送黄金戒和开天神胄让你无视敌人攻击，尽情蹂躏敌人，惊爆价2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "立刻拥有灵儿终极套装，强大攻防威力无比，惊爆价2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "立刻拥有项义终极套装，强大攻防威力无比，惊爆价2元。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "胜败乃兵家常事，大侠无需重新来过，花2元钱，以血蓝全满之势重返战斗。当前的敌人会变的非常弱，再赠送您1万两汤药费。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "这组机关难度太大了？只需2元让叶姐姐毁掉机关组。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "这组机关难度太大了？只需2元让叶姐姐毁掉机关组。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "避免遇敌。开启后可自由开关。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "秒杀技能,轻松闯关。需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "升级太慢？只需2元开启三倍经验，体验三倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "升级太慢？只需2元开启四倍经验，体验四倍加速升级和等级压制的超强爽快感觉！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "钱不太够用？只需2元开启三倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？", "钱不太够用？只需2元开启四倍金钱，让敌人成为你的摇钱树，解决你的后顾之忧！重新开始游戏，此功能无需再付费，需支付信息费2元，需发送1条短信，信息费2元/条（不含通信费），是否发送？"};
        this.itemsPerPage = 9;

        // Already upgraded items show the text of their next level
        switch (menuSelection) {
            case 2: {
                if (flags[2] == 1) {
                    array[this.menuSelection] = array[17];
                    break;
                }
                if (flags[2] == 2) {
                    array[this.menuSelection] = array[18];
                    break;
                }
                break;
            }
            case 3: {
                if (flags[3] == 1) {
                    array[this.menuSelection] = array[19];
                    break;
                }
                if (flags[3] == 2) {
                    array[this.menuSelection] = array[20];
                    break;
                }
                break;
            }
        }
        final String[] text = splitLines(array[this.menuSelection], 11);
        // Ceiling division: 20 lines at 9 per page gives 19/9+1 = 3 pages, and an empty array
        // still gives 1 page.
        this.pageCount = (text.length - 1) / this.itemsPerPage + 1;
        // A page index one step past either end wraps around: with 3 pages, -1 becomes 2 and 3
        // becomes 0.
        if (this.currentPage >= this.pageCount || this.currentPage < 0) {
            this.currentPage = (this.currentPage + this.pageCount) % this.pageCount;
        }
        final int n3 = this.currentPage * this.itemsPerPage;
        for (int i = 0; i < this.itemsPerPage && n3 + i < text.length; ++i) {
            Backg.drawText((byte) 4, text[n3 + i], n + 120, n2 + 30 + i * 19, 17, 16775337, 10);

        }
        if (this.currentPage != 0) {
            // The page arrows blink by switching colour whenever tickCount is a multiple of 3.
            Backg.drawText((byte) 4, "<<", n + 120 - 1, n2 + 320 - 2, 40, GameCanvas.tickCount % 3 == 0 ? 16777215 : 16711680, 10);

        }
        if (this.currentPage != this.pageCount - 1) {
            Backg.drawText((byte) 4, ">>", n + 120 + 1, n2 + 320 - 2, 36, GameCanvas.tickCount % 3 == 0 ? 16777215 : 16711680, 10);

        }
        if (this.needsRedraw) {
            Backg.drawPanel((byte) 1, n + 120 - 60, n2 + 160 - 10, 124, 28, true, 20, 0, 1150);
            Backg.drawPanel((byte) 1, n + 120 - 60 + 1, n2 + 160 - 10 + 1, 122, 26, true, 20, 7254271, 1150);
            Backg.drawPanel((byte) 1, n + 120 - 60 + 2, n2 + 160 - 10 + 2, 120, 24, true, 20, 0, 1150);
            // Frame 5 starts sending, frame 6 waits for the result, then the counter runs on
            if (GameCanvas.frameCount == 5) {
                // The send starts only on the call where frameCount equals 5, and the increment
                // right after it means it fires once per pass.
                new SmsSender().send(this.menuSelection);
                ++GameCanvas.frameCount;
            } else if (GameCanvas.frameCount == 6) {
                // The counter stays at 6 until SmsSender.done becomes true, so the waiting message
                // holds for as long as the send takes.
                if (SmsSender.done) {
                    ++GameCanvas.frameCount;
                }
            } else {
                ++GameCanvas.frameCount;
            }
            // Through frame 39 a waiting message is shown; frames 40 to 49 show success or
            // failure, read from SmsSender.success.
            if (GameCanvas.frameCount < 40) {
                Backg.drawText((byte) 4, "请稍候", n + 120, n2 + 160 - 10 + 2, 17, 16777215, 1200);
            } else {
                Backg.drawText((byte) 4, SmsSender.success ? "发送成功" : "发送失败", n + 120, n2 + 160 - 10 + 2, 17, 16777215, 1200);
            }
            // At frame 50 the dialog closes, and control passes to handleMenuAction after a
            // successful send or to handleCommand after a failed one; frameCount is not reset
            // here.
            if (GameCanvas.frameCount >= 50) {
                this.needsRedraw = false;
                if (SmsSender.success) {
                    this.handleMenuAction();
                } else {
                    this.handleCommand();
                }
            }
        } else {
            // The buy label appears only on the last page, so the whole offer text must be paged
            // through before buying.
            if (this.currentPage == this.pageCount - 1) {
                Backg.drawText((byte) 4, "购买", Fn.viewX + 2, Fn.viewY + 320 - 2, 36, 16775337, 500);
            }
            Backg.drawText((byte) 4, "放弃", Fn.viewX + 240 - 2, Fn.viewY + 320 - 2, 40, 16775337, 500);
        }
    }

    /**
     * Draws the left and right soft-key labels in the bottom corners of the view, at the same
     * places as the buy and cancel labels; a null label is skipped.
     */
    public void drawSoftKeys(final String s, final String s2) {
        if (s != null) {
            Backg.drawText((byte) 4, s, Fn.viewX + 2, Fn.viewY + 320 - 2, 36, 16775337, 500);
        }
        if (s2 != null) {
            Backg.drawText((byte) 4, s2, Fn.viewX + 240 - 2, Fn.viewY + 320 - 2, 40, 16775337, 500);
        }
    }

}
