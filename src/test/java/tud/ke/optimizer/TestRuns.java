package tud.ke.optimizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Helpers of the tests: configuration folders made from config/*.cfg, and SQL on the database
 * that config/connect.cfg names.
 */
public class TestRuns {

	/**
	 * Writes target/test-config/name/ with default.cfg and opt.cfg changed by "key=value"
	 * settings ("!key" drops a key) and connect.cfg as it is; returns the three files' paths and "noLog", which keeps the runs off the console.
	 */
	public static String[] configure(String name, String[] defaults, String[] opts) throws IOException {
		File dir = new File("target/test-config/" + name);
		FileUtils.deleteDirectory(dir);
		dir.mkdirs();
		write("config/default.cfg", new File(dir, "default.cfg"), defaults);
		write("config/opt.cfg", new File(dir, "opt.cfg"), opts);
		FileUtils.copyFile(new File("config/connect.cfg"), new File(dir, "connect.cfg"));
		return new String[] { dir + "/default.cfg", dir + "/opt.cfg", dir + "/connect.cfg", "noLog" };
	}

	private static void write(String from, File to, String[] settings) throws IOException {
		Properties base = new Properties();
		try (FileInputStream in = new FileInputStream(from)) {
			base.load(in);
		}
		TreeMap<String, String> values = new TreeMap<String, String>();
		for (String key : base.stringPropertyNames())
			values.put(key, base.getProperty(key));
		for (String setting : settings) {
			if (setting.startsWith("!"))
				values.remove(setting.substring(1));
			else
				values.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
		}
		try (PrintWriter out = new PrintWriter(to)) {
			values.forEach((k, v) -> out.println(k + "=" + v));
		}
	}

	/**
	 * Drops the parameter and result tables, so that no run finds results of an earlier one.
	 */
	public static void resetDatabase() throws SQLException {
		try (Connection c = database()) {
			c.createStatement().execute("DROP TABLE IF EXISTS parameters, results");
		}
	}

	public static Connection database() throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost:3306/optimizer", "optimizer", "optimizer");
	}

	/**
	 * The rows of a query, each as a list of its column values.
	 */
	public static List<List<Object>> query(String sql, Object... params) throws SQLException {
		try (Connection c = database(); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			List<List<Object>> rows = new ArrayList<List<Object>>();
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				List<Object> row = new ArrayList<Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
			return rows;
		}
	}

	/**
	 * The result rows of the parameterizations of a problem, with their problem.* values.
	 */
	public static List<List<Object>> results(String problem) throws SQLException {
		return query("SELECT r.`Parameters`, x.`Value`, m.`Value`, r.`score` FROM results r "
				+ "JOIN parameters n ON n.`Parameters` = r.`Parameters` AND n.`Name` = 'problem.name' AND n.`Value` = ? "
				+ "JOIN parameters x ON x.`Parameters` = r.`Parameters` AND x.`Name` = 'problem.x' "
				+ "JOIN parameters m ON m.`Parameters` = r.`Parameters` AND m.`Name` = 'problem.method' ORDER BY r.`ID`", problem);
	}

	public static String runlog(AbstractMain main) throws IOException {
		return new String(Files.readAllBytes(new File(main.getOutputFolder(), "runlog.log").toPath()));
	}

	public static void compileExampleProject() throws IOException {
		FileUtils.copyDirectory(new File("target/test-classes/helloworld"), new File("OptimizerHelloWorldExample/bin/helloworld"));
	}
}
