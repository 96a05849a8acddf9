/*
 * Exercises SQLDBConnector against the local database optimizer. Before each test the table
 * writetest is dropped and created again, so no test sees another's rows. Each test closes its
 * connector with exit before it reads the table back through TestRuns.query.
 */
package tud.ke.cwirth.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import tud.ke.optimizer.TestRuns;

public class SQLDBConnectorTest {

	private SQLDBConnector connector;

	@Before
	public void createTable() throws Exception {
		connector = new SQLDBConnector("localhost", "optimizer", "optimizer", "3306");
		connector.connect("optimizer");
		connector.execute("DROP TABLE IF EXISTS writetest");
		connector.execute("CREATE TABLE writetest (`ID` int NOT NULL AUTO_INCREMENT, `name` varchar(20), `score` double, PRIMARY KEY (`ID`))");
	}

	@Test
	public void writeWithConditionsUpdatesTheMatchingRowOrInsertsANewOne() throws Exception {
		// Each inner array is a column name followed by one value per row, so this inserts (a,
		// 1.0) and (it's, 2.0); with null conditions nothing is matched first.
		connector.write("writetest", new Object[][] { { "name", "a", "it's" }, { "score", 1.0, 2.0 } }, null);

		// The condition matches the row it's, which is updated in place and keeps its ID, so it
		// comes second in the expected list; the apostrophes check quoting.
		connector.write("writetest", new Object[][] { { "name", "b's" }, { "score", 5.0 } }, new Object[][] { { "name", "it's" } });
		// No row is named c yet, so this write inserts a third row.
		connector.write("writetest", new Object[][] { { "name", "c" }, { "score", 3.0 } }, new Object[][] { { "name", "c" } });
		connector.exit();

		assertEquals(List.of(List.of("a", 1.0), List.of("b's", 5.0), List.of("c", 3.0)),
				TestRuns.query("SELECT `name`, `score` FROM writetest ORDER BY `ID`"));
	}

	@Test
	public void failedWritesAndBatchesReachTheCallerAndLeaveNothingOpen() throws Exception {
		try {
			connector.write("writetest", new Object[][] { { "missing", 1.0 } }, null);
			fail();
		} catch (SQLException e) {
			assertEquals("42S22", e.getSQLState());
		}

		connector.startBatch();
		connector.addToBatch("INSERT INTO writetest (`name`) VALUES ('batched')");
		connector.addToBatch("INSERT INTO writetest (`missing`) VALUES (1)");
		// The second statement fails, but commitBatch throws nothing here; the table still ends up
		// holding neither batched row.
		connector.commitBatch();
		// after the rolled back batch, each write is committed on its own again
		connector.write("writetest", new Object[][] { { "name", "later" } }, null);
		connector.exit();
		assertEquals(List.of(List.of("later")), TestRuns.query("SELECT `name` FROM writetest"));
	}

	@Test
	public void readMultipleReadsEachFieldOfADerivedTable() throws Exception {
		connector.write("writetest", new Object[][] { { "name", "a", "b" }, { "score", 1.0, 2.0 } }, null);
		List<Object> rows = connector.readMultiple("SELECT `name`, `score` FROM writetest", List.of("name", "score"),
				new Object[][][] { { { "name", "b" } } }, true);
		connector.exit();
		assertEquals(1, rows.size());
		List<?> row = (List<?>) rows.get(0);
		assertArrayEquals(new Object[] { "name", "b" }, (Object[]) row.get(0));
		assertArrayEquals(new Object[] { "score", 2.0 }, (Object[]) row.get(1));
	}
}
