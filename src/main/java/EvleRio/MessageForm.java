/*
 * Shows a text message in a Form with one OK-type command, and dismisses with RESULT_OK when that
 * command is chosen; the form is built once in the constructor and handed back by createScreen.
 */
package EvleRio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A simple form for showing a message with a single OK button.
 */
public class MessageForm extends AbstractScreen implements CommandListener {
	public static final int RESULT_OK = 0;
	
	protected Command okCommand;
	protected Form form;
	
	public MessageForm(Display display, String text) {
		// Null title and button text make the button read "OK".
		this(display, text, null, null);
	}
	
	public MessageForm(Display display, String text, String title, String buttonText) {
		super(display);
		if (buttonText == null)
			buttonText = "OK";
		
		// Null text becomes empty so append always receives a string.
		if (text == null)
			text = "";
		okCommand = new Command(buttonText, Command.OK, 1);
		form = new Form(title);
		form.setCommandListener(this);
		form.addCommand(okCommand);
		form.append(text);
	}
	
	public void commandAction(Command c, Displayable d) {
		// Commands other than okCommand are ignored.
		if (c == okCommand)
			dismiss(RESULT_OK);
	}
	
	protected Displayable createScreen() {
		return form;
	}
}
