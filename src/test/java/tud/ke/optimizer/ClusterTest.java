package tud.ke.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tud.ke.optimizer.TestRuns.configure;
import static tud.ke.optimizer.TestRuns.query;
import static tud.ke.optimizer.TestRuns.results;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.util.SSHConnector;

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
		List<String> opts = new ArrayList<String>(Arrays.asList("optimizer.jar=example.jar", "optimizer.cluster.head=localhost",
				"optimizer.cluster.head.user=optimizer", "optimizer.cluster.head.pwd=optimizer", "optimizer.cluster.folder=~/",
				"optimizer.cluster.system=" + system, "optimizer.nodes=2", "optimizer.buffer=2", "optimizer.evaluations=2", "problem.method=a"));
		opts.addAll(Arrays.asList(settings));
		AbstractMain main = Algorithmchooser_main.createMain(configure(name,
				new String[] { "problem.name=" + name, "global.experiments=2" }, opts.toArray(new String[0])));
		main.start();
		return main;
	}

	private static int jobFiles() {
		return new File(HOME, "jobfiles").list((dir, file) -> file.endsWith(".job")).length;
	}

	private static List<String> submittedIDs(AbstractMain main) throws Exception {
		Matcher m = Pattern.compile("Submitted job ids: \\[(.*)\\]").matcher(TestRuns.runlog(main));
		assertTrue(m.find());
		return Arrays.asList(m.group(1).split(", "));
	}

	@Test
	public void slurmRunsTheUploadedVersionedJarAndCleansUp() throws Exception {
		int before = new File(HOME, "jobfiles").exists() ? jobFiles() : 0;
		AbstractMain main = runOn("Slurm", "slurm", "optimizer.jar.versioning=true",
				"optimizer.projectlocation=" + new File("OptimizerHelloWorldExample").getAbsolutePath());
		assertEquals(4, results("Slurm").size());
		String jar = ValuePresenter.getInstance().opts.getProperty("optimizer.jar");
		assertTrue(jar, jar.matches("example\\d{4}-.*\\.jar") && new File(HOME, jar).exists());
		assertEquals(before, jobFiles());

		// a job's output comes back by SCP; several jobs are cancelled at once
		String id = submittedIDs(main).get(0);
		SSHConnector ssh = SSHConnector.getInstance();
		ssh.getSCPFile("jobfiles/job." + id + ".out", "target/job.out");
		assertTrue(new String(Files.readAllBytes(new File("target/job.out").toPath())).contains("All Experiments complete"));
		List<String> sleeping = new ArrayList<String>();
		for (int i = 0; i < 2; i++)
			sleeping.add(ssh.submit("sleep 60", UUID.randomUUID().toString()));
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
		AbstractMain main = runOn("Qsub", "qsub2.3", "optimizer.evaluations=4", "problem.method=a|b",
				"optimizer.projectlocation=" + new File("OptimizerHelloWorldExample").getAbsolutePath());
		assertEquals(8, results("Qsub").size());
		assertTrue(new File(HOME, "example.jar").lastModified() >= uploaded - 1000);
		Matcher submissions = Pattern.compile("Submitted job ids: \\[\\S+, \\S+\\]").matcher(TestRuns.runlog(main));
		assertTrue(submissions.find() && submissions.find() && !submissions.find());
	}

	@Test
	public void lsfRunsOverTheFilesOfAHeadNodeFolder() throws Exception {
		new ProcessBuilder("su", "optimizer", "-c", "mkdir -p ~/data && touch ~/data/first ~/data/second").inheritIO().start().waitFor();
		runOn("LsfDir", "lsf", "problem.x=5", "[DIR]problem.file=/home/optimizer/data/",
				"optimizer.projectlocation=" + new File("OptimizerHelloWorldExample").getAbsolutePath());
		assertEquals(List.of(List.of("/home/optimizer/data/first"), List.of("/home/optimizer/data/second")),
				query("SELECT DISTINCT f.`Value` FROM results r JOIN parameters f ON f.`Parameters` = r.`Parameters` AND f.`Name` = 'problem.file' ORDER BY f.`Value`"));
		assertEquals(4, results("LsfDir").size());
	}

	@Test
	public void aJobCancelledFromOutsideIsRerequested() throws Exception {
		Thread canceller = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) {
					Process p = new ProcessBuilder("squeue", "-u", "optimizer").start();
					String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\n");
					boolean cancelled = false;
					for (int j = 1; j < lines.length; j++) {
						String[] job = lines[j].trim().split(" +");
						if (job[4].equals("R"))
							cancelled = new ProcessBuilder("scancel", job[0]).start().waitFor() == 0;
					}
					if (cancelled)
						return;
					Thread.sleep(200);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		canceller.start();
		AbstractMain main = runOn("Lost", "slurm", "optimizer.evaluations=1", "optimizer.nodes=1", "optimizer.preCmd=sleep 3");
		canceller.join();
		String log = TestRuns.runlog(main);
		assertTrue(log, log.contains("[ERROR] Job(s) lost") && log.contains("Rerequesting"));
		assertEquals(2, results("Lost").size());
	}
}
