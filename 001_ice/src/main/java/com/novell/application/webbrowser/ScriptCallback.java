/*
 * Answers the alert, confirm and prompt calls of scripts with Swing option dialogs owned by
 * Browser.activeWindow; the viewport argument is not used.
 */
package com.novell.application.webbrowser;

import ice.storm.ScripterCallback;
import ice.storm.Viewport;

import javax.swing.JOptionPane;

/**
 * Shows the dialogs of scripts over the active browser window.
 */
public class ScriptCallback implements ScripterCallback
{
	public void alert( Viewport view, String message )
	{
		JOptionPane.showMessageDialog( Browser.activeWindow, message );
	}

	public boolean confirm( Viewport view, String message )
	{
		// Only OK gives true; Cancel or closing the dialog gives false.
		return JOptionPane.showConfirmDialog( Browser.activeWindow, message, null,
			JOptionPane.OK_CANCEL_OPTION ) == JOptionPane.OK_OPTION;
	}

	public String prompt( Viewport view, String message, String defaultValue )
	{
		// Answers the typed text, which starts as defaultValue, or null when the user cancels.
		return (String) JOptionPane.showInputDialog( Browser.activeWindow, message, null,
			JOptionPane.QUESTION_MESSAGE, null, null, defaultValue );
	}
}
