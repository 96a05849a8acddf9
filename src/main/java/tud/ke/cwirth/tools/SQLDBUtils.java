package tud.ke.cwirth.tools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import tud.ke.optimizer.util.ConnectConfiguration;

/**
 * The parameter table holds one row per parameter of a parameterization: its ID in the column
 * Parameters, the parameter's Name and its Value. The result table holds one row per experiment
 * run, with the parameterization's ID in its column Parameters.
 */
public class SQLDBUtils {

	/**
	 * Keys that say how a parameterization is run, not what it is: they are not stored, so that
	 * more experiments or other thread counts reuse the results found so far.
	 */
	private static final List<String> RUN_SETTINGS = Arrays.asList("global.experiments", "global.procs",
			"global.threads", "global.mode", "reserved.internal.parametrization.id");

	/**
	 * Connects the connector to the database first if it is not connected yet.
	 */
	public static boolean tableExists(String table, String database, SQLDBConnector connector) {
		if (!connector.isConnected())
			connector.connect(database);
		return connector.tableExists(table);
	}

	public static void createParameterTable(String table, SQLDBConnector connector) {
		try {
			connector.execute("CREATE TABLE IF NOT EXISTS `" + table + "` (`ID` int(10) NOT NULL AUTO_INCREMENT, "
					+ "`Parameters` int(10) NOT NULL, `Name` varchar(255) NOT NULL, `Value` text, "
					+ "PRIMARY KEY (`ID`), KEY (`Parameters`)) ENGINE=InnoDB");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the ID of the parameterization whose stored names and values are exactly those of
	 * props, less the run settings; a configuration seen for the first time is stored under the
	 * next free ID. The table stays locked in between, so that two runs never store one
	 * configuration twice. Returns -1 when the database can't be reached.
	 */
	public static int getParameterID(String table, String database, Properties props, SQLDBConnector connector) {
		if (!connector.isConnected() && !connector.connect(database))
			return -1;
		TreeMap<String, String> config = new TreeMap<String, String>();
		for (String key : props.stringPropertyNames())
			if (!RUN_SETTINGS.contains(key))
				config.put(key, props.getProperty(key));

		String matches = "0";
		List<String> params = new ArrayList<String>();
		params.add(Integer.toString(config.size()));
		for (Map.Entry<String, String> e : config.entrySet()) {
			matches += " OR (BINARY `Name` = ? AND BINARY `Value` = ?)";
			params.add(e.getKey());
			params.add(e.getValue());
		}
		params.add(Integer.toString(config.size()));

		connector.lock("`" + table + "`", false);
		try {
			ResultSet rs = connector.prepare("SELECT `Parameters` FROM `" + table + "` GROUP BY `Parameters` "
					+ "HAVING COUNT(*) = ? AND SUM(" + matches + ") = ?", params).executeQuery();
			if (rs.next())
				return rs.getInt(1);

			rs = connector.prepare("SELECT COALESCE(MAX(`Parameters`), 0) + 1 FROM `" + table + "`",
					new ArrayList<String>()).executeQuery();
			rs.next();
			int id = rs.getInt(1);
			for (Map.Entry<String, String> e : config.entrySet())
				connector.prepare("INSERT INTO `" + table + "` (`Parameters`, `Name`, `Value`) VALUES (?, ?, ?)",
						Arrays.asList(Integer.toString(id), e.getKey(), e.getValue())).executeUpdate();
			return id;
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		} finally {
			connector.unlock(false);
		}
	}

	/**
	 * One list per stored parameter, holding the pairs {"Name", name} and {"Value", value}.
	 */
	public static List<Object> getParameterConfiguration(SQLDBConnector connector, String table, int id) {
		try {
			return connector.readMultiple(table, Arrays.asList("Name", "Value"),
					new Object[][][] { { { "Parameters", id } } }, false);
		} catch (SQLException e) {
			e.printStackTrace();
			return new ArrayList<Object>();
		}
	}

	/**
	 * Evaluates the SQL expression function, such as AVG(score), over the result rows of one
	 * parameterization. Gives NaN when it has no value.
	 */
	public static double getSingleObjectiveValue(String database, String resultTable, String paramTable,
			int parameterId, String function, SQLDBConnector connector) {
		try {
			ResultSet rs = connector.prepare("SELECT " + function + " FROM `" + resultTable + "` WHERE `Parameters` = ?",
					Arrays.asList(Integer.toString(parameterId))).executeQuery();
			if (rs.next()) {
				double value = rs.getDouble(1);
				if (!rs.wasNull())
					return value;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return Double.NaN;
	}

	/**
	 * True when the result table holds a row of the parameterization.
	 */
	public static boolean resultsAvailable(SQLDBConnector connector, String resultTable, int parameterId) {
		if (!connector.tableExists(resultTable))
			return false;
		try {
			return connector.prepare("SELECT `ID` FROM `" + resultTable + "` WHERE `Parameters` = ? LIMIT 1",
					Arrays.asList(Integer.toString(parameterId))).executeQuery().next();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Creates the procedure from procedures/name.sql unless the database has it already. The
	 * definitions name the parameter and result tables of the current connection configuration.
	 */
	public static void createProcedureIfNotAvailable(SQLDBConnector connector, String username, String database,
			String procedure) {
		if (connector.procedureExists(procedure, database))
			return;
		try (InputStream in = SQLDBUtils.class.getResourceAsStream("/procedures/" + procedure + ".sql")) {
			ConnectConfiguration conf = ConnectConfiguration.getInstance();
			String definition = new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("PARAMETER_TABLE", conf.getProperty(ConnectConfiguration.Parameter.parameterTable).split("\\.")[1])
					.replace("RESULT_TABLE", conf.getProperty(ConnectConfiguration.Parameter.resultTable).split("\\.")[1]);
			connector.execute(definition);
		} catch (IOException | SQLException e) {
			e.printStackTrace();
		}
	}
}
