/*
 * Tests remote mode end to end. runOn builds a main through Algorithmchooser_main from the files
 * configureOn writes, then starts it. Each test then checks the rows stored under its problem
 * name, the run log, or files in the optimizer user's home folder. configureOn sets the head node,
 * its login, the batch system, two nodes, a buffer of two and two evaluations. A test's own
 * settings come after these, and a later value such as optimizer.evaluations=4 is the one that
 * takes effect.
 */
package tud.ke.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tud.ke.optimizer.TestRuns.configure;
import static tud.ke.optimizer.TestRuns.query;
import static tud.ke.optimizer.TestRuns.results;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.junit.BeforeClass;
import org.junit.Test;

import tud.ke.cwirth.tools.SSHTunnelConnector;
import tud.ke.jarcreator.JarCreator;
import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.util.SSHConnector;
import tud.ke.optimizer.util.sshservers.LsfSSHServer;

/**
 * Remote mode against this machine as the head node (stubs/headnode.sh): sshd with the user
 * optimizer and the batch system stand-ins.
 */
public class ClusterTest {

	private static final File HOME = new File("/home/optimizer");

	@BeforeClass
	public static void compileExample() throws Exception {
		TestRuns.compileExampleProject();
		TestRuns.resetDatabase();
	}

	/**
	 * Two grid points, buffered together and sent as two jobs, each running two experiments.
	 */
	private static AbstractMain runOn(String name, String system, String... settings) throws Exception {
		AbstractMain main = Algorithmchooser_main.createMain(configureOn(name, system, settings));
		main.start();
		return main;
	}

	private static String[] configureOn(String name, String system, String... settings) throws Exception {
		List<String> opts = new ArrayList<String>(Arrays.asList("optimizer.jar=example.jar", "optimizer.cluster.head=localhost",
				"optimizer.cluster.head.user=optimizer", "optimizer.cluster.head.pwd=optimizer", "optimizer.cluster.folder=~/",
				"optimizer.cluster.system=" + system, "optimizer.nodes=2", "optimizer.buffer=2", "optimizer.evaluations=2", "problem.method=a"));
		opts.addAll(Arrays.asList(settings));
		// The defaults go first, so the settings passed in can override them.
		return configure(name, new String[] { "problem.name=" + name, "global.experiments=2" }, opts.toArray(new String[0]));
	}

	private static int jobFiles() {
		return new File(HOME, "jobfiles").list((dir, file) -> file.endsWith(".job")).length;
	}

	private static List<String> submittedIDs(AbstractMain main) throws Exception {
		// The job IDs come from the run log's line Submitted job ids: [...], split at each comma
		// and space.
		Matcher m = Pattern.compile("Submitted job ids: \\[(.*)\\]").matcher(TestRuns.runlog(main));
		assertTrue(m.find());
		return Arrays.asList(m.group(1).split(", "));
	}

	@Test
	public void slurmRunsTheUploadedVersionedJarAndCleansUp() throws Exception {
		// Counted before the run, or zero if the folder doesn't exist yet, so that the check below
		// requires each job file of this run to be removed again.
		int before = new File(HOME, "jobfiles").exists() ? jobFiles() : 0;
		AbstractMain main = runOn("Slurm", "slurm", "optimizer.jar.versioning=true",
				"optimizer.projectlocation=" + new File("OptimizerHelloWorldExample").getAbsolutePath());
		assertEquals(4, results("Slurm").size());
		String jar = ValuePresenter.getInstance().opts.getProperty("optimizer.jar");
		// With versioning, the uploaded jar is named example, four digits, a hyphen and more. That
		// name replaces optimizer.jar in the options, and the jar lies in the home folder.
		assertTrue(jar, jar.matches("example\\d{4}-.*\\.jar") && new File(HOME, jar).exists());
		assertEquals(before, jobFiles());

		// a job's output comes back by SCP; several jobs are cancelled at once
		String id = submittedIDs(main).get(0);
		SSHConnector ssh = SSHConnector.getInstance();
		ssh.getSCPFile("jobfiles/job." + id + ".out", "target/job.out");
		// The first job's output must report that all its experiments finished.
		assertTrue(new String(Files.readAllBytes(new File("target/job.out").toPath())).contains("All Experiments complete"));
		List<String> sleeping = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
			sleeping.add(ssh.submit("sleep 60", UUID.randomUUID().toString()));
		// Gives the batch system time to start both sleep jobs before their IDs are looked up as
		// running.
		Thread.sleep(1500);
		assertTrue(ssh.runningIDs().containsAll(sleeping));
		ssh.deleteMultiple(new ArrayList<String>(sleeping));
		assertFalse(ssh.runningIDs().stream().anyMatch(sleeping::contains));
		assertFalse(ssh.queuedIDs().stream().anyMatch(sleeping::contains));
		ssh.exit();
	}

	@Test
	public void qsubRunsTheUploadedJarTwoBufferedPointsAtATime() throws Exception {
		long uploaded = System.currentTimeMillis();
		// Four evaluations over x and a|b give four points, eight rows with two experiments. With
		// a buffer of two, they go out as two submissions of two job IDs each.
		AbstractMain main = runOn("Qsub", "qsub2.3", "optimizer.evaluations=4", "problem.method=a|b",
				"optimizer.projectlocation=" + new File("OptimizerHelloWorldExample").getAbsolutePath());
		assertEquals(8, results("Qsub").size());
		// The jar must have been written during this run, allowing one second of slack on its
		// timestamp.
		assertTrue(new File(HOME, "example.jar").lastModified() >= uploaded - 1000);
		Matcher submissions = Pattern.compile("Submitted job ids: \\[\\S+, \\S+\\]").matcher(TestRuns.runlog(main));
		// Three calls to find: exactly two log lines list two IDs.
		assertTrue(submissions.find() && submissions.find() && !submissions.find());
	}

