package lib;

/** A form of a launched game. */
public class Form extends javax.microedition.lcdui.Form
{
	public Form(String title)
	{
		// Only the title is passed on.
		super(title);
	}
}
