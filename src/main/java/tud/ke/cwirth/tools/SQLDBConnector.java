/*
 * Wraps one JDBC connection to read rows that match OR-combined groups of AND conditions, insert
 * or update rows, queue commands in a transaction, and lock tables. connect must succeed before
 * other calls; while con is null, reads print the skipped query and return null, and the existence
 * checks return true. Condition arrays hold {column, value} pairs: String values are matched with
 * LIKE through a bound parameter, and other values are matched within a numeric range of
 * ±errorDelta. The field st is shared: startBatch creates the statement that addToBatch, lock and
 * unlock (isBatch) and write (asBatch) keep using until commitBatch.
 */
package tud.ke.cwirth.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class SQLDBConnector {
	/**
	 * Server, credentials and port are joined into the JDBC URL in connect.
	 */
	String sqluser, sqlpassword, sqlserver, sqlport;
	/**
	 * Null means not connected; isConnected, the read methods and the existence checks test this.
	 */
	private Connection con = null;
	/**
	 * Tolerance for non-String read conditions: a value v matches when the column lies within [v -
	 * errorDelta, v + errorDelta].
	 */
	private float errorDelta = 0.000001f;
	/**
	 * The first call passes retry 0 and each failure adds 1, so a failing connect makes at most
	 * four attempts.
	 */
	private int retrylimit=3;
	/**
	 * Replaced by most methods, but kept open between startBatch and commitBatch so that queued
	 * commands build up on it.
	 */
	private Statement st;

	public SQLDBConnector(String sqlserver, String sqluser, String sqlpwd,
			String sqlport) {
		this.sqlserver = sqlserver;
		this.sqluser = sqluser;
		this.sqlpassword = sqlpwd;
		this.sqlport = sqlport;
	}

	public boolean isConnected(){
		if(con!=null) return true;
		return false;
	}
	public synchronized boolean connect(String db){
		return connect(db,0);
	}
	/**
	 * retry counts earlier failed attempts. After any exception it sleeps 0–999 ms, plus up to
	 * 9999 ms more if the message mentions too many connections, then recurses. An interrupt
	 * during the sleep is printed and the retry still runs.
	 */
	public synchronized boolean connect(String db, int retry) {
		try {
			String url = "jdbc:mysql://" + sqlserver + ":" + sqlport + "/" + db;
			con = DriverManager.getConnection(url, sqluser,
					sqlpassword);
			return true;
		} catch (Exception ex) {
			if(retry<this.retrylimit){
				try {
					int sleep=new Random().nextInt(1000);
					if(ex.getMessage().toLowerCase().contains("too many connect"))sleep+=new Random().nextInt(10000);
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				return connect(db, retry + 1);
			}
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads without a derived table. An SQLException is printed and gives null, which is the same
	 * result as when not connected.
	 */
	public List<Object> read(String table, String field,
			Object[][][] orconditions) {
		try {
			return read(table, field, orconditions, false);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns one entry per row, each a List of {fieldName, value} pairs in the order of field.
	 * The outer array of orconditions is OR-combined and each inner array is AND-combined.
	 */
	public List<Object> readMultiple(String table, List<String> field,
			Object[][][] orconditions, boolean derived) throws SQLException {
		st = null;
		ResultSet rs = null;
		List<String> params = new ArrayList<String>();

		String where = " WHERE ";
		int i = 0;
		int j = 0;
		if (orconditions != null) {
			for (Object[][] conditions : orconditions) {
				where += " ( ";
				i = 0;
				for (Object[] e : conditions) {
					// A String is matched with LIKE through a bound parameter, with % escaped so
					// it is matched literally. Any other value goes through Float.parseFloat on
					// its text, so it must be numeric.
					if (e[1] instanceof String) {
						where += e[0] + " LIKE ?";
						params.add(e[1].toString().replace("%", "\\%"));
					} else{
						// For example, {"x", 2} becomes x>=1.999999 AND x<=2.000001, with the
						// bounds rounded to float.
						float value=Float.parseFloat(e[1].toString());
						where += e[0] + ">=" + (value - this.errorDelta) +" AND "+
								e[0] + "<=" + (value + this.errorDelta)	;
					}
					i++;
					// The counters put AND and OR only between items, so {{a, b}, {c}} becomes ( a
					// AND b ) OR ( c ).
					if (i != conditions.length) {
						where += " AND ";
					}
				}
				where += " ) ";
				j++;
				if (j != orconditions.length) {
					where += " OR ";
				}
			}
		} else {
			where = "";
		}
		String check = "SELECT ";
		for(String f: field){
			check+="`" + f + "`, ";
		}
		// Removes the trailing ", " left by the loop.
		check = check.substring(0, check.length()-2);
		check += " FROM " + table + where;
		if( field.equals("*")){
			check = "SELECT " + field + " FROM " + table + where;
		}
		if(derived){
			// table is used as SQL text and aliased t1, so it can be a subquery; the WHERE clause
			// goes inside the parentheses.
			check = "SELECT `" + String.join("`, `", field) + "` FROM (" + table + where+") as t1";
		}
		if (con != null) {
			st = prepare(check, params);
			rs = ((PreparedStatement) st).executeQuery();

			List<Object> o = new LinkedList<Object>();
			// beforeFirst needs the scroll-insensitive result set that prepare requests.
			rs.beforeFirst();
			while (rs.next()) {
				List<Object[]> row = new ArrayList<Object[]>();
				for(String f: field){
					Object[] fieldValue={f,rs.getObject(f)};
					row.add(fieldValue);
				}				
				o.add(row);
			}
			st.close();
			return o;
		} else {
			System.err
					.println("-- SQL DB not connected -- Skipped command(s) follow:\n"
							+ check);
			return null;
		}
	}
	
	/**
	 * With a single column name, returns that column's value for each row. With "*", returns each
	 * row as a List of {columnLabel, value} pairs.
	 */
	public List<Object> read(String table, String field,
			Object[][][] orconditions, boolean derived) throws SQLException {
		st = null;
		ResultSet rs = null;
		List<String> params = new ArrayList<String>();

		String where = " WHERE ";
		int i = 0;
		int j = 0;
		if (orconditions != null) {
			for (Object[][] conditions : orconditions) {
				where += " ( ";
				i = 0;
				for (Object[] e : conditions) {
					if (e[1] instanceof String) {
						where += e[0] + " LIKE ?";
						params.add(e[1].toString().replace("%", "\\%"));
					} else{
						float value=Float.parseFloat(e[1].toString());
						where += e[0] + ">=" + (value - this.errorDelta) +" AND "+
								e[0] + "<=" + (value + this.errorDelta)	;
					}
					i++;
					if (i != conditions.length) {
						where += " AND ";
					}
				}
				where += " ) ";
				j++;
				if (j != orconditions.length) {
					where += " OR ";
				}
			}
		} else {
			where = "";
		}
		String check = "SELECT `" + field + "` FROM " + table + where;
		if( field.equals("*")){
			check = "SELECT " + field + " FROM " + table + where;
		}
		if(derived){
			check = "SELECT `" + field + "` FROM (" + table + where+") as t1";
		}
		if (con != null) {
			st = prepare(check, params);
			rs = ((PreparedStatement) st).executeQuery();

			List<Object> o = new LinkedList<Object>();
			rs.beforeFirst();
			while (rs.next()) {
				if(field.equals("*")){
					List<Object[]> row=new ArrayList<Object[]>();
					// JDBC column indexes start at 1.
					for(int c=1;c<=rs.getMetaData().getColumnCount();c++){
						Object[] fieldValue={rs.getMetaData().getColumnLabel(c),rs.getObject(c)};
						row.add(fieldValue);
					}
					o.add(row);
				}else{
					o.add(rs.getObject(field));	
				}
				
			}
			st.close();
			return o;
		} else {
			System.err
					.println("-- SQL DB not connected -- Skipped command(s) follow:\n"
							+ check);
			return null;
		}
	}
	
	/**
	 * Binds params as strings to the "?" placeholders in list order, starting at index 1, so
	 * callers must add them in the order the placeholders appear in sql.
	 */
	PreparedStatement prepare(String sql, List<String> params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		for (int k = 0; k < params.size(); k++) {
			ps.setString(k + 1, params.get(k));
		}
		return ps;
	}

	/**
	 * Runs the command on a new statement and closes it. Calling this between startBatch and
	 * commitBatch replaces the shared batch statement.
	 */
	public void execute(String command) throws SQLException{		
		this.st = con.createStatement();
		st.execute(command);
		st.close();
	}
	/**
	 * Bound through SHOW TABLES LIKE, so % or _ in tableName act as wildcards. An SQLException is
	 * printed and gives false.
	 */
	public boolean tableExists(String tableName) {
		st = null;
		ResultSet rs = null;
		
		if (con == null) {
			return true; // not connected: assume the table exists
		} else {
			try (PreparedStatement ps = con.prepareStatement("SHOW TABLES LIKE ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				ps.setString(1, tableName);
				st = ps;
				rs = ps.executeQuery();
				// last() moves to the final row; getRow() then returns its number, or 0 when the
				// result is empty.
				rs.last();
				if(rs.getRow()>0){
					return true;
				}
				return false;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Returns true when a stored procedure with exactly this name exists in the given database. An
	 * SQLException is printed and gives false.
	 */
	public boolean procedureExists(String procedure, String database) {
		st = null;
		ResultSet rs = null;
		
		if (con == null) {
			return true; // not connected: assume the procedure exists
		} else {
			try (PreparedStatement ps = con.prepareStatement("show procedure status WHERE db = ? AND Name = ?", ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				ps.setString(1, database);
				ps.setString(2, procedure);
				st = ps;
				rs = ps.executeQuery();
				rs.last();
				if(rs.getRow()>0){
					return true;
				}
				return false;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/*
	 * can write multiple columns at one database entry
	 */
	public void write(String table, Object[][] values, Object[][] conditions) throws SQLException {
		this.write(table, values, conditions, false);
	}
	
	/**
	 * Must come before addToBatch, the batch forms of lock and unlock, and write with asBatch. It
	 * switches off auto-commit so that the work stays open until commitBatch.
	 */
	public void startBatch(){
		try {
			st = con.createStatement();
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void addToBatch(String command){
		try {
			st.addBatch(command);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the queued commands and commits. On failure it rolls back, and both paths switch
	 * auto-commit back on.
	 */
	public void commitBatch(){
		try {
			st.executeBatch(); 
			con.commit();
			con.setAutoCommit(true);
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				con.rollback();
				con.setAutoCommit(true);
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Outside batch mode, updates the first matching row if one exists and otherwise inserts. In
	 * batch mode it always inserts. Integer column keys in values and conditions are 0-based and
	 * are replaced in the caller's arrays by column labels. Non-String conditions are compared
	 * with = rather than the tolerance range used by read.
	 */
	public void write(String table, Object[][] values, Object[][] conditions,
			boolean asBatch) throws SQLException {
		if(!asBatch)st = null;
		ResultSet rs = null;
		boolean found = false;
		
		String query = "";
		int i = 0;
		try {
			if (st == null) {
				st = con.createStatement();
			}
			
			String where = " WHERE ";
			List<String> params = new ArrayList<String>();
			// String values are handed over as parameters, in the order of their "?"
			List<String> valueParams = new ArrayList<String>();

			if (conditions == null || conditions.length == 0)
				where = "";

			//retrieve column names
			rs=st.executeQuery("SELECT * FROM " + table+" LIMIT 1,1");
			ResultSetMetaData md = rs.getMetaData();
			
			// For example, condition {0, 5} becomes {firstColumnLabel, 5}.
			if(conditions!=null)
				for(Object[] condition: conditions)
					if(condition[0] instanceof Integer)
						condition[0]	=	 md.getColumnLabel(((Integer)condition[0])+1);
			
			for (Object[] value: values)
				if(value[0] instanceof Integer)
					value[0]	=	 md.getColumnLabel(((Integer)value[0])+1);
				
			if (conditions != null)
					for (Object[] e : conditions) {
						if (e[1] instanceof String) {
							where += "`" + e[0] + "` LIKE ?";
							params.add(e[1].toString().replace("%", "\\%"));
						} else
							where += "`" + e[0] +  "`=" + e[1];
						i++;
						if (i != conditions.length) {
							where += " AND ";
						}
					}

			if (!asBatch) {
				String check = "SELECT * FROM " + table + where+" LIMIT 1";
				PreparedStatement ps = prepare(check, params);
				rs = ps.executeQuery();
				found = rs.next();
				ps.close();
			}

			if (!asBatch && conditions != null && found) {
				// update
				query = "UPDATE " + table + " SET ";
				i = 0;
				for (Object[] value : values) {
					// A String is bound as a parameter unless it starts with "(" or ends with ")".
					// Such values and non-Strings are inlined as SQL text, so "(NOW())" is
					// evaluated by the server.
					if((value[1] instanceof String) && !value[1].toString().startsWith("(") && !value[1].toString().endsWith(")")) {
						query += "`"+value[0] + "`=?";
						valueParams.add(value[1].toString());
					} else
						query += "`" + value[0] + "`=" + value[1];
					i++;
					if (i != values.length) {
						query += ", ";
					}
				}
				query += " " + where;
				// The SET placeholders come before the WHERE placeholders, so their parameters
				// must come first.
				valueParams.addAll(params);
				PreparedStatement ps = prepare(query, valueParams);
				ps.executeUpdate();
				ps.close();
				return;

			} else {
				// insert new line

				query = "INSERT INTO " + table + "(";
				i = 0;
				for (Object[] value : values) {
					query += "`"+value[0]+"`";
					i++;
					if (i != values.length) {
						query += ", ";
					}
				}
				query += ") VALUES";

				// Each values[k] is {column, v1, v2, ...} and each index j makes one row tuple.
				// For example, {{"a",1,2},{"b","x","y"}} gives INSERT INTO t(`a`, `b`) VALUES(1,
				// ?),(2, ?) with parameters x and y.
				for (int j = 1; j < values[0].length; j++) {
					query += "(";
					i = 0;
					for (Object[] value : values) {
						if((value[j] instanceof String) && !(value[j].toString().startsWith("(")) && !value[j].toString().endsWith(")")) {
							query += "?";
							valueParams.add(value[j].toString());
						} else
							query += value[j];
						i++;
						if (i != values.length) {
							query += ", ";
						}
					}
					query += ")";
					if (j + 1 < values[0].length)
						query += ",";
				}
				// A batch's insert runs at once as well, inside the transaction that startBatch
				// opened and commitBatch commits.
				PreparedStatement ps = prepare(query, valueParams);
				ps.executeUpdate();
				ps.close();
				
				return;
			}
		} catch (SQLException e) {
			// query holds the last statement built, or is empty if the failure happened before it
			// was built. The exception is rethrown.
			System.err
					.println("-- SQL error -- Failed command follows:\n"
							+ query);
			throw e;
		} finally {
			// In batch mode st stays open for the batch calls that follow.
			if (!asBatch && st != null)
				st.close();
		}
	}

	/**
	 * Without isBatch, takes the write lock at once on a new statement. With isBatch, queues it on
	 * the statement from startBatch.
	 */
	public void lock(String table, boolean isBatch) {
		try {
			if(!isBatch){
				st = con.createStatement();
				st.execute("LOCK TABLES " + table + " WRITE");
			}else{
				st.addBatch("LOCK TABLES " + table + " WRITE");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases every table lock held by this connection, either at once or queued like lock.
	 */
	public void unlock(boolean isBatch) {
		try {
			if(!isBatch){
				st = con.createStatement();
				st.execute("UNLOCK TABLES");
			}else{
				st.addBatch("UNLOCK TABLES");
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void exit() {
		if (con != null)
			try {
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}

}
