/*
 * Runs each search in local mode and checks the rows stored under its problem name. The database
 * is reset only once for the class, so a run sees the rows of earlier runs with the same name.
 * Column 0 of a result row is the parameterization ID; columns 1 and 2 are problem.x and
 * problem.method.
 */
package tud.ke.optimizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tud.ke.optimizer.TestRuns.configure;
import static tud.ke.optimizer.TestRuns.query;
import static tud.ke.optimizer.TestRuns.results;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import tud.ke.optimizer.util.ConnectConfiguration;

/**
 * Local mode: the searches run the example experiment as threads through ExperimentMain.
 */
public class LocalRunTest {

	@BeforeClass
	public static void resetDatabase() throws Exception {
		TestRuns.resetDatabase();
	}

	private static AbstractMain run(String[] config) throws Exception {
		AbstractMain main = Algorithmchooser_main.createMain(config);
		main.start();
		return main;
	}

	@Test
	public void gridSearchStoresResultsOnceAndSkipsThemOnTheNextRun() throws Exception {
		// Four evaluations over x and a|b give the points 0 and 10 with each method, eight rows
		// with two experiments.
		String[] config = configure("grid", new String[] { "problem.name=Grid", "global.experiments=2" },
				new String[] { "optimizer.evaluations=4" });
		AbstractMain main = run(config);

		List<List<Object>> rows = results("Grid");
		assertEquals(8, rows.size());
		HashSet<String> points = new HashSet<String>();
		for (List<Object> row : rows)
			points.add(row.get(1) + " " + row.get(2));
		assertEquals(new HashSet<String>(List.of("0.0 a", "0.0 b", "10.0 a", "10.0 b")), points);
		// the four points and the configuration of default.cfg, each stored once
		assertEquals(5, query("SELECT `Parameters` FROM parameters WHERE `Name` = 'problem.name' AND `Value` = 'Grid'").size());
		assertTrue(TestRuns.runlog(main).contains("Setup: [problem.method=b, problem.x=10.0]"));
		assertEquals(1 + 4 * 2, new String(java.nio.file.Files.readAllBytes(new File(main.getOutputFolder(), "parameters.log").toPath())).split("\n").length);

		// the stored procedures read the same data
		assertEquals(5, query("CALL pivot()").stream().filter(r -> r.contains("Grid")).count());
		assertEquals(8, query("CALL readresults()").stream().filter(r -> r.contains("Grid")).count());
		Object id = rows.get(0).get(0);
		double average = (Double) query("SELECT AVG(score) FROM results WHERE `Parameters` = ?", id).get(0).get(0);
		List<Object> aggregated = query("CALL readaggregatedresult(?)", id).get(0);
		// readaggregatedresult returns the ID and the same average score that a direct AVG over
		// its rows gives. The IDs are compared as ints, so the numeric types of the two queries
		// don't matter.
		assertEquals(List.of(((Number) id).intValue(), average), List.of(((Number) aggregated.get(0)).intValue(), aggregated.get(1)));
		List<List<Object>> perParameterization = query("CALL readaggregatedresults()");
		assertEquals(4, perParameterization.stream().filter(r -> r.contains("Grid")).count());
		// a pivot row and the averages of score and cost: the VARCHAR measure "method" is left out
		assertEquals(query("CALL pivot()").get(0).size() + 2, perParameterization.get(0).size());
		// The creation times are kept, so the second run can be shown to leave the four procedures
		// untouched.
		List<List<Object>> procedures = query("SELECT ROUTINE_NAME, CREATED FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = 'optimizer'");
		assertEquals(4, procedures.size());

		AbstractMain again = run(config);
		assertEquals(8, results("Grid").size());
		String log = TestRuns.runlog(again);
		// Each of the four points is found with its two stored results and skipped, so the phrase
		// occurs four times and no row is added.
		assertEquals(4, log.split("Found old results: 2 - Skipping").length - 1);
		assertEquals(procedures, query("SELECT ROUTINE_NAME, CREATED FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = 'optimizer'"));
	}

	@Test
	public void offsetSkipsTheFirstGridPoints() throws Exception {
		// With offset 3, the first three of the four points in the grid's order are skipped,
		// leaving 10.0 with b.
		run(configure("offset", new String[] { "problem.name=Offset", "global.experiments=1" },
				new String[] { "optimizer.evaluations=4", "optimizer.offset=3" }));
		List<List<Object>> rows = results("Offset");
		assertEquals(1, rows.size());
		assertEquals(List.of("10.0", "b"), rows.get(0).subList(1, 3));
	}