	@Test
	public void lsfRunsOverTheFilesOfAHeadNodeFolder() throws Exception {
		// Creates, as the user optimizer, the two files the folder setting below is expected to
		// yield.
		new ProcessBuilder("su", "optimizer", "-c", "mkdir -p ~/data && touch ~/data/first ~/data/second").inheritIO().start().waitFor();
		// A [DIR] setting makes each file path under the folder a value of problem.file: two files
		// times two experiments give four rows.
		runOn("LsfDir", "lsf", "problem.x=5", "[DIR]problem.file=/home/optimizer/data/",
				"optimizer.projectlocation=" + new File("OptimizerHelloWorldExample").getAbsolutePath());
		assertEquals(List.of(List.of("/home/optimizer/data/first"), List.of("/home/optimizer/data/second")),
				query("SELECT DISTINCT f.`Value` FROM results r JOIN parameters f ON f.`Parameters` = r.`Parameters` AND f.`Name` = 'problem.file' ORDER BY f.`Value`"));
		assertEquals(4, results("LsfDir").size());
		assertNull(new LsfSSHServer().getIdentstring("Job not submitted."));
	}

	@Test
	public void theSSHUserOfConnectCfgLogsInAndListsItsJobs() throws Exception {
		// The login is removed from the optimizer settings and written to the connection file
		// instead, so it has to come from global.ssh.user and global.ssh.pwd.
		String[] config = configureOn("ConnectUser", "slurm", "!optimizer.cluster.head.user", "!optimizer.cluster.head.pwd",
				"optimizer.projectlocation=" + new File("OptimizerHelloWorldExample").getAbsolutePath());
		try (FileWriter connect = new FileWriter(config[2], true)) {
			connect.write("global.ssh.user=optimizer\nglobal.ssh.pwd=optimizer\n");
		}
		AbstractMain main = Algorithmchooser_main.createMain(config);
		main.start();
		assertFalse(TestRuns.runlog(main).contains("Job(s) lost"));
		assertEquals(4, results("ConnectUser").size());
	}

	@Test(timeout = 60000)
	public void aCommandsLongErrorOutputIsItsFailure() throws Exception {
		String[] config = configureOn("Noisy", "slurm");
		// A ValuePresenter is built from the files before SSHConnector.getInstance is called.
		new ValuePresenter(config[1], new ConfigurationBridge(config[0], true));
		try {
			// The command writes 500 lines to standard error before it succeeds; the call still
			// fails, and its message ends with the last of those lines.
			SSHConnector.getInstance().executeCmdwithResult("for i in $(seq 500); do echo warning $i >&2; done; echo done", false);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().endsWith("warning 500\n"));
		} finally {
			SSHConnector.getInstance().exit();
		}
	}

	@Test
	public void aHostOfUnknownKeyIsRefused() throws Exception {
		// ~/.ssh/known_hosts holds this machine's key under the name localhost alone (stubs/headnode.sh)
		try {
			runOn("Unknown", "slurm", "optimizer.cluster.head=127.0.0.1");
			fail();
		} catch (Exception e) {
			assertEquals("Could not connect to cluster", e.getMessage());
		}
		assertTrue(results("Unknown").isEmpty());
		try {
			// SCP, JarCreator's jar upload and the tunnel each check the host key as well.
			SSHConnector.getInstance().getSCPFile("example.jar", "target/copy.jar");
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("reject HostKey"));
		}
		try {
			JarCreator.createJar(new File("OptimizerHelloWorldExample").getAbsolutePath(), "unknown.jar", "optimizer", "optimizer", "22", "127.0.0.1", false);
			fail();
		} catch (BuildException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("reject HostKey"));
		}
		SSHTunnelConnector tunnel = new SSHTunnelConnector("127.0.0.1", "optimizer", "optimizer", "localhost");
		tunnel.connect();
		assertFalse(tunnel.isConnected());
	}

	/**
	 * The job cancels itself on the head node as it starts, so that it never runs the experiments.
	 */
	@Test
	public void aJobCancelledFromOutsideIsRerequested() throws Exception {
		// only the first job cancels itself: the second finds the mark that the first left
		new ProcessBuilder("su", "optimizer", "-c", "rm -f ~/cancelled").inheritIO().start().waitFor();
		// One evaluation on one node gives a single job. The backslash keeps $SLURM_JOB_ID for the
		// job's own shell, and the sleep keeps the cancelled job from reaching the experiments.
		AbstractMain main = runOn("Lost", "slurm", "optimizer.evaluations=1", "optimizer.nodes=1",
				"optimizer.preCmd=[ -e ~/cancelled ] || { touch ~/cancelled; scancel \\$SLURM_JOB_ID; sleep 5; }");
		String log = TestRuns.runlog(main);
		assertTrue(log, log.contains("[ERROR] Job(s) lost") && log.contains("Rerequesting"));
		assertEquals(2, results("Lost").size());
	}
}
