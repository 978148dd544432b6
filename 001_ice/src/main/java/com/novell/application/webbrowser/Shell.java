package com.novell.application.webbrowser;

import java.util.ResourceBundle;

/**
 * The browser's strings: resources are translated, nonL10NResources (names and versions) are not.
 */
public class Shell
{
	public static ResourceBundle resources =
		ResourceBundle.getBundle( "com.novell.application.webbrowser.Resources" );

	public static ResourceBundle nonL10NResources =
		ResourceBundle.getBundle( "com.novell.application.webbrowser.NonL10NResources" );
}
