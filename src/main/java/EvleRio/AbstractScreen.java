package EvleRio;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Base screen class.
 */
public abstract class AbstractScreen {
    /** Display */
    protected Display display;
    /** Screen callback listener */
    protected ScreenCallback listener;

    /** Previous form */
    protected Displayable previous;


    /**
     * Initializes the object
     * @param d Display object
     */
    protected AbstractScreen(Display d) {
        display = d;
    }

    /**
     * Base show method. Remembers the current displayable and shows
     * this screen.
     */
    public void show() {
        // createScreen may return the same displayable on every call, so an equal reference means
        // this screen is already shown and previous must not be overwritten with itself.
        Displayable previousDisplay = display.getCurrent();
        Displayable currentDisplay = createScreen();

        if (previousDisplay != currentDisplay) {
            previous = previousDisplay;
            display.setCurrent(currentDisplay);
        }
    }

    /**
     * Returns the current screen callback
     */
    public ScreenCallback getListener() {
        return listener;
    }

    /**
     * Returns the displayable which represents this screen
     */
    abstract protected Displayable createScreen();

    /**
     * Closes the screen
     * @param result Result
     */
    public void dismiss(int result) {
        Displayable d = display.getCurrent();
        // This only closes if this screen is the one being shown; when another screen has already
        // replaced it, dismiss does nothing and the listener is not called.
        if (d != createScreen()) return;

        if (previous != null) {
            display.setCurrent(previous);
        } else {
            // When nothing was shown before, a blank form is set, so this screen does not stay
            // visible.
            display.setCurrent(new Form(""));
        }

        if (listener != null)
            listener.onScreenResult(this, result);
    }

    /**
     * Sets the current screen callback
     * @param s Screen callback
     */
    public void setListener(ScreenCallback s)
    {
        this.listener = s;
    }
}
