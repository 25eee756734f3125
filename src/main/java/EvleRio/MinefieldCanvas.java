package EvleRio;

import java.io.IOException;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * EvleRio minefield canvas.
 *
 */
public class MinefieldCanvas extends Canvas
        implements CommandListener, Runnable {
    /** Main class */
    private final EvleRio_2 game;
    /** Amount of columns */
    private final int cols;
    /** Amount of rows */
    private final int rows;
    /** Amount of mines */
    private final int mines;
    /** Canvas width */
    private final int width;
    /** Canvas height */
    private final int height;
    /** Amount of columns which can be visible at once */
    private int visibleCols;
    /** Amount of rows which can be visible at once */
    private int visibleRows;
    /** X offset (if field is small) */
    private int offsetX;
    /** Y offset (if field is small) */
    private int offsetY;
    /** Screen scroll on X */
    private int scrollX;
    /** Screen scroll on Y */
    private int scrollY;
    /** Cursor X */
    private int cursorX;
    /** Cursor Y */
    private int cursorY;
    /** Minefield */
    private char[][] cells;
    /** Minefield values (amount of near mines) */
    private char[][] counts;
    /** Cells that has been visited while finding cells to reveal */
    private boolean[][] visited;
    /** Cells amount remaining to reveal (unmined cells) */
    private int remaining;
    /** Is it win */
    private boolean won;
    /** Is it lost */
    private boolean lost;
    /** For blinking */
    private boolean blink;

    // Mask values for the cell icon
    /** Empty cell */
    private char cellEmpty = 0;
    /** There's a mine in the cell */
    private char cellMine = 1;
    /** There's a flag on the cell */
    private char cellFlag = 2;
    /** Cell is revealed */
    private char cellOpen = 4;

    /** This is used for double buffering */
    private Image buffer = null;
    /** Flag image */
    private Image flagImage = null;
    /** Bomb image */
    private Image bombImage = null;
    /** Non-revealed cell image */
    private Image cellImage = null;

    /** Cell size in pixels */
    private final int cellSize;

    /** Is it a color display */
    private final boolean color;

    /** Is flag allowed */
    private boolean flagsAllowed;

    /**
     * Constructs MinefieldCanvas with gived parameters.
     * @param colsNum Cell columns
     * @param rowsNum Cell rows
     * @param minesNum Amount of mines
     */
    public MinefieldCanvas(EvleRio_2 g, int colsNum, int rowsNum,
            int minesNum, boolean allowFlag) {
        game = g;
        cols = colsNum;
        rows = rowsNum;
        mines = minesNum;
        flagsAllowed = allowFlag;

        // The mines are placed before the screen size is read; placeMines also resets remaining,
        // won and lost.
        placeMines(cols, rows, mines);

        width = getWidth();
        height = getHeight();
        color = game.display.isColor();
        cellSize = 10;
        computeLayout(); // visibleRows, etc

        scrollX = 0;
        scrollY = 0;
        cursorX = 0;
        cursorY = 0;

        addCommand(new Command("Exit", Command.BACK, 1));
        setCommandListener(this);

        // The buffer covers the whole canvas, and paint draws into it first so the screen is
        // changed in a single step.
        buffer = Image.createImage(width, height);
        try {
            flagImage = Image.createImage("/EvleRio/img/flag.png");
            bombImage = Image.createImage("/EvleRio/img/bomb.png");
        } catch (IOException e) { }
        createCellImage();
    }

    /**
     * Create cell image
     */
    private void createCellImage() {
        cellImage = Image.createImage(cellSize, cellSize);
        Graphics g = cellImage.getGraphics();

        if (color) {
            g.setColor(255, 255, 0);
            g.fillRect(0, 0, cellSize, cellSize);
            g.setColor(100, 100, 100);
        } else {
            g.setColor(0, 0, 0);
        }

        for (int i = 1; i < cellSize - 1; i++)
            for (int k = 1; k < cellSize - 1; k++) {
                // Every pixel where the coordinates add up to a multiple of 3 is set, which fills
                // the inside of the cell with a diagonal pattern and leaves a one-pixel border.
                if ((i + k) % 3 == 0) g.drawLine(i, k, i, k);
            }
    }

    /**
     * Computes the canvas layout.
     *
     */
    private void computeLayout() {
        // A cell takes cellSize + 1 pixels, including one grid line. For example, a width of 128
        // gives w = 115 and 115 / 11 = 10 columns.
        int w = (width - 1 - 2 - 10); // one pixel is left out,
        int h = (height - 1 - 2 - 10); // some space for arrows

        visibleCols = w / (cellSize + 1);
        visibleRows = h / (cellSize + 1);

        // if bigger than needed
        if (visibleCols > cols)
            visibleCols = cols;

        if (visibleRows > rows)
            visibleRows = rows;

        // point it to the middle horizontally and vertically

        offsetX = (width - ((cellSize + 1) * visibleCols)) / 2;
        // The leftover space is split in two, so a field smaller than the screen is centred.
        offsetY = (height - ((cellSize + 1) * visibleRows)) / 2;
    }

   /**
    * Creates minefield and mines.
    * @param columns Cell columns
    * @param rows Cell rows
    * @param mines Amount of mines
    */
    private void placeMines(int columns, int rows, int mines) {
        int x;
        int y;

        // Initialize fields and prepare vars
        cells = new char[columns][rows];
        counts = new char[columns][rows];
        visited = new boolean[columns][rows];
        for (x = 0; x < columns; x++)
            for (y = 0; y < rows; y++) {
                cells[x][y] = cellEmpty;
                counts[x][y] = 0;
                visited[x][y] = false;
            }

        // Place mines randomly
        Random rand = new Random();
        for (int i = 0; i < mines; i++) {
            do {
                // The mask clears the sign bit so the remainder is never negative. The loop draws
                // again until it finds an empty cell, so the mines must number fewer than the
                // cells or it never ends.
                x = (rand.nextInt() & 0x7FFFFFFF) % columns;
                y = (rand.nextInt() & 0x7FFFFFFF) % rows;
            } while (cells[x][y] != cellEmpty);

            cells[x][y] = cellMine;

            // Update counts
            if (x != columns - 1) {
                counts[x + 1][y] += 1;
                if (y != 0)
                    counts[x + 1][y - 1] += 1;
                if (y != rows - 1)
                    counts[x + 1][y + 1] += 1;
            }
            if (x != 0) {
                counts[x - 1][y] += 1;
                if (y != 0)
                    counts[x - 1][y - 1] += 1;
                if (y != rows - 1)
                    counts[x - 1][y + 1] += 1;
            }
            if (y != rows - 1)
                counts[x][y + 1] += 1;
            if (y != 0)
                counts[x][y - 1] += 1;
        }

        // init remaining cells amount
        remaining = columns * rows - mines;
        won = false;
        lost = false;
    }

    /**
     * Repaints the canvas
     * @param gr The graphics context of the canvas
     */
    protected void paint(Graphics gr) {
        Graphics g = buffer.getGraphics();

        // Clear canvas
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, height);
        g.setColor(0, 0, 0);

        // Minefield and count
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int x = 0; x < visibleCols && x < cols; x++)
            for (int y = 0; y < visibleRows && y < rows; y++) {
                char cell = cells[x + scrollX][y + scrollY];
                // An unopened cell holds 0 or 1, so it is always drawn covered. After that, the
                // flag bit is checked before the mine bit, and a flagged cell shows the flag even
                // after the board is revealed.
                if (cell <= cellMine) {
                    g.drawImage(cellImage, offsetX + x * (cellSize + 1) + 1,
                            offsetY + y * (cellSize + 1) + 1,
                            Graphics.TOP | Graphics.LEFT);
                } else if (((cell & cellFlag) > 0)) {
                    g.drawImage(flagImage, offsetX + 2 + x * (cellSize + 1),
                            offsetY + 2 + y * (cellSize + 1), Graphics.TOP | Graphics.LEFT);
                } else if (((cell & cellMine) > 0)) {
                    g.drawImage(bombImage, offsetX + 2 + x * (cellSize + 1),
                            offsetY + 2 + y * (cellSize + 1), Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0, 0, 0);
                    // Adding '0' turns a count from 0 to 8 into the digit '0' to '8'; zero is left
                    // blank.
                    char count = (char) (counts[x + scrollX][y + scrollY] + '0');
                    if (count != '0') {
                        g.drawChar(count, offsetX + x * (cellSize + 1) + cellSize / 2,
                                offsetY + (y + 1) * (cellSize + 1) + 1,
                                Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
            }

        // Set iteration borders for lines
        int maxX = (visibleCols < cols) ? visibleCols : cols;
        int maxY = (visibleRows < rows) ? visibleRows : rows;

        // Grid
        if (color) {
            g.setColor(100, 100, 100);
        } else {
            g.setColor(0, 0, 0);
        }
        // This first value is the bottom end of the vertical lines; it is set again below to the
        // right end of the horizontal lines.
        int lineEnd = offsetY + maxY * (cellSize + 1);
        for (int i = 0; i < maxX + 1; i++)
            g.drawLine(offsetX + i * (cellSize + 1), offsetY,
                    offsetX + i * (cellSize + 1), lineEnd);
        lineEnd = offsetX + maxX * (cellSize + 1);
        for (int i = 0; i < maxY + 1; i++)
            g.drawLine(offsetX, offsetY + i * (cellSize + 1), lineEnd,
                    offsetY + i * (cellSize + 1));

        // Draw cursor
        g.setColor(0, 0, 0);
        g.drawRect(offsetX + (cursorX - scrollX) * (cellSize + 1),
                offsetY + (cursorY - scrollY) * (cellSize + 1),
                cellSize + 1, cellSize + 1);
        if (color) {
            g.setColor(200, 200, 200);
        } else {
            g.setColor(0, 0, 0);
        }
        g.drawRect(offsetX + 1 + (cursorX - scrollX) * (cellSize + 1),
                offsetY + 1 + (cursorY - scrollY) * (cellSize + 1),
                cellSize - 1, cellSize - 1);

        // Scroll arrows
        g.setColor(0, 0, 0);
        // Each arrow is three lines, and it is drawn only when more cells lie off screen in that
        // direction.
        if (cols - scrollX > visibleCols) // right
            g.drawLine(width - 2 - 3, height / 2, width - 2, height / 2);
        if (cols - scrollX > visibleCols) // right
            g.drawLine(width - 2 - 2, height / 2 - 2, width - 2, height / 2);
        if (cols - scrollX > visibleCols) // right
            g.drawLine(width - 2 - 2, height / 2 + 2, width - 2, height / 2);
        if (scrollX > 0) // left
            g.drawLine(1 + 3, height / 2, 1, height / 2);
        if (scrollX > 0) // left
            g.drawLine(1 + 2, height / 2 - 2, 1, height / 2);
        if (scrollX > 0) // left
            g.drawLine(1 + 2, height / 2 + 2, 1, height / 2);
        if (scrollY > 0) // up
            g.drawLine(width / 2, 1 + 3, width / 2, 1);
        if (scrollY > 0) // up
            g.drawLine(width / 2 - 2, 1 + 2, width / 2, 1);
        if (scrollY > 0) // up
            g.drawLine(width / 2 + 2, 1 + 2, width / 2, 1);
        if (rows - scrollY > visibleRows) // down
            g.drawLine(width / 2, height - 2 - 3, width / 2, height - 2);
        if (rows - scrollY > visibleRows) // down
            g.drawLine(width / 2 - 2, height - 2 - 2, width / 2, height - 2);
        if (rows - scrollY > visibleRows) // down
            g.drawLine(width / 2 + 2, height - 2 - 2, width / 2, height - 2);

        // Message after the game
        if (won) {
            drawMessage(g, "You won!", true, blink);
        } else if (lost) {
            drawMessage(g, "You lost!", false, false);
        }

        gr.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws end game message
     */
    private void drawMessage(Graphics g, String message, boolean drawRect, boolean invert) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_BOLD, Font.SIZE_LARGE);
        g.setFont(font);
        int w = font.stringWidth(message);
        int h = font.getHeight();
        g.setColor(255, 255, 255);
        int rectX = width / 2 - w / 2 - 5;
        int rectY = height / 2 + 12 - h - 6;
        int rectW = w + 10;
        int rectH = h + 6;
        g.fillRect(rectX - 3, rectY - 3, rectW + 6, rectH + 6);

        if (drawRect) {
            Random rand = new Random();

            if (color) {
                // A random colour is picked on each repaint, so the frame changes colour as it
                // blinks.
                g.setColor((rand.nextInt() & 0x7FFFFFFF) % 255,
                    (rand.nextInt() & 0x7FFFFFFF) % 255,
                    (rand.nextInt() & 0x7FFFFFFF) % 255);
            } else {
                g.setColor(0, 0, 0);
            }

            for (int i = 0; i < rectW + 4; i++)
                if ((i % 2 == 0) ^ invert) {
                    g.drawLine(i + rectX - 2, rectY - 1, i + rectX - 2, rectY - 3);
                    g.drawLine(i + rectX - 2, rectY + rectH + 1, i + rectX - 2, rectY + rectH + 3);
                }
            for (int i = 0; i < rectH + 4; i++)
                if ((i % 2 == 0) ^ invert) {
                    g.drawLine(rectX - 1, i + rectY - 2, rectX - 3, i + rectY - 2);
                    g.drawLine(rectX + rectW + 1, i + rectY - 2, rectX + rectW + 3, i + rectY - 2);
                }
        }
        if (color) {
            g.setColor(255, 0, 0);
        } else {
            g.setColor(0, 0, 0);
        }
        g.drawString(message, width / 2, height / 2 + 10, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Reveals all safe adjacent areas
     * @param   x X position
     * @param   y Y position
     */
    private void revealArea(int x, int y) {
        Stack stack = new Stack();

        // both coordinates are packed into one integer with this multiplier
        int multiplier = 65535;

        stack.push(new Integer(x + y * multiplier));

        while (!stack.empty()) {
            int content = ((Integer) (stack.pop())).intValue();

            x = content % multiplier;
            y = content / multiplier;

            // If already revealed or has a flag
            if (((cells[x][y] & cellOpen) > 0) || ((cells[x][y] & cellFlag) > 0)) continue;

            // Reveal this cell
            cells[x][y] |= cellOpen;

            // remaining is lowered only when a cell is first opened, so win detection depends on
            // the open check above never letting a cell be counted twice.
            remaining -= 1;

            // Only cells with no neighbouring mines spread further, so the flood opens a border of
            // numbered cells but never a mine.
            if (counts[x][y] != 0) continue;


            // Left
            if ((x != 0) && (!visited[x - 1][y]) && ((cells[x - 1][y] & cellOpen) == 0)) {
                stack.push(new Integer(x - 1 + y * multiplier));
                visited[x - 1][y] = true;
            }
            // Upper-left
            if (((x != 0) && (y != 0)) && (!visited[x - 1][y - 1]) && ((cells[x - 1][y - 1] & cellOpen) == 0)) {
                stack.push(new Integer((x - 1) + (y - 1) * multiplier));
                visited[x - 1][y - 1] = true;
            }
            // Up
            if ((y != 0) && (!visited[x][y - 1]) && ((cells[x][y - 1] & cellOpen) == 0)) {
                stack.push(new Integer(x + (y - 1) * multiplier));
                visited[x][y - 1] = true;
            }
            // Upper-right
            if (((x != cols - 1) && (y != 0)) && (!visited[x + 1][y - 1]) && ((cells[x + 1][y - 1] & cellOpen) == 0)) {
                stack.push(new Integer((x + 1) + (y - 1) * multiplier));
                visited[x + 1][y - 1] = true;
            }
            // Right
            if ((x != cols - 1) && (!visited[x + 1][y]) && ((cells[x + 1][y] & cellOpen) == 0)) {
                stack.push(new Integer((x + 1) + y * multiplier));
                visited[x + 1][y] = true;
            }
            // Lower-right
            if (((x != cols - 1) && (y != rows - 1)) && (!visited[x + 1][y + 1]) && ((cells[x + 1][y + 1] & cellOpen) == 0)) {
                stack.push(new Integer((x + 1) + (y + 1) * multiplier));
                visited[x + 1][y + 1] = true;
            }
            // Down
            if ((y != rows - 1) && (!visited[x][y + 1]) && ((cells[x][y + 1] & cellOpen) == 0)) {
                stack.push(new Integer(x + (y + 1) * multiplier));
                visited[x][y + 1] = true;
            }
            // Lower-left
            if (((x != 0) && (y != rows - 1)) && (!visited[x - 1][y + 1]) && ((cells[x - 1][y + 1] & cellOpen) == 0)) {
                stack.push(new Integer((x - 1) + (y + 1) * multiplier));
                visited[x - 1][y + 1] = true;
            }
        }

    }

    /**
     * Opens current cell
     */
    private void openCell() {
        // Once the game is over, pressing open again goes back to the menu.
        if (lost || won) {
            game.showMenu();
            return;
        }

        // Flagged or already opened cells cannot be opened.
        if (cells[cursorX][cursorY] > cellMine)
            return;

        if ((cells[cursorX][cursorY] & cellMine) > 0) {
            lost = true;
            // Every cell is marked open, so the board shows all mines and counts; because lost is
            // set, later presses only go back to the menu.
            for (int x = 0; x < cols; x++)
                for (int y = 0; y < rows; y++)
                    cells[x][y] |= cellOpen;
        } else {
            revealArea(cursorX, cursorY);

            // If remaining amount is zero, you win
            if (remaining == 0) {
                won = true;
                blink = false;
                repaint();
                // callSerially starts the blink loop in run, which keeps running only while won
                // stays true.
                game.display.callSerially(this);
            }
        }

        repaint();
    }

    /**
     * Sets or removes the flag from the current cell
     */
    private void toggleFlag() {
        if (lost || won) return;

        if (!flagsAllowed) return;

        if ((cells[cursorX][cursorY] & cellOpen) > 0)
            return; // if revealed, do nothing

        // XOR switches the flag bit on or off without changing the mine bit.
        cells[cursorX][cursorY] ^= cellFlag;

        repaint();
    }


    /********************************************************************/
    /** Key listener and command listener functions                     */
    /********************************************************************/
    /**
     * Performs keys action
     */
    public void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // Not every phone gives 2, 8, 4 and 6 the game actions of the arrows, so they are set here.
        if (keyCode == KEY_NUM2) action = UP;
        else if (keyCode == KEY_NUM8) action = DOWN;
        else if (keyCode == KEY_NUM4) action = LEFT;
        else if (keyCode == KEY_NUM6) action = RIGHT;

        switch (action) {
        case Canvas.UP:
            if (cursorY != 0) {
                cursorY--;
                // The view scrolls only as far as needed to keep the cursor inside the visible
                // window.
                while ((cursorY - scrollY) < 0) {
                    scrollY--;
                }
                repaint();
            }
            break;
        case Canvas.DOWN:
            if (cursorY != rows - 1) {
                cursorY++;
                while ((cursorY - scrollY) >= visibleRows) {
                    scrollY++;
                }
                repaint();
            }
            break;
        case Canvas.LEFT:
            if (cursorX != 0) {
                cursorX--;
                while ((cursorX - scrollX) < 0) {
                    scrollX--;
                }
                repaint();
            }
            break;
        case Canvas.RIGHT:
            if (cursorX != cols - 1) {
                cursorX++;
                while ((cursorX - scrollX) >= visibleCols) {
                    scrollX++;
                }
                repaint();
            }
            break;
        case Canvas.FIRE:
            openCell();
            break;

        default:
            if ( (keyCode == KEY_POUND) || (keyCode == KEY_NUM5)
                    ) {
                openCell();
            } else if ( (keyCode == KEY_NUM1) || (keyCode == KEY_NUM9)
                    || (keyCode == KEY_STAR) || (keyCode == KEY_NUM0)
                    || (keyCode == KEY_NUM3) || (keyCode == KEY_NUM7) ) {
                toggleFlag();
            } else {
                // Any other key leaves the game for the menu, and the game state is kept.
                game.showMenu();
            }
            break;
        }
    }

    public void commandAction(Command c, Displayable d) {
        // The label is compared by reference; this works only because the Exit command added in
        // the constructor is made with the same string literal.
        if (c.getLabel() == "Exit") {
            game.showMenu();
        }
    }

    public void run() {
        // Each call flips blink and schedules itself again, so the blinking runs as long as the
        // game stays won.
        if (won) {
            blink = !blink;
            repaint();
            game.display.callSerially(this);
        }
    }
}