	@Test(timeout = 120000)
	public void aBudgetBelowTheListCombinationsTakesEachOnce() throws Exception {
		// A budget of one is below the two values of problem.method, yet each of them runs once at
		// x = 0.0, a first and then b.
		run(configure("small", new String[] { "problem.name=Small", "global.experiments=1" },
				new String[] { "optimizer.evaluations=1" }));
		List<List<Object>> rows = results("Small");
		assertEquals(2, rows.size());
		assertEquals(List.of("0.0", "a"), rows.get(0).subList(1, 3));
		assertEquals(List.of("0.0", "b"), rows.get(1).subList(1, 3));
	}

	@Test
	public void randomSearchDrawsPointsInsideTheSpace() throws Exception {
		// Every drawn x must lie in [0, 10], and each method must be one of the list's values.
		run(configure("random", new String[] { "problem.name=Random", "global.experiments=1" },
				new String[] { "optimizer.algorithm=random", "optimizer.evaluations=3" }));
		List<List<Object>> rows = results("Random");
		assertEquals(3, rows.size());
		for (List<Object> row : rows) {
			double x = Double.parseDouble((String) row.get(1));
			assertTrue(x >= 0 && x <= 10);
			assertTrue(List.of("a", "b").contains(row.get(2)));
		}
	}

	@Test
	public void unknownAlgorithmListsTheAvailableOnes() throws Exception {
		try {
			Algorithmchooser_main.createMain(configure("unknown", new String[0], new String[] { "optimizer.algorithm=hillclimbing" }));
			fail();
		} catch (Exception e) {
			// The message names all five algorithms in this order.
			assertEquals("ERROR: hillclimbing is not an implemented algorithm. Available are: nsgaii, smsemoa, tpe, gridsearch, random", e.getMessage());
		}
	}

	@Test
	public void experimentMainRunsAloneInOrderOrOnAPool() throws Exception {
		String[] seeded = configure("alone", new String[] { "problem.name=Alone", "global.experiments=3", "global.seed=7" }, new String[0]);
		// Called directly with two files, ExperimentMain stores three rows and leaves results
		// visible to ResultBridge.
		ExperimentMain.main(new String[] { seeded[0], seeded[2] });
		assertEquals(3, results("Alone").size());
		assertTrue(ResultBridge.resultsAvailable());

		String[] pooled = configure("pooled", new String[] { "problem.name=Alone", "global.experiments=3", "global.procs=3" }, new String[0]);
		// global.procs is among the run settings that aren't stored, so only the seed tells these
		// two apart.
		ExperimentMain.main(new String[] { pooled[0], pooled[2] });
		// global.seed is part of the parameterization, so these are stored apart
		assertEquals(6, results("Alone").size());
		assertEquals(2, new HashSet<Object>(results("Alone").stream().map(r -> r.get(0)).toList()).size());
	}

	@Test
	public void problemIdTakesTheStoredProblemValues() throws Exception {
		ConnectConfiguration.getInstance().loadConfiguration("config/connect.cfg");
		String[] stored = configure("stored", new String[] { "problem.name=Stored", "problem.x=7.5", "problem.method=b" }, new String[0]);
		// Stores a first parameterization and keeps its ID.
		int id = new ConfigurationBridge(stored[0]).parameterID;

		// problem.x is left out and taken from the stored parameterization, while the values given
		// here for problem.method and problem.name win over the stored ones.
		String[] byId = configure("byid", new String[] { "problem.name=ById", "!problem.x", "problem.method=a", "problem.id=" + id }, new String[0]);
		ConfigurationBridge config = null;
		try (Connection c = TestRuns.database()) {
			// Three bridges are built after counting the connections open before them; the poll
			// waits up to 50 × 100 ms for closed ones to be counted out.
			int before = connected(c);
			for (int i = 0; i < 3; i++)
				config = new ConfigurationBridge(byId[0]);
			// the server counts a closed connection out a moment later
			for (int i = 0; i < 50 && connected(c) > before; i++)
				Thread.sleep(100);
			assertTrue(connected(c) <= before);
		}
		assertEquals("7.5", config.getProperty("problem.x"));
		assertEquals("a", config.getProperty("problem.method"));
		assertEquals("ById", config.getProperty("problem.name"));
		// problem.id itself doesn't reach the configuration.
		assertFalse(config.getProperties().containsKey("problem.id"));
	}

	private static int connected(Connection c) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("SHOW STATUS LIKE 'Threads_connected'");
		rs.next();
		// The second column of the status row is its value.
		return rs.getInt(2);
	}
}
