// Stand-in for the dialogs of Code Composer Studio: a message box on the console.
package com.ti.dvt.control.engine.types;

public class ConfigMessage
{
	private String title = "";
	private String text = "";
	private String icon = "";
	private String[] buttons = { "OK" };
	private String result = null;

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setIcon(String icon)
	{
		this.icon = icon;
	}

	public void setButtons(String[] buttons)
	{
		this.buttons = buttons;
	}

	/** Prints the message; with more than one button the answer names one of them (the last one otherwise). */
	public void execute() throws Exception
	{
		System.out.println("[" + icon + "] " + title + ": " + text);
		result = buttons[buttons.length - 1];
		if (buttons.length > 1) {
			String answer = Console.ask(String.join("/", buttons));
			for (String button : buttons) {
				if (button.equalsIgnoreCase(answer))
					result = button;
			}
		}
	}

	public String getResult()
	{
		return result;
	}
}
