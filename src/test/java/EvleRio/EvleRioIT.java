/*
 * Tests the game by running the built MIDlet jar in MicroEmulator's headless host, pressing keys
 * and firing commands through the host's DisplayAccess, and reading the game's private fields by
 * reflection to check the result. startHost gives each test a fresh host and attaches to its
 * MIDlet. Every key, command and menu choice then waits for the event queue to drain, so a
 * following read sees the game's reaction. Board helpers compute independently which cells an
 * opening must uncover and compare that with the game's own cells and counts arrays.
 */
package EvleRio;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Runs the built jar in MicroEmulator's headless device and plays it through the host's keys and
 * commands, one test a job of ../shared/JOBS.md, then the rules those jobs rest on.
 */
public class EvleRioIT {
    /**
     * Bit masks the game is expected to use in each cells entry; a flagged mine holds 3, an opened
     * safe cell 4.
     */
    private static final char MINE = 1, FLAG = 2, OPEN = 4;

    /**
     * Set by attach and replaced whenever the host changes MIDlet, such as after Exit and restart.
     */
    private MIDlet midlet;
    private Display display;
    private DisplayAccess access;

    @Before
    public void startHost() throws Exception {
        // The jar path comes from the midlet.jar system property; if it is missing, new File(null)
        // throws NullPointerException before the host starts.
        Headless.main(new String[] {new File(System.getProperty("midlet.jar")).toURI().toString()});
        attach();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void startShowsTheSplashThenAGameOfTheStoredSize() throws Exception {
        // No key has been pressed yet, so the splash is still up; any key then leaves it, and
        // other tests use 5 for this.
        assertShows("SplashCanvas");
        render();
        key(Canvas.KEY_NUM0);
        assertShows("MinefieldCanvas");
        // The defaults give 10 columns by 8 rows with 13 mines, counted from the MINE bits.
        assertSize(10, 8, 13);
    }

    @Test
    public void playOpensAnAreaUpToItsNumberedBorderAndWins() throws Exception {
        key(Canvas.KEY_NUM5);
        // A deal may have no safe cell with a zero count, so Exit and New game (menu index 1)
        // re-deal until one exists.
        int[] zero = findCell(false, 0);
        while (zero == null) {
            command("Exit");
            choose(1);
            zero = findCell(false, 0);
        }
        // The cursor starts at 0,0; 6 and 8 move it right and down to 1,1, and 4 and 2 bring it
        // back.
        key(Canvas.KEY_NUM6);
        key(Canvas.KEY_NUM8);
        assertEquals(1, get(game(), "cursorX"));
        assertEquals(1, get(game(), "cursorY"));
        key(Canvas.KEY_NUM4);
        key(Canvas.KEY_NUM2);
        assertEquals(0, get(game(), "cursorX"));

        moveTo(zero[0], zero[1]);
        key(Canvas.KEY_NUM5);
        // With no flag (-1,-1), the opened cells must be exactly the flood area, and remaining
        // must drop by its size.
        assertOpenExactly(flood(zero[0], zero[1], -1, -1));
        render();

        // Every other safe cell is opened in turn; only the last one wins.
        char[][] cells = cells();
        for (int x = 0; x < cells.length; x++)
            for (int y = 0; y < cells[0].length; y++)
                if ((cells[x][y] & (MINE | OPEN)) == 0) {
                    assertEquals(false, get(game(), "won"));
                    moveTo(x, y);
                    key(Canvas.KEY_POUND);
                }
        assertEquals(0, get(game(), "remaining"));
        assertEquals(true, get(game(), "won"));
        assertEquals(false, get(game(), "lost"));
        render();
        // After a win, fire goes back to the menu.
        arrow(Canvas.FIRE);
        assertShows("MainMenu");
    }

    @Test
    public void flagsAreSetRemovedAndBlockOpening() throws Exception {
        key(Canvas.KEY_NUM5);
        int[] mine = findCell(true, -1);
        moveTo(mine[0], mine[1]);
        // Key 1 flags the mine; FLAG must be set and OPEN clear.
        key(Canvas.KEY_NUM1);
        assertEquals(FLAG, cells()[mine[0]][mine[1]] & (FLAG | OPEN));
        render();
        // Opening a flagged mine must not lose the game, and * then clears the flag.
        key(Canvas.KEY_NUM5);
        assertEquals(false, get(game(), "lost"));
        key(Canvas.KEY_STAR);
        assertEquals(0, cells()[mine[0]][mine[1]] & FLAG);

        // A flag inside an area stops the opening there.
        int[] zero = findCell(false, 0);
        // The flag must sit on a second zero cell inside the area so it visibly cuts the spread;
        // without one, the game is re-dealt.
        int[] inside = zero == null ? null : pickInside(zero);
        while (inside == null) {
            command("Exit");
            choose(1);
            zero = findCell(false, 0);
            inside = zero == null ? null : pickInside(zero);
        }
        moveTo(inside[0], inside[1]);
        key(Canvas.KEY_NUM3);
        moveTo(zero[0], zero[1]);
        key(Canvas.KEY_NUM5);
        // The flagged cell stays closed and spreads nothing, so cells reached only through it stay
        // covered too.
        assertOpenExactly(flood(zero[0], zero[1], inside[0], inside[1]));

        // An open cell takes no flag.
        key(Canvas.KEY_NUM7);
        assertEquals(0, cells()[zero[0]][zero[1]] & FLAG);
    }

    @Test
    public void leaveForTheMenuAndComeBack() throws Exception {
        key(Canvas.KEY_NUM5);
        Canvas board = game();
        arrow(Canvas.RIGHT);
        command("Exit");
        List menu = (List) current();
        // Other tests rely on this order: choose(0) Continue, 1 New game, 2 Options, 3 Help, 4
        // About, 5 Exit.
        String[] items = {"Continue", "New game", "Options", "Help", "About", "Exit"};
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) assertEquals(items[i], menu.getString(i));

        choose(0);
        assertSame(board, current());
        // Continue returns the same canvas, and its cursor still holds the move made before Exit.
        assertEquals(1, get(board, "cursorX"));
        key(-8);
        assertShows("MainMenu");
        choose(1);
        assertShows("MinefieldCanvas");
        // New game builds a new canvas instead of reusing the old one.
        assertNotSame(board, current());
    }

