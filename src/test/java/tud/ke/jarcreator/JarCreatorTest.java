/*
 * Both tests run the example project in a child JVM and count the rows stored under its problem
 * name. One runs the jar that JarCreator builds; the other runs GridSearch_main with
 * ProjectClassLoader as the system class loader. The example is compiled and the database reset
 * once for the class.
 */
package tud.ke.jarcreator;

import static org.junit.Assert.assertEquals;
import static tud.ke.optimizer.TestRuns.configure;
import static tud.ke.optimizer.TestRuns.results;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example project OptimizerHelloWorldExample, packed into a jar and loaded from its bin/
 * folder.
 */
public class JarCreatorTest {

	private static final String PROJECT = new File("OptimizerHelloWorldExample").getAbsolutePath();

	@BeforeClass
	public static void compileExample() throws Exception {
		tud.ke.optimizer.TestRuns.compileExampleProject();
		tud.ke.optimizer.TestRuns.resetDatabase();
	}

	private static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		// A nonzero exit code of the child fails the test.
		assertEquals(0, p.waitFor());
	}

	@Test
	public void packedJarRunsTheExperiment() throws Exception {
		JarCreator.createJar(PROJECT, "target/example.jar");
		String[] config = configure("jar", new String[] { "problem.name=Jar", "global.experiments=2" }, new String[0]);
		run("java", "-jar", "target/example.jar", config[0], config[2]);
		assertEquals(2, results("Jar").size());
	}

	@Test
	public void localModeLoadsTheProjectFromItsBinFolder() throws Exception {
		String[] config = configure("project", new String[] { "problem.name=Project", "global.experiments=2" },
				new String[] { "optimizer.evaluations=2", "problem.method=a", "optimizer.projectlocation=" + PROJECT });
		// The child's class path is this build's classes followed by the contents of
		// target/classpath.txt.
		String classPath = "target/classes" + File.pathSeparator + new String(Files.readAllBytes(new File("target/classpath.txt").toPath()));
		run("java", "-Djava.system.class.loader=tud.ke.jarcreator.ProjectClassLoader", "--add-opens", "java.base/java.net=ALL-UNNAMED",
				"-cp", classPath, "tud.ke.optimizer.GridSearch_main", config[0], config[1], config[2], config[3]);
		// Two grid points, with problem.method fixed to a, times two experiments give four rows.
		assertEquals(4, results("Project").size());
	}
}
