package tud.ke.jarcreator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Since Java 9 the system class loader is no URLClassLoader, so addSoftwareLibrary can't add a
 * project to it. Started with -Djava.system.class.loader=tud.ke.jarcreator.ProjectClassLoader and
 * --add-opens java.base/java.net=ALL-UNNAMED, this loader takes its place: it loads the class path
 * itself, so that the classes it adds are seen by the program's own classes.
 */
public class ProjectClassLoader extends URLClassLoader {

	public ProjectClassLoader(ClassLoader parent) throws MalformedURLException {
		super(classPath(), parent.getParent());
	}

	private static URL[] classPath() throws MalformedURLException {
		String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[entries.length];
		for (int i = 0; i < entries.length; i++)
			urls[i] = new File(entries[i]).toURI().toURL();
		return urls;
	}
}
