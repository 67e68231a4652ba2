/*
 * Builds a platform text box with a fixed capacity of 999999, then sets the given title, text and
 * constraints.
 */
package PelbeRa;

import javax.microedition.lcdui.TextField;

public class TextBox extends javax.microedition.lcdui.TextBox {

	public TextBox(String title, String text, int maxSize,
			int constraints) {
		super("", "", 999999, TextField.ANY);

		setTitle(title);
		setString(text);
		setConstraints(constraints);
	}
}
