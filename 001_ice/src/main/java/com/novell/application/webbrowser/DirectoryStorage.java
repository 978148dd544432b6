package com.novell.application.webbrowser;

import ice.util.io.DataStorage;

/**
 * The browser's data folder, as the engine keeps it.
 */
class DirectoryStorage
{
	static DataStorage inHomeDir( String path )
	{
		return ice.util.io.DirectoryStorage.inHomeDir( path );
	}
}
