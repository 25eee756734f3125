package EvleRio;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * EvleRio splash screen
 */
public class SplashCanvas extends Canvas {
    private EvleRio_2 game;


    public SplashCanvas(EvleRio_2 g) {
        game = g;
    }

    public void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();

        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);

        Font font;

        g.setColor(255, 255, 255);

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);

        g.drawString("samplegames.example", w / 2, 1, Graphics.TOP | Graphics.HCENTER);
        // The second line sits one font height plus 2 pixels below the first.
        g.drawString("presents", w / 2, 1 + 2 + font.getHeight(), Graphics.TOP | Graphics.HCENTER);

        g.drawString("(C) 2003", w / 2, h - 1 - 1 - font.getHeight(), Graphics.TOP | Graphics.HCENTER);

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(font);

        // Subtracting half the font height from half the screen height centres the title
        // vertically.
        g.drawString("EvleRio", w / 2, h  / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(int keyCode) {
        // showGame creates a game if none exists and releases the splash reference.
        game.showGame();
    }
}
