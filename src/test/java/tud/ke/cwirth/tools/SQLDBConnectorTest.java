package tud.ke.cwirth.tools;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import tud.ke.optimizer.TestRuns;

public class SQLDBConnectorTest {

	@Test
	public void writeWithConditionsUpdatesTheMatchingRowOrInsertsANewOne() throws Exception {
		SQLDBConnector connector = new SQLDBConnector("localhost", "optimizer", "optimizer", "3306");
		connector.connect("optimizer");
		connector.execute("DROP TABLE IF EXISTS writetest");
		connector.execute("CREATE TABLE writetest (`ID` int NOT NULL AUTO_INCREMENT, `name` varchar(20), `score` double, PRIMARY KEY (`ID`))");
		connector.write("writetest", new Object[][] { { "name", "a", "b" }, { "score", 1.0, 2.0 } }, null);

		connector.write("writetest", new Object[][] { { "score", 5.0 } }, new Object[][] { { "name", "b" } });
		connector.write("writetest", new Object[][] { { "name", "c" }, { "score", 3.0 } }, new Object[][] { { "name", "c" } });
		connector.exit();

		assertEquals(List.of(List.of("a", 1.0), List.of("b", 5.0), List.of("c", 3.0)),
				TestRuns.query("SELECT `name`, `score` FROM writetest ORDER BY `ID`"));
	}
}
