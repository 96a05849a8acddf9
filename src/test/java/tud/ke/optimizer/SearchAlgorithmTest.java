/*
 * These tests run the optimizer end to end: each builds a configuration folder with
 * TestRuns.configure, starts it through Algorithmchooser_main.createMain, then checks the files
 * and database rows the run leaves. The tables are dropped once before any test, and each run uses
 * its own problem.name, so results(name) sees only that run's rows. runJMetal drives NSGA-II and
 * SMS-EMOA over two search spaces. Other tests cover a failing jMetal run, decoding an ordinal at
 * its upper bound, and a TPE run whose console output is captured.
 */
package tud.ke.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tud.ke.optimizer.TestRuns.configure;
import static tud.ke.optimizer.TestRuns.results;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import jmetal.core.Solution;
import jmetal.core.SolutionSet;
import jmetal.util.JMException;
import tud.ke.optimizer.eval.AObjectiveFunction;
import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.problems.AProblem;
import tud.ke.optimizer.util.Pair;

/**
 * NSGA-II, SMS-EMOA and TPE, in local mode, with the objectives read back from the database.
 */
public class SearchAlgorithmTest {

	@BeforeClass
	public static void resetDatabase() throws Exception {
		// Runs once for the class, so rows from earlier test runs cannot satisfy the per-problem
		// checks below.
		TestRuns.resetDatabase();
	}

	/**
	 * Runs a jMetal algorithm on a space of two real ranges and on a mixed one, with a population
	 * of 4 instead of the default 100, and checks the final front and its objectives.
	 */
	private static JMetalAlgorithm runJMetal(String algorithm) throws Exception {
		JMetalAlgorithm main = null;
		// The first space sets problem.method and problem.y and turns jMetal.IntAsReal off; the
		// second only turns it on over the default space.
		String[][] spaces = { { "problem.method=a", "problem.y=0>1", "jMetal.IntAsReal=false" }, { "jMetal.IntAsReal=true" } };
		for (int i = 0; i < spaces.length; i++) {
			String name = algorithm + i;
			// Deleting the file makes the read below fail unless this run wrote it, instead of
			// passing on a file left by the previous space or test.
			new File("Parameters.txt").delete();
			String[] opts = { "optimizer.algorithm=" + algorithm, "jMetalParam.populationSize=4", "jMetalParam.maxEvaluations=8" };
			String[] all = new String[opts.length + spaces[i].length];
			System.arraycopy(opts, 0, all, 0, opts.length);
			System.arraycopy(spaces[i], 0, all, opts.length, spaces[i].length);
			// Problem names become "nsgaii0" and "nsgaii1", for example, so results(name) keeps
			// each space's rows apart.
			main = (JMetalAlgorithm) Algorithmchooser_main.createMain(configure(name, new String[] { "problem.name=" + name, "global.experiments=1" }, all));
			main.start();

			List<String> parameters = Files.readAllLines(new File("Parameters.txt").toPath());
			List<String> objectives = Files.readAllLines(new File("Objectives.txt").toPath());
			// the final front of a population of 4
			assertTrue(parameters.size() >= 1 && parameters.size() <= 4);
			// Each parameter line must have its matching objectives line.
			assertEquals(parameters.size(), objectives.size());
			for (String line : objectives) {
				String[] values = line.trim().split(" ");
				assertEquals(2, values.length);
				assertFalse(Double.isNaN(Double.parseDouble(values[0])));
			}
			assertFalse(results(name).isEmpty());
		}
		// Only the main of the last space is returned; the NSGA-II test reuses it for the
		// file-format check.
		return main;
	}

	@Test
	public void nsgaiiOptimizesRealAndMixedSpaces() throws Exception {
		JMetalAlgorithm main = runJMetal("nsgaii");

		SolutionSet front = new SolutionSet(1);
		front.add(new Solution(2));
		front.get(0).setObjective(0, 1.5);
		front.get(0).setObjective(1, 2.5);
		main.printObjectivesToFile("target/objectives.txt", front);
		// The writer puts a space after every value, so one solution with objectives 1.5 and 2.5
		// gives the line "1.5 2.5 " with a trailing space.
		assertEquals(List.of("1.5 2.5 "), Files.readAllLines(new File("target/objectives.txt").toPath()));
	}

	@Test
	public void aFailingJMetalRunReachesTheCaller() throws Exception {
		// jMetal's SBX crossover takes no int-coded solutions
		AbstractMain main = Algorithmchooser_main.createMain(configure("failing", new String[] { "problem.name=Failing", "global.experiments=1" },
				new String[] { "optimizer.algorithm=nsgaii", "jMetal.IntAsReal=false" }));
		try {
			main.start();
			// Reached only if start returns normally, which this configuration must not allow.
			fail();
		} catch (RuntimeException e) {
			// The jMetal failure must reach the caller wrapped in a RuntimeException, not be
			// swallowed.
			assertTrue(e.getCause() instanceof JMException);
		}
	}

	@Test
	public void anOrdinalAtItsUpperLimitIsItsLastValue() throws Exception {
		// config[0] is default.cfg and config[1] is opt.cfg, as ValuePresenter and
		// ConfigurationBridge take them.
		String[] config = configure("limit", new String[0], new String[] { "problem.method=a|b|c", "jMetal.IntAsReal=true" });
		ValuePresenter vp = new ValuePresenter(config[1], new ConfigurationBridge(config[0], true));
		List<Pair<String, Object>> evaluated = new ArrayList<Pair<String, Object>>();
		AProblem problem = new AProblem(vp, new ArrayList<AObjectiveFunction>()) {
			@Override
			protected void doIt(LinkedList<Pair<String, Object>> values) {
				evaluated.addAll(values);
			}
		};
		Solution solution = new Solution(problem);
		// For the three values a|b|c, the upper limit must decode to index 2, "c", not to an index
		// past the end.
		solution.getDecisionVariables()[0].setValue(problem.getUpperLimit(0));
		problem.evaluate(solution);
		assertEquals("problem.method=c", evaluated.get(0).toString());
	}

	@Test
	public void smsemoaOptimizesRealAndMixedSpaces() throws Exception {
		runJMetal("smsemoa");
	}

	@Test
	public void tpeDrawsEveryListValueAndRealsInsideTheRange() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		try {
			Algorithmchooser_main.createMain(configure("tpe", new String[] { "problem.name=TPE", "global.experiments=1" },
					new String[] { "optimizer.algorithm=tpe", "optimizer.evaluations=4", "problem.method=a|b|c" })).start();
		} finally {
			// Restoring in finally keeps later tests printing to the console even if the run
			// throws.
			System.setOut(console);
		}
		List<List<Object>> rows = results("TPE");
		assertEquals(4, rows.size());
		for (List<Object> row : rows) {
			// Columns follow the results query: parameter id, problem.x, problem.method, score.
			double x = Double.parseDouble((String) row.get(1));
			assertTrue(x >= 0 && x <= 10);
			assertTrue(List.of("a", "b", "c").contains(row.get(2)));
		}
		// Passing the output as the message shows the whole captured console text when the check
		// fails.
		assertTrue(output.toString(), output.toString().contains("printed from python: best: int0="));
	}
}
