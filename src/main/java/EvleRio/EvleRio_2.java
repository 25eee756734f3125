/*
 * Runs the MIDlet and switches the display between the splash, main menu, options form and
 * minefield canvas, which call back into showMenu, showGame, newGame, showOptions and exitApp. The
 * fieldSize and flagAllowed settings are read from the "settings" record store when the MIDlet is
 * constructed. newGame reads them to size the field, and OptionsForm reads and updates them.
 */
package EvleRio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main class of the aplication.
 */

public class EvleRio_2 extends MIDlet {
    /** Display object */
    protected Display display;
    /** Canvas which contains minesweeper field */
    private MinefieldCanvas game = null;
    /** Main menu screen */
    private MainMenu menu = null;
    /** Options screen */
    private OptionsForm options = null;
    /**
     * Splash screen; it is set to null once showGame runs.
     */
    private SplashCanvas splash = null;
    /** Field size (0-Small, 1-Medium, 2-Large) */
    public byte fieldSize = 0;
    /** Flag setting (0-Yes, 1-No) */
    public byte flagAllowed = 0;


    /**
     * Starts the app
     */
    public EvleRio_2() {
        display = Display.getDisplay(this);
        // Settings are loaded before any screen is built, so OptionsForm and newGame see the
        // stored values. If loading fails, both settings stay 0 (Small, flags allowed).
        loadSettings();
    }


    public void startApp() {
        // startApp runs on the first start and on each resume. The splash appears only while
        // neither a game nor a menu exists, which is the first start; later calls go straight to
        // the game.
        if (game == null && menu == null) {
            showSplash();
        } else {
            showGame();
        }
    }

    /**
     * Shows splash screen
     */
    private void showSplash() {
        splash = new SplashCanvas(this);
        display.setCurrent(splash);
    }

    /**
     * Shows main menu
     */
    public void showMenu() {
        // The options form is dropped so the next showOptions builds it again from the current
        // settings; the menu is kept and reused.
        options = null;

        if (menu == null) {
           menu = new MainMenu(this);
        }

        display.setCurrent(menu);
    }

    /**
     * Creates new game and sets it as current
     */
    public void newGame() {
        // The old canvas is released before gc so its full-screen buffer image can be reclaimed
        // before the new one is allocated.
        game = null;
        System.gc();

        boolean allowFlag;
        if (flagAllowed == 0) allowFlag = true;
        else allowFlag = false;

        // fieldSize 0 gives 10x8 cells with 13 mines and 1 gives 15x12 with 20; any other value
        // gives 18x18 with 50.
        if (fieldSize == 0) {
            game = new MinefieldCanvas(this, 10, 8, 13, allowFlag);
        } else if (fieldSize == 1) {
            game = new MinefieldCanvas(this, 15, 12, 20, allowFlag);
        } else {
            game = new MinefieldCanvas(this, 18, 18, 50, allowFlag);
        }
    }

    /**
     * Shows current game
     */
    public void showGame() {
        menu = null;
        splash = null;

        // Choosing "Continue" before any game exists starts a fresh one here.
        if (game == null) {
            newGame();
        }

        display.setCurrent(game);
    }

    /**
     * Shows option form
     */
    public void showOptions() {
        options = new OptionsForm(this);
        display.setCurrent(options);
    }

    /**
     * Loads settings from storage
     */
    private void loadSettings() {
        RecordStore rs = null;
        byte[] fsize = new byte[1];
        byte[] flag = new byte[1];

        try {
            rs = RecordStore.openRecordStore("settings", true);
        } catch (Exception e) {
            return;
        }

        try {
            // Record 1 holds the field size and record 2 the flag setting, one byte each. On a
            // newly created store, getRecord throws and the defaults are kept; finally still
            // closes the store.
            rs.getRecord(1, fsize, 0);
            rs.getRecord(2, flag, 0);
        } catch (Exception e) {
            return;
        } finally {
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }

        // The settings are assigned only after both reads succeed, so a failed second read cannot
        // leave a mixed pair.
        fieldSize = fsize[0];
        flagAllowed = flag[0];
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {
        game = null;
    }

    /**
     * Exits the app
     */
    public void exitApp() {
        // destroyApp is called here because notifyDestroyed does not invoke it.
        destroyApp(false);
        notifyDestroyed();
    }
}
