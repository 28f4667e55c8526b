/*
 * Draws a rotating chapter showcase and an exit prompt. Each drawDownloadPage call paints the
 * current chapter's image, name, blurb, thumbnail strip and timing bar, then advances a tick that
 * moves to the next chapter. State is shared through static frameCount (chapter index) and goto_
 * (arrow phase, not changed here), plus the per-instance fontIndex tick.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    protected static final byte ACTION_START = 1;

    /**
     * Static, so every instance shows the same chapter; it must stay below chapterImageIds.length
     * (5).
     */
    static int frameCount = 0;
    public static int goto_ = 0;

    /**
     * Tick within the current chapter, 0 to 50 when drawn; it is advanced at the end of each
     * drawDownloadPage call.
     */
    byte fontIndex;

    /**
     * Indexed by frameCount, so chapterNames must have no more than five entries.
     */
    short[] chapterImageIds = {300, 301, 302, 303, 306};

    public void drawDownloadPage(Graphics g, int screenW, int screenH)
    {
        fillScreen(g, 0x000000);

        SpriteRenderer.drawImage(chapterImageIds[frameCount], screenW + 32, screenH + 30, 20, (byte)0, 1);

        SpriteRenderer.drawString((byte)4, chapterNames[frameCount], screenW + 120, screenH + 90, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 1);

        String[] lines = splitLines(chapterBlurbs[frameCount], 10);
        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.drawString((byte)4, lines[i], screenW + 120, screenH + 110 + i * 20, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 1);
        }

        SpriteRenderer.drawString((byte)4, "\u514d\u8d39\u4e0b\u8f7d(\u4e0d\u542b\u901a\u4fe1\u8d39)", screenW + 120, screenH + 150, Graphics.TOP|Graphics.HCENTER, 0xFFFFFF, 1);

        // One thumbnail per chapter, centred in a 240 px wide row; the selected one uses the second sprite row.
        {
            int gap = 10;
            int startX = (240 - (29 * chapterNames.length + gap * chapterNames.length - 1)) / 2;
            for (int i = 0; i < chapterNames.length; i++) {
                SpriteRenderer.drawRegion(193, screenW + startX + i * (gap + 29),
                        screenH + 210, i * 29, frameCount == i ? 0 : 29, 29, 29, 20, (byte)0, 1);
            }
        }

        // Progress bar until the next chapter is shown.
        SpriteRenderer.drawImage(305, screenW + 67, screenH + 255, 20, (byte)0, 1);
        // The bar width is fontIndex*2, so it grows from 0 to 100 px over one chapter's 51 calls.
        SpriteRenderer.drawShape((byte)1, screenW + 70, screenH + 258, fontIndex*2, 3, true, 20, 0xFF0000, 1);
        // Side arrows bob outwards every other pair of frames.
        if(goto_ % 4 < 2)
        {
            SpriteRenderer.drawImage(304, screenW + 3, screenH + 210 + 10, 20, (byte)0, 1);
            SpriteRenderer.drawImage(304, screenW + 240 - 18, screenH + 210 + 10, 20, (byte)1, 1);
        }
        else
        {
            SpriteRenderer.drawImage(304, screenW + 3 - 1, screenH + 210 + 10, 20, (byte)0, 1);
            SpriteRenderer.drawImage(304, screenW + 240 - 18 + 1, screenH + 210 + 10, 20, (byte)1, 1);
        }
        // Example: fontIndex 50 becomes 51, which is over 50, so it resets to 0 and the chapter
        // advances. The last chapter wraps to 0, so each chapter shows for 51 calls.
        if(++fontIndex > 50)
        {
            fontIndex = 0;
            frameCount = (frameCount == chapterNames.length-1) ? 0 : frameCount + 1;
        }

        drawSoftKeys("\u514d\u8d39\u4e0b\u8f7d", "\u8fd4\u56de\u83dc\u5355");
    }

    private void drawExitConfirm(int screenW, int screenH) {
        // The last argument climbs from 40 for the backdrop to 41 for the question and 50 for the
        // two labels.
        SpriteRenderer.drawShape((byte)1, 0, 0, screenW + 240, screenH + 320, true, Graphics.TOP|Graphics.LEFT, 0x000000, 40);
        SpriteRenderer.drawString((byte)4, "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", screenW + 120, screenH + 160, Graphics.BOTTOM|Graphics.HCENTER, 0xFFFFFF, 41);  // 是否返回主菜单
        SpriteRenderer.drawString((byte)4, "\u662f", screenW + 5 + 0, screenH + 320 - 5 + 0, Graphics.BOTTOM|Graphics.LEFT, 0xFF0000, 50);
        SpriteRenderer.drawString((byte)4, "\u5426", screenW + 240 - 5 + 0, screenH + 320 - 5 + 0, Graphics.BOTTOM|Graphics.RIGHT, 0x00FF00, 50);
    }

}
