package ice.storm;

import java.net.URL;

/**
 * Makes the class loaders for code loaded from the net, such as applets.
 */
public interface URLClassLoaderFactory
{
    ClassLoader createURLClassLoader(URL[] urls);
}
