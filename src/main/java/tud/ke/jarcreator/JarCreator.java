/*
 * Builds a runnable jar from a project folder through AntExecutor, can copy that jar by SCP to a
 * remote host, and can add a project's bin folder to the system class loader at run time. A
 * relative project location is resolved from the parent of the working directory, one path element
 * at a time, through getAbsoluteProjectPath and getNextPath. Both jar methods and
 * addSoftwareLibrary resolve the location this way before doing anything else. The remote variant
 * splits the destination into folder and file name, packs the jar in the temporary directory,
 * uploads it, deletes the local copy and returns the possibly timestamped destination.
 */
package tud.ke.jarcreator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;

/**
 * Class to create jars from projects.
 */
public class JarCreator {

	/**
	 * Packs the example project into example.jar in the working directory; any failure is printed
	 * and not rethrown.
	 */
	public static void main(String[] args) {
		try {
			JarCreator.createJar("OptimizerHelloWorldExample", "example.jar");
			System.out.println("done");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a jar file with the main method from the project located at projectName.
	 * 
	 * @param projectName
	 * @param jarDestination 
	 * @throws Exception
	 */
	public static void createJar(String projectName, String jarDestination) throws Exception{
		File file = getAbsoluteProjectPath(projectName);

		AntExecutor executor = new AntExecutor();
		File jarDest = new File(jarDestination);
		executor.createJar_withMainclassFromOptimizerBridge(file.getCanonicalPath(), jarDest.getCanonicalPath());
	}
	
	/**
	 * Returns jarDest as it was uploaded, so with includeTimestamp the caller learns the stamped
	 * name, e.g. "lib/run.jar" becomes "lib/run" plus the stamp plus ".jar". The port must parse
	 * as an int, otherwise a NumberFormatException is thrown after packing but before any
	 * transfer.
	 */
	public static String createJar(String projectName, String jarDest, String username, String password, String port, String host, boolean includeTimestamp) throws Exception{
		File file = getAbsoluteProjectPath(projectName);

		AntExecutor executor = new AntExecutor();
		if(includeTimestamp){
			jarDest = appendTimeStampToJar(jarDest);
		}
		String name = getJarname(jarDest);
		String folders = getFolders(jarDest);
		
		// packed under its own name in the temporary folder, then copied into the folder on the host
		File jar = new File(System.getProperty("java.io.tmpdir"), name);
		executor.createJar_withMainclassFromOptimizerBridge(file.getCanonicalPath(), jar.getCanonicalPath());
		Scp scp = new Scp();
		scp.setProject(new Project());
		scp.setPort(Integer.parseInt(port));
		// With trust off, the host key must already be listed in the known_hosts file named on the
		// next line.
		scp.setTrust(false);
		scp.setKnownhosts(System.getProperty("user.home") + "/.ssh/known_hosts");
		scp.setLocalFile(jar.getCanonicalPath());
		scp.setRemoteTodir(username + ":" + password + "@" + host + ":" + folders);
		scp.execute();
		// Reached only when execute returns normally; an exception from the upload leaves the
		// temporary jar in place.
		jar.delete();
		return jarDest;
	}

	/**
	 * Colons in the timestamp text are replaced by dashes so the result can be used as a file
	 * name; the stamp goes before a ".jar" suffix, or at the very end when there is none.
	 */
	private static String appendTimeStampToJar(String jarname) {
		String stamp = new Timestamp(new Date().getTime()).toString().replace(":", "-");
		if(jarname.endsWith(".jar")){
			jarname = jarname.substring(0, jarname.length()-4) + stamp + ".jar";
		}else {
			jarname = jarname+stamp;
		}
		return jarname;
	}

	/**
	 * Backslash is tried before slash, so a mixed path such as "a/b\c.jar" is cut at the backslash
	 * and gives "a/b"; with no separator at all the empty string is returned.
	 */
	private static String getFolders(String jarDest) {
		int i = 0;
		if((i = jarDest.lastIndexOf("\\"))!=-1){
			return jarDest.substring(0, i);
		}else{
			if((i = jarDest.lastIndexOf("/"))!=-1){
				return jarDest.substring(0, i);
			}else{
				return "";
			}
		}
	}

	/**
	 * Counterpart of getFolders with the same separator order: "dir/x.jar" yields "x.jar", and a
	 * name without any separator is returned unchanged.
	 */
	private static String getJarname(String jarDest) {
		int i = 0;
		if((i = jarDest.lastIndexOf("\\"))!=-1){
			return jarDest.substring(i+1);
		}else{
			if((i = jarDest.lastIndexOf("/"))!=-1){
				return jarDest.substring(i+1);
			}else{
				return jarDest;
			}
		}
	}
	
	/**
	 * Trys to add the directory Projectlocation/bin to the system classpath.
	 * @param projectLocation
	 * @throws Exception
	 */
	public static void addSoftwareLibrary(String projectLocation) throws Exception {
		File file = getAbsoluteProjectPath(projectLocation);
		if(System.getProperty("os.name").startsWith("Windows")){
			file = new File(file.getCanonicalPath() + "\\bin");
		}else{
			file = new File(file.getCanonicalPath() + "/bin");
		}
		
		
		// addURL is protected on URLClassLoader and is reached by reflection; invoke succeeds only
		// when the system class loader is a URLClassLoader.
		Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
		method.setAccessible(true);
		method.invoke(ClassLoader.getSystemClassLoader(), new Object[]{file.toURI().toURL()});
	}
	
	private static File getAbsoluteProjectPath(String projectLocation) throws Exception{
		File f = new File(projectLocation);
		if(f.isAbsolute()){
			return new File(projectLocation);
		}else{
			// Relative locations start at the parent of the canonical working directory, so a
			// project folder that sits next to the running one is found by its name alone.
			f = new File(System.getProperty("user.dir"));
			
			f = f.getCanonicalFile();
			f = f.getParentFile();
			
			// Backslash splitting is tried first; when it yields a single element the path is
			// split on slashes instead, e.g. "a/b" gives ["a", "b"].
			String[] path = projectLocation.split("\\\\");
			
			if(path.length == 1){
				path = projectLocation.split("/");
			}
			
			for (int i = 0; i < path.length; i++) {
				f = getNextPath(f, path, i);
				if(f == null){
					throw new Exception("Could not find specified projectlocation");
				}
			}
			
			
			return  f;
		}
	}
	private static File getNextPath(File f, String[] path, int i) throws IOException {
		// Children are matched by exact name; null is returned when none matches, which the caller
		// turns into a "Could not find" exception.
		for(File p : f.listFiles()){
			if(p.getName().equals(path[i])){
				return p.getCanonicalFile();
			}
		}
		
		return null;
	}
}
