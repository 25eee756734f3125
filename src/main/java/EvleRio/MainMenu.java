/*
 * Shows an implicit list whose choice runs an action at once: resume, restart, options, help,
 * about or exit. Cases 0 to 5 in commandAction match the order of the append calls, so reordering
 * the items means updating the switch. Help and About open a MessageForm with this menu as its
 * listener.
 */
package EvleRio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Main menu screen
 */
public class MainMenu extends List implements CommandListener, ScreenCallback {

    private EvleRio_2 game;

    public MainMenu(EvleRio_2 g) {
        super("EvleRio", List.IMPLICIT);
        game = g;
        append("Continue", null);
        append("New game", null);
        append("Options", null);
        append("Help", null);
        append("About", null);
        append("Exit", null);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        MessageForm m = null;

        // An IMPLICIT list reports a chosen item through SELECT_COMMAND rather than its own
        // command.
        if (c == List.SELECT_COMMAND) {
            switch (getSelectedIndex()) {
                case 0:
                    game.showGame();
                    break;
                case 1:
                    // newGame must run before showGame, since showGame on its own would reuse the
                    // existing canvas.
                    game.newGame();
                    game.showGame();
                    break;
                case 2:
                    game.showOptions();
                    break;
                case 3:
                    m = new MessageForm(game.display, "Reveal all unmined cells to win.\n\nUse 2,4,6,8 or arrows to MOVE,\nUse 1,3,7,9,*,0 to FLAG,\nUse 5, # or select to OPEN.\n\nYou can change the field size and toggle whether the flag is allowed in the options.\n\nGood luck!", "Help", "OK");
                    m.setListener(this);
                    m.show();
                    break;
                case 4:
                    // The version comes from the MIDlet-Version application property; if that is
                    // absent, StringBuffer appends the text "null".
                    m = new MessageForm(game.display, new StringBuffer().append("EvleRio v").append(game.getAppProperty("MIDlet-Version"))
                                .append("\n").append("(C) 2003\n").append("Minesweeper clone\n")
                                .append("by Sample Games\n").append("samplegames.example").toString(), "About", "OK");
                    m.setListener(this);
                    m.show();
                    break;
                case 5:
                    game.exitApp();
                    break;
            }
        }
    }

    /**
     * Returning from Help or About needs no action here.
     */
    public void onScreenResult(AbstractScreen screen, int code) { }
}
