/*
 * Writes one set of results to the SQL table named in the connect configuration as
 * "database.table", and creates that table from the measures first if it does not exist.
 * resultsAvailable asks whether results are already stored for the current parameter ID. Both
 * methods take the connect configuration from ExperimentMain, fall back to the singleton when it
 * is null, and install the chosen one as the singleton.
 */
package tud.ke.optimizer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import tud.ke.cwirth.tools.SQLDBConnector;
import tud.ke.cwirth.tools.SQLDBUtils;
import tud.ke.optimizer.util.ConnectConfiguration;

public class ResultBridge {

	/**
	 * default version without conditions
	 * 
	 * @param values
	 */
	public static void write(Object[][] values) {
		write(values, null);
	}

	/**
	 * writes the values, restricted by the given conditions
	 * 
	 * @param values
	 * @param conditions
	 */
	protected static void write(Object[][] values, Object[][] conditions) {
		// add parameters_ID to values
		List<Object[]> vals = new ArrayList<Object[]>(Arrays.asList(values));
		// Each row of values is a measure name followed by its values. The first row's length sets
		// the width of the appended "Parameters" row, and an empty values array throws here. For
		// example, {{"acc", 0.9}} becomes {{"acc", 0.9}, {"Parameters", id}}.
		int entries =  vals.get(0).length; 
		Object[] parameters = new Object[entries];
		parameters[0] = "Parameters";
		for (int i = 1; i < entries; i++) {
			parameters[i] = ExperimentMain.getMyConfig().parameterID;
		}
		vals.add(parameters);
		values = vals.toArray(new Object[0][]);

		ConnectConfiguration conn = ExperimentMain.getMyConnect();
		if(conn == null)
			conn = ConnectConfiguration.getInstance();
		ConnectConfiguration.setInstance(conn);

		//check if table exists
		String[] tableName = conn.getProperty(ConnectConfiguration.Parameter.resultTable).split("\\.");
		SQLDBConnector writer = conn.createSQLDBConnector();
		// The result table name is split on the dot. A name without a dot makes tableName[1] throw
		// at the next line.
		boolean succ = writer.connect(tableName[0]);
		if (!writer.tableExists(tableName[1])) {
			//create table
			String command = "CREATE TABLE `" + tableName[1] + "` (`ID` int(10) NOT NULL AUTO_INCREMENT,";
			for (Object[] value : values) {
				// A name may contain only letters, digits, underscores and whitespace. Any other
				// character aborts the whole write before anything is created or written.
				if (!Pattern.matches("[a-zA-Z_0-9_\\s]*", value[0].toString())) {
					System.out.println("[ERROR] Measure " + value[0] + " does contain special characters.");
					writer.exit();
					return;
				}
				command += "`" + value[0] + "`";
				// The column type comes only from the row's first value: Integer gives int, a
				// non-null value that is not Double or Float gives varchar, and null, Double or
				// Float give double. The appended Parameters row holds the int ID boxed as
				// Integer, so it becomes an int column.
				if (value[1] instanceof Integer)
					command += " int(10) ";
				else if (value[1] != null && !(value[1] instanceof Double) && !(value[1] instanceof Float)) {
					command += " varchar(10000) ";
					System.out.println("[WARNING] " + "Measure " + value[0] + " is not a numeric value. "
							+ "A VARCHAR column will be created. This column will be omitted when using "
							+ "the readAggregatedResults helper function.");
				}else
					command += " double(17,10) ";
				command += "DEFAULT NULL,";
			}
			command += "PRIMARY KEY (`ID`)) ENGINE=InnoDB AUTO_INCREMENT=0 DEFAULT CHARSET=latin1";
			try {
				// When the connection failed, the CREATE statement is only printed, and the write
				// below is still attempted.
				if (succ)
					writer.execute(command);
				else
					System.err.println("-- SQL DB not connected -- Skipped command(s) follow:\n" + command);
			} catch (SQLException e) {
				e.printStackTrace();
				// a table made meanwhile by another run is written to, else nothing is
				if (!writer.tableExists(tableName[1])) {
					writer.exit();
					return;
				}
			}
		}
		try {
			// conditions is null when called through the one-argument write.
			writer.write(tableName[1], values, conditions);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		writer.exit();
	}

	/**
	 * checks if the results for the current set of experiment parameters are
	 * already available
	 * 
	 * @return boolean
	 */
	public static boolean resultsAvailable() {
		// get ParameterID
		ConnectConfiguration conn = ExperimentMain.getMyConnect();
		if(conn == null)
			conn = ConnectConfiguration.getInstance();
		ConnectConfiguration.setInstance(conn);

		SQLDBConnector connector = conn.createSQLDBConnector();
		String[] table = conn.getProperty(ConnectConfiguration.Parameter.parameterTable).split("\\.");
		connector.connect(table[0]);

		// The paramID property is cleared before determineID runs, and the resulting parameterID
		// is then stored back as a string.
		ExperimentMain.getMyConfig().setProperty(ConfigurationBridge.Parameter.paramID, null);
		ExperimentMain.getMyConfig().determineID();
		int id = ExperimentMain.getMyConfig().parameterID;
		ExperimentMain.getMyConfig().setProperty(ConfigurationBridge.Parameter.paramID, Integer.toString(id));

		// Only the table part of resultTable is used here; the database part of parameterTable
		// chose the connection.
		String rTable = conn.getProperty(ConnectConfiguration.Parameter.resultTable).split("\\.")[1];

		return SQLDBUtils.resultsAvailable(connector, rTable, id);
	}
}
