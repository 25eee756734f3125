package EvleRio;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

/**
 * EvleRio options form
 */
public class OptionsForm extends Form implements CommandListener {
    ChoiceGroup sizeChoice;
    ChoiceGroup flagChoice;
    EvleRio_2 game;



    /**
     * Initializes objects and adds components to the form
     * @param g The EvleRio instance
     */
    public OptionsForm(EvleRio_2 g) {
        super("Options");
        game = g;

        sizeChoice = new ChoiceGroup("Field size:", ChoiceGroup.EXCLUSIVE);
        sizeChoice.append("Small", null);
        sizeChoice.append("Medium", null);
        sizeChoice.append("Large", null);
        append(sizeChoice);
        // The stored byte is used as the list index, so it must be 0 to 2 here and 0 to 1 for the
        // flag setting below.
        sizeChoice.setSelectedIndex(game.fieldSize, true);

        flagChoice = new ChoiceGroup("Flag allowed:", ChoiceGroup.EXCLUSIVE);
        flagChoice.append("Yes", null);
        flagChoice.append("No", null);
        append(flagChoice);
        flagChoice.setSelectedIndex(game.flagAllowed, true);

        addCommand(new Command("Save", Command.SCREEN, 1));
        addCommand(new Command("Exit", Command.BACK, 1));
        setCommandListener(this);
    }

    /**
     * Save the settings to the storage
     */
    private boolean saveSettings() {
        RecordStore rs = null;

        // delete old settings record
        try {
            // The store is deleted and made again, so the two records always get the ids 1 and 2
            // that loadSettings reads.
            RecordStore.deleteRecordStore("settings");
        } catch (Exception e) {}

        try {
            rs = RecordStore.openRecordStore("settings", true);
        } catch (Exception e) {}

        byte[] fsize = new byte[] {(byte) sizeChoice.getSelectedIndex()};
        byte[] flag = new byte[] {(byte) flagChoice.getSelectedIndex()};
        // If the store cannot be opened or a record cannot be written, the new settings still
        // apply to this run; an opened store is always closed, and loadSettings keeps the
        // defaults for a partly written store.
        if (rs != null) {
            try {
                rs.addRecord(fsize, 0, fsize.length);
                rs.addRecord(flag, 0, flag.length);
            } catch (Exception e) {}
            try { rs.closeRecordStore(); } catch (Exception e) {}
        }

        // The settings are written even if they did not change; false is returned then, so the
        // caller keeps the current game instead of starting a new one.
        if (game.flagAllowed == flagChoice.getSelectedIndex()
                && game.fieldSize == sizeChoice.getSelectedIndex()) {
            return false;
        }
        game.flagAllowed = (byte)flagChoice.getSelectedIndex();
        game.fieldSize = (byte)sizeChoice.getSelectedIndex();

        return true;
    }

    public void commandAction(Command c, Displayable d) {
        // The labels are compared by reference; this works only because the same string literals
        // are used when the commands are made.
        if (c.getLabel() == "Save") {
            if (saveSettings()) game.newGame();
            game.showMenu();
        } else if (c.getLabel() == "Exit") {
            game.showMenu();
        }
    }
}
