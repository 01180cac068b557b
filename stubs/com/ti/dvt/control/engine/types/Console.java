// Stand-in for the dialogs of Code Composer Studio: the one console input that the host and every dialog read.
package com.ti.dvt.control.engine.types;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class Console
{
	private static BufferedReader input = null;

	public static synchronized void setInput(Reader reader)
	{
		input = new BufferedReader(reader);
	}

	/** Prints the question and reads one answer; null at the end of the input. */
	public static synchronized String ask(String question)
	{
		System.out.print(question + "> ");
		System.out.flush();
		if (input == null)
			input = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line = input.readLine();
			if (System.console() == null)
				System.out.println(line == null ? "" : line);
			return line == null ? null : line.trim();
		} catch (IOException e) {
			return null;
		}
	}
}