    @Test
    public void optionsAreSavedAndReadOnTheNextStart() throws Exception {
        key(Canvas.KEY_NUM5);
        Canvas board = game();
        command("Exit");

        choose(2);
        // Saving unchanged options keeps the running game.
        command("Save");
        assertShows("MainMenu");
        assertSame(board, game());

        choose(2);
        pickOptions(2, 1);
        // Exit drops the choices: the board stays and fieldSize is still index 0.
        command("Exit");
        assertSame(board, game());
        assertEquals((byte) 0, get(midlet, "fieldSize"));

        choose(2);
        pickOptions(2, 1);
        command("Save");
        assertShows("MainMenu");
        // Saving a changed size replaces the board: size index 2 gives 18 by 18 with 50 mines, and
        // flag index 1 turns flags off.
        assertNotSame(board, game());
        assertSize(18, 18, 50);
        assertEquals(false, get(game(), "flagsAllowed"));
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        // Record 1 holds the size index and record 2 the flag index, one byte each.
        assertEquals(2, rs.getRecord(1)[0]);
        assertEquals(1, rs.getRecord(2)[0]);
        rs.closeRecordStore();

        restart();
        key(Canvas.KEY_NUM5);
        assertSize(18, 18, 50);
        // After a restart the stored options apply, so 9 at the corner leaves no flag.
        key(Canvas.KEY_NUM9);
        assertEquals(0, cells()[0][0] & FLAG);
    }

    @Test
    public void helpAndAboutShowTheirTextThenTheMenu() throws Exception {
        key(Canvas.KEY_NUM5);
        command("Exit");
        choose(3);
        assertEquals("Help", ((Form) current()).getTitle());
        assertTrue(text().startsWith("Reveal all unmined cells to win."));
        command("OK");
        assertShows("MainMenu");

        choose(4);
        assertEquals("About", ((Form) current()).getTitle());
        assertTrue(text().startsWith("EvleRio v1.0\n(C) 2003\n"));

        // Once another screen has replaced it, its OK does nothing.
        Form about = (Form) current();
        Command ok = findCommand("OK");
        display.setCurrent(game());
        settle();
        access.commandAction(ok, about);
        settle();
        assertSame(game(), current());
    }

    @Test
    public void exitEndsTheMidletAndTheHostTakesOver() throws Exception {
        key(Canvas.KEY_NUM5);
        command("Exit");
        MIDlet ended = midlet;
        choose(5);
        // Exit ends this MIDlet and the host's launcher becomes current; the ended MIDlet's game
        // field is cleared.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        assertNull(get(ended, "game"));
    }

