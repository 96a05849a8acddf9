package tud.ke.jarcreator;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Jar;
import org.apache.tools.ant.taskdefs.Manifest;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ZipFileSet;

import tud.ke.optimizer.ExperimentMain;

/**
 * Runs Ant's jar task on a project.
 */
public class AntExecutor {

	/**
	 * Packs the classes in projectPath/bin together with everything on this program's class path
	 * (the optimizer and its libraries) into a jar whose main class is ExperimentMain.
	 */
	public void createJar_withMainclassFromOptimizerBridge(String projectPath, String jarDest) throws Exception {
		Project project = new Project();
		project.init();
		Jar jar = new Jar();
		jar.setProject(project);
		jar.setDestFile(new File(jarDest));

		FileSet bin = new FileSet();
		bin.setDir(new File(projectPath, "bin"));
		jar.addFileset(bin);

		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			File f = new File(entry);
			if (f.isDirectory()) {
				FileSet classes = new FileSet();
				classes.setDir(f);
				jar.addFileset(classes);
			} else if (f.isFile()) {
				ZipFileSet library = new ZipFileSet();
				library.setSrc(f);
				library.setExcludes("META-INF/MANIFEST.MF META-INF/*.SF META-INF/*.DSA META-INF/*.RSA META-INF/versions/** module-info.class");
				jar.addZipfileset(library);
			}
		}

		Manifest manifest = new Manifest();
		manifest.addConfiguredAttribute(new Manifest.Attribute("Main-Class", ExperimentMain.class.getName()));
		jar.addConfiguredManifest(manifest);
		Jar.Duplicate preserve = new Jar.Duplicate();
		preserve.setValue("preserve");
		jar.setDuplicate(preserve);
		jar.execute();
	}
}
