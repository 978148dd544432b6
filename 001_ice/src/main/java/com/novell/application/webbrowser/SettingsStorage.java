package com.novell.application.webbrowser;

/**
 * Where the browser keeps its settings XML between runs.
 */
public interface SettingsStorage
{
	/**
	 * @return the stored settings, or null when none are stored
	 */
	String getAppSettings( );

	void storeAppSettings( String settings );
}