    @Test
    public void resumeShowsTheCurrentGame() throws Exception {
        key(Canvas.KEY_NUM5);
        Canvas board = game();
        command("Exit");
        // Pausing and starting again must bring back the board, not the menu that was current
        // before the pause.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
        assertSame(board, current());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void losingOpensEveryCell() throws Exception {
        key(Canvas.KEY_NUM5);
        int[] mine = findCell(true, -1);
        moveTo(mine[0], mine[1]);
        // Opening a mine sets lost and the OPEN bit on every cell.
        key(Canvas.KEY_NUM5);
        assertEquals(true, get(game(), "lost"));
        for (char[] column : cells())
            for (char cell : column) assertEquals(OPEN, cell & OPEN);
        render();
    }

    @Test
    public void largeFieldScrollsWithTheCursorUpToItsEdges() throws Exception {
        // The store must be written before restart, because the MIDlet reads it when it starts;
        // size index 2 with flags index 0.
        storeSettings(new byte[] {2}, new byte[] {0});
        restart();
        key(Canvas.KEY_NUM5);
        Canvas board = game();
        int visible = (Integer) get(board, "visibleCols");
        assertTrue(visible < 18);
        // Twenty presses overshoot the last column, so the cursor stops at 17 and scrollX shows
        // the last columns; for example, with 12 visible, scrollX is 6.
        for (int i = 0; i < 20; i++) arrow(Canvas.RIGHT);
        assertEquals(17, get(board, "cursorX"));
        assertEquals(18 - visible, get(board, "scrollX"));
        render();
        for (int i = 0; i < 20; i++) arrow(Canvas.LEFT);
        assertEquals(0, get(board, "cursorX"));
        assertEquals(0, get(board, "scrollX"));
        // One step down stays inside the visible rows, so no vertical scroll happens.
        arrow(Canvas.DOWN);
        assertEquals(0, get(board, "scrollY"));
    }

    @Test
    public void aStoreThatCannotBeReadLeavesTheDefaults() throws Exception {
        // Only the size record exists, so the read fails and both settings stay at 0, even though
        // the record holds 2.
        storeSettings(new byte[] {2});
        restart();
        assertEquals((byte) 0, get(midlet, "fieldSize"));
        assertEquals((byte) 0, get(midlet, "flagAllowed"));
    }

    // ------------------------------------------------------------------ the host's side

    /** Follows the MIDlet that the host runs now and waits for its first screen. */
    private void attach() throws Exception {
        midlet = MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        settle();
    }

    /** Waits until the host's event queue has run all it holds, and what that queued in turn. */
    private void settle() throws Exception {
        // A callSerially marker runs after the events queued before it; events those events queue
        // land behind it, so three rounds catch work chained up to that depth. Each round fails
        // the test after 5 seconds.
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            display.callSerially(new Runnable() {
                public void run() { done.countDown(); }
            });
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    /** Exits from the menu and starts the MIDlet again from the host's launcher. */
    private void restart() throws Exception {
        // From the game or the splash, 5 is pressed and then Exit, to reach the menu; on a game
        // board this press also opens a cell.
        if (!(current() instanceof List)) {
            key(Canvas.KEY_NUM5);
            command("Exit");
        }
        choose(5);
        // choose has attached to the launcher, whose screen has Start; the loop then polls up to
        // 100 times 20 ms until the new MIDlet replaces the launcher.
        access.commandAction(findCommand("Start"), current());
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof Launcher; i++) Thread.sleep(20);
        attach();
    }

    /** Writes the "settings" store with the given records, as the phone would keep it. */
    private void storeSettings(byte[]... records) throws Exception {
        // Creates the store if it is missing; addRecord appends, and the store assigns the record
        // ids.
        RecordStore rs = RecordStore.openRecordStore("settings", true);
        for (byte[] r : records) rs.addRecord(r, 0, r.length);
        rs.closeRecordStore();
    }

    private Displayable current() {
        return display.getCurrent();
    }

    private void key(int keyCode) throws Exception {
        access.keyPressed(keyCode);
        settle();
    }

    private void arrow(int gameAction) throws Exception {
        // getKeyCode turns the game action into this device's key code, so the tests do not depend
        // on the key layout.
        key(((Canvas) current()).getKeyCode(gameAction));
    }

    /** Picks an item of the menu as the select key does; after Exit the host's launcher is followed. */
    private void choose(int index) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        access.commandAction(List.SELECT_COMMAND, list);
        // If Exit handed control to the launcher, attach follows it, which also settles.
        if (MIDletBridge.getCurrentMIDlet() == midlet) settle();
        else attach();
    }

    private Command findCommand(String label) throws Exception {
        // getCommands is not public API, so it is reached by reflection; the lookup fails with the
        // screen named when no label matches.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (java.util.Vector<?>) commands.invoke(current()))
            if (((Command) c).getLabel().equals(label)) return (Command) c;
        throw new AssertionError("no command " + label + " on " + current());
    }

    /** Presses the soft key of the current screen's command with this label. */
    private void command(String label) throws Exception {
        access.commandAction(findCommand(label), current());
        settle();
    }

    /**
     * Item 0 of the options form is the size choice and item 1 the flag choice; only the selection
     * changes, and nothing is stored until a command is fired.
     */
    private void pickOptions(int size, int flag) {
        Form options = (Form) current();
        ((ChoiceGroup) options.get(0)).setSelectedIndex(size, true);
        ((ChoiceGroup) options.get(1)).setSelectedIndex(flag, true);
    }

