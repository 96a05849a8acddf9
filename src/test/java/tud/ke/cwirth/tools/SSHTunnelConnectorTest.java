/*
 * Runs ExperimentMain with global.ssh settings appended to the connection file. It checks that
 * both experiments stored their results and that the connector's port differs from 3306, the port
 * a direct connection is given.
 */
package tud.ke.cwirth.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.FileWriter;

import org.junit.Test;

import tud.ke.optimizer.ExperimentMain;
import tud.ke.optimizer.TestRuns;
import tud.ke.optimizer.util.ConnectConfiguration;

public class SSHTunnelConnectorTest {

	@Test
	public void aRunWithAnSSHHostReachesTheDatabaseThroughTheTunnel() throws Exception {
		TestRuns.resetDatabase();
		String[] config = TestRuns.configure("tunnel", new String[] { "problem.name=Tunnel", "global.experiments=2" }, new String[0]);
		// Opened in append mode, so the entries configure wrote stay.
		try (FileWriter connect = new FileWriter(config[2], true)) {
			connect.write("global.ssh.host=localhost\nglobal.ssh.user=optimizer\nglobal.ssh.pwd=optimizer\n");
		}
		ExperimentMain.main(new String[] { config[0], config[2] });
		assertEquals(2, TestRuns.results("Tunnel").size());

		SQLDBConnector connector = ConnectConfiguration.getInstance().createSQLDBConnector();
		assertNotEquals("3306", connector.sqlport);
		ConnectConfiguration.getInstance().disconnect();
	}
}
