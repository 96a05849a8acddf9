package tud.ke.optimizer.eval;

import java.sql.SQLException;
import java.util.List;

import tud.ke.cwirth.tools.SQLDBConnector;
import tud.ke.cwirth.tools.SQLDBUtils;
import tud.ke.optimizer.AbstractMain;
import tud.ke.optimizer.ConfigurationBridge;
import tud.ke.optimizer.util.ConnectConfiguration;

/**
 * Evaluates an SQL expression against the result table for the current parameter ID. Table names
 * come from properties of the form "database.table".
 */
public class AObjectiveFunction {
	// ////////////////////////// Variables ////////////////////////// //

	private SQLDBConnector connector;
	private String[] tableName;
	private String[] paramName;
	private String baseFunction;
	private String value;

	// ////////////////////////// Methods ////////////////////////// //

	public AObjectiveFunction(String sqlquery) {
		// Index 0 of each split name is the database to connect to and index 1 is the table. A
		// name without a dot leaves no index 1.
		tableName = ConnectConfiguration.getInstance()
				.getProperty(ConnectConfiguration.Parameter.resultTable)
				.split("\\.");
		paramName = ConnectConfiguration.getInstance()
				.getProperty(ConnectConfiguration.Parameter.parameterTable)
				.split("\\.");
		baseFunction = sqlquery;
		value = sqlquery;
	}

	public Object getValue() {
		return getResult(value);
	}

	/**
	 * Reads a function from the database via the sqlquery and returns the
	 * result as Object that has to be casted
	 *
	 * @param field
	 *            is the column in which the value is located
	 */
	protected Object getResultOLD(String field) {
		this.connector = ConnectConfiguration.getInstance()
				.createSQLDBConnector();
		this.connector.connect(ConnectConfiguration.getInstance()
				.getProperty(ConnectConfiguration.Parameter.parameterTable)
				.split("\\.")[0]);
		String[] experiment = AbstractMain.myConfig.getProperty(
				ConfigurationBridge.Parameter.ExperimentClass).split("\\.");
		int id = AbstractMain.myConfig.parameterID;
		// The experiment is matched by the last dot-separated segment of the configured class
		// name.
		Object[][] conditions = { { "Experiment",
				experiment[experiment.length - 1] }, { "Parameters", id } };

		Object o = readOLD(field, conditions);

		this.connector.exit();
		return o;
	}

	/**
	 * Opens a fresh connection on every call and closes it afterwards. The connector field is
	 * overwritten each time, so concurrent calls on one instance share it.
	 */
	protected double getResult(String field) {

		this.connector = ConnectConfiguration.getInstance()
				.createSQLDBConnector();
		this.connector.connect(this.tableName[0]);
		int parameterId = AbstractMain.myConfig.parameterID;

		double result = SQLDBUtils.getSingleObjectiveValue(this.tableName[0],
				this.tableName[1], this.paramName[1], parameterId, this.value,
				this.connector);


		this.connector.exit();
		return result;
	}

	private Object readOLD(String field, Object[][] conditions) {
		return readOLD(field, conditions, false);
	}

	private Object readOLD(String field, Object[][] conditions,
			boolean supressException) {
		try {
			// Only the first returned row is used. The query text is the stored SQL expression
			// followed by the table name.
			List<Object> rows = this.connector.read(
					this.baseFunction + " " + this.tableName[1], field,
					new Object[][][] { conditions }, true);
			// No matching row yields null as well.
			return rows.isEmpty() ? null : rows.get(0);
		} catch (SQLException e) {
			// A failed query yields null. The stack trace is printed only when not suppressed.
			if (!supressException)
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads a function from the database via the sqlquery (without the
	 * experiment condition) and returns the result as Object that has to be
	 * casted
	 *
	 * @param field
	 *            is the column in which the value is located
	 */
	public Object getResultSupressedOLD(String field) {

		this.connector = ConnectConfiguration.getInstance()
				.createSQLDBConnector();
		this.connector.connect(ConnectConfiguration.getInstance()
				.getProperty(ConnectConfiguration.Parameter.parameterTable)
				.split("\\.")[0]);
		int id = AbstractMain.myConfig.parameterID;
		// Filters on the parameter set alone, so rows of every experiment match.
		Object[][] conditions = { { "Parameters", id } };

		Object o = readOLD(field, conditions, true);

		this.connector.exit();
		return o;
	}

}