    private String text() {
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    /** Paints the current canvas as the host does, but lets its errors through. */
    private void render() throws Exception {
        Canvas canvas = (Canvas) current();
        // getDeclaredMethod finds only a paint declared by the canvas's own class. It paints into
        // an off-screen image of the canvas size, and a thrown error comes back wrapped and fails
        // the test.
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
    }

    private void assertShows(String className) {
        assertEquals("EvleRio." + className, current().getClass().getName());
    }

    // ------------------------------------------------------------------ the board

    private static Object get(Object o, String name) throws Exception {
        // Only fields declared on the runtime class are found. Values come back boxed, so int
        // fields compare as Integer and byte fields need a (byte) cast.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private Canvas game() throws Exception {
        return (Canvas) get(midlet, "game");
    }

    private char[][] cells() throws Exception {
        return (char[][]) get(game(), "cells");
    }

    private char[][] counts() throws Exception {
        return (char[][]) get(game(), "counts");
    }

    private void assertSize(int cols, int rows, int mines) throws Exception {
        assertEquals(cols, get(game(), "cols"));
        assertEquals(rows, get(game(), "rows"));
        int found = 0;
        for (char[] column : cells())
            for (char cell : column) found += cell & MINE;
        assertEquals(mines, found);
    }

    /** The first covered cell that is a mine, or a safe one with this count (-1: any count). */
    private int[] findCell(boolean mine, int count) throws Exception {
        char[][] cells = cells();
        // The scan is column by column, so the match with the lowest x and then the lowest y is
        // returned; the game's counts array is read again for each cell.
        for (int x = 0; x < cells.length; x++)
            for (int y = 0; y < cells[0].length; y++)
                if (((cells[x][y] & MINE) > 0) == mine && (count < 0 || counts()[x][y] == count))
                    return new int[] {x, y};
        return null;
    }

    /** A cell with no mine around it that the area of zero opens, other than zero itself. */
    private int[] pickInside(int[] zero) throws Exception {
        boolean[][] area = flood(zero[0], zero[1], -1, -1);
        for (int x = 0; x < area.length; x++)
            for (int y = 0; y < area[0].length; y++)
                if (area[x][y] && counts()[x][y] == 0 && (x != zero[0] || y != zero[1]))
                    return new int[] {x, y};
        return null;
    }

    /** The cells that opening x, y must open: zero cells spread, numbered ones and a flag stop it. */
    private boolean[][] flood(int x, int y, int flagX, int flagY) throws Exception {
        // Each cell pushes all nine cells around it, itself included; bounds are checked on pop
        // and already-open cells are skipped, so the loop ends. For example, a zero at 0,0 whose
        // neighbours all count 1 opens only 0,0, 1,0, 0,1 and 1,1.
        char[][] counts = counts();
        boolean[][] open = new boolean[counts.length][counts[0].length];
        java.util.Stack<int[]> todo = new java.util.Stack<int[]>();
        todo.push(new int[] {x, y});
        while (!todo.isEmpty()) {
            int[] c = todo.pop();
            if (c[0] < 0 || c[1] < 0 || c[0] >= open.length || c[1] >= open[0].length) continue;
            if (open[c[0]][c[1]] || (c[0] == flagX && c[1] == flagY)) continue;
            open[c[0]][c[1]] = true;
            if (counts[c[0]][c[1]] != 0) continue;
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) todo.push(new int[] {c[0] + dx, c[1] + dy});
        }
        return open;
    }

    private void assertOpenExactly(boolean[][] expected) throws Exception {
        char[][] cells = cells();
        int opened = 0;
        for (int x = 0; x < cells.length; x++)
            for (int y = 0; y < cells[0].length; y++) {
                assertEquals("cell " + x + "," + y, expected[x][y], (cells[x][y] & OPEN) > 0);
                if (expected[x][y]) opened++;
            }
        // Safe cells minus opened ones must equal remaining; for example, 10 by 8 with 13 mines
        // has 67 safe cells, and opening 20 leaves 47.
        int safe = cells.length * cells[0].length - (Integer) get(game(), "mines");
        assertEquals(safe - opened, get(game(), "remaining"));
    }

    private void moveTo(int x, int y) throws Exception {
        // Moves along x first and then y, one arrow at a time, each followed by settle; this
        // assumes each arrow moves one cell.
        Canvas board = game();
        while ((Integer) get(board, "cursorX") < x) arrow(Canvas.RIGHT);
        while ((Integer) get(board, "cursorX") > x) arrow(Canvas.LEFT);
        while ((Integer) get(board, "cursorY") < y) arrow(Canvas.DOWN);
        while ((Integer) get(board, "cursorY") > y) arrow(Canvas.UP);
    }
}
