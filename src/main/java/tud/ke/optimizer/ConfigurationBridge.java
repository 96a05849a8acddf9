/*
 * Holds one experiment configuration as properties and maps enum keys to property names through
 * two static tables: a fixed one filled by initParameters and an open one filled by
 * addExperimentParameter. Loading reads a file or takes a Properties set and seeds the random
 * generator from global.seed. When problem.id is set, it fills missing problem.* values from a
 * database row and then takes parameterID from the config or from the parameter table. Both tables
 * are static, so every instance shares them, and lookups try the fixed table first.
 */
package tud.ke.optimizer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import tud.ke.cwirth.tools.SQLDBConnector;
import tud.ke.cwirth.tools.SQLDBUtils;
import tud.ke.optimizer.util.ConnectConfiguration;
import tud.ke.optimizer.util.TypedProperties;

public class ConfigurationBridge
{
	/**
	 * Enum keys for the shared settings; each is tied to its property name in initParameters, not
	 * by its own name.
	 */
	public enum Parameter
	{
		Problem,
        Experiments,
        Seed,
        ExperimentClass,
        Mode,
        ProcCount,
        paramID,
        threading,

        problemID,
	};

	// global/main/shared parameters go here - parameters that are individual for certain modules are added via addExperimentParameter()
	private static HashMap<Parameter, String> param2string = new HashMap<Parameter, String>();	

	/**
	 * Static and never cleared, so a registration holds for every instance and every later lookup.
	 * It is consulted only when the fixed table has no entry for the key.
	 */
	private static HashMap<Enum, String> experimentParam2string = new HashMap<Enum, String>();
	public static void addExperimentParameter(Enum e, String s) {
		experimentParam2string.put(e, s);
	}
	
	/**
	 * Runs at the start of every load and puts the same fixed pairs into the shared static map
	 * again, so repeating it changes nothing.
	 */
	protected void initParameters() {		
		param2string.put(Parameter.Mode, "global.mode");
		param2string.put(Parameter.Experiments, "global.experiments");
		param2string.put(Parameter.Seed, "global.seed");

		param2string.put(Parameter.Problem, "problem.name");
		param2string.put(Parameter.ExperimentClass, "problem.experiment.class");
				
		param2string.put(Parameter.ProcCount, "global.procs"); // performance (with multiple runs at once)
		param2string.put(Parameter.threading, "global.threads"); // performance (with single run)
		
		param2string.put(Parameter.paramID, "reserved.internal.parametrization.id");
		param2string.put(Parameter.problemID, "problem.id");

	}

	protected TypedProperties props = new TypedProperties();

	protected Random rndGen;
	
	/**
	 * Database id of this parametrization. It comes from reserved.internal.parametrization.id when
	 * that is set, otherwise from determineID. It stays 0 in visual mode or when testOnly skipped
	 * id resolution.
	 */
	public int parameterID;
	
	public Random getRandom() {
		return rndGen;
	}
	
	public ConfigurationBridge(Properties propsnew) {
		loadConfiguration(propsnew);
	}
	
	public ConfigurationBridge(String fileName) {
		loadConfiguration(fileName);
	}
	
	public ConfigurationBridge(String fileName, boolean testOnly) {
		loadConfiguration(fileName, testOnly);
	}

	/**
	 * Order matters: the merge from the parameter table runs before the id lookup, so determineID
	 * sees the merged problem.* values. An unset or empty seed gives an unseeded generator.
	 */
	private synchronized void loadConfiguration(Properties propsnew) {
		this.initParameters();		
		props = new TypedProperties(propsnew);
		if(getPropertySuppressedWarning(Parameter.Seed)== null || getProperty(Parameter.Seed).equals(""))
		{
			rndGen = new Random();
		}
		else
		{
			// A non-numeric seed makes Long.parseLong throw NumberFormatException out of the
			// constructor.
			rndGen = new Random(Long.parseLong(getPropertySuppressedWarning(Parameter.Seed)));
		}
		if(getPropertySuppressedWarning(Parameter.problemID) !=null && !getProperty(Parameter.problemID).equals(""))
		{	
			this.mergeValuesFromParamTableWithProps(getPropertyAsInt(Parameter.problemID));
		}
		
		
		
		if(getProperty(Parameter.paramID) != null && !getProperty(Parameter.paramID).equals(""))
		{
			parameterID = getPropertyAsInt(Parameter.paramID);
		}
		else
			determineID(); 		
	}	
	
	public synchronized Properties getProperties() {
		return this.props;
	}
	
	private synchronized void loadConfiguration(String fileName) {
		loadConfiguration(fileName, false);
	}
	
	/**
	 * A missing or unreadable file throws an UncheckedIOException. testOnly skips id resolution
	 * entirely, so there is no database access and parameterID keeps its current value.
	 */
	private synchronized void loadConfiguration(String fileName, boolean testOnly) {
		this.initParameters();
		
		FileInputStream fs;
		try
		{
			fs = new FileInputStream(fileName);
			// Loads into the existing props, so keys from the file are added to whatever the field
			// already holds.
			props.load(fs);
			fs.close();
		} catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		
		if(getPropertySuppressedWarning(Parameter.Seed)== null || getProperty(Parameter.Seed).equals(""))
		{
			rndGen = new Random();
		}
		else
		{
			rndGen = new Random(Long.parseLong(getProperty(Parameter.Seed)));
		}
		
		if(!testOnly)
		{
			if(getPropertySuppressedWarning(Parameter.problemID) !=null && !getProperty(Parameter.problemID).equals(""))
				this.mergeValuesFromParamTableWithProps(getPropertyAsInt(Parameter.problemID));
			if(getPropertySuppressedWarning(Parameter.paramID) != null && !getPropertySuppressedWarning(Parameter.paramID).equals(""))
			{
				parameterID = getPropertyAsInt(Parameter.paramID);
			}
			else
			{
				determineID();
			}
		}
			
	}

	/**
	 * Visual mode returns before any database access. The parameterTable setting is split at the
	 * dot as database.table, so db[0] is the database and db[1] the table. The table is created
	 * when missing, and then the id for the whole current property set is fetched.
	 */
	public synchronized void determineID() {
		if(getProperty(Parameter.Mode).equals("visual"))
			return;
		String[] db =  ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.parameterTable).split("\\.");
		
		SQLDBConnector connector = ConnectConfiguration.getInstance().createSQLDBConnector();
			if(!SQLDBUtils.tableExists(db[1], db[0], connector)) {
				SQLDBUtils.createParameterTable(db[1],connector);
			}
			parameterID = SQLDBUtils.getParameterID(db[1], db[0], this.getProperties(), connector);
		connector.exit();
	}

	/**
	 * Each result row is a list of (column name, value) pairs. The pair whose column starts with
	 * "Name" gives the property name, and any other pair gives the value, the last one winning.
	 * Only problem.* names other than the reserved keys are copied, and values already in props
	 * take precedence over the database.
	 */
	private synchronized void mergeValuesFromParamTableWithProps(int id) 
	{
		String database = ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.parameterTable).split("\\.")[0];
		SQLDBConnector connector = ConnectConfiguration.getInstance().createSQLDBConnector();
		connector.connect(database);
		
		List<Object> results = SQLDBUtils.getParameterConfiguration(connector,
				ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.parameterTable).split("\\.")[1],
				id);
		
		for (Object o :  results) {
			String name = null;
			String value = null;
			for (Object o2 : (List) o)
			{
				Object[] lo = (Object[]) o2;
				if(((String)lo[0]).startsWith("Name"))
				{
					name = ((String)lo[1]).trim();
				}
				else 
					value = (String)lo[1];
			}
			if(name.startsWith("problem.")&& notOtherProblemKeyword(name))
			{
				if(props.containsKey(name)) // we have the property already! -> precedence
					continue;
				props.setProperty(name, value);
			}
		}
		
		// Dropping problem.id keeps it out of the property set that determineID later uses to look
		// up the parameter id.
		props.remove(param2string.get(Parameter.problemID));
		connector.exit();
	}

	/**
	 * Excludes problem.name, problem.experiment.class and problem.id from the merge, so a database
	 * row cannot set the problem, its class or its id.
	 */
	private synchronized boolean notOtherProblemKeyword(String name)
	{
		if(name.equals("problem.name"))
			return false;
		else if(name.equals("problem.experiment.class"))
			return false;
		else if(name.equals("problem.id"))
			return false;
		else
			return true;
	}
	
	// ---- property retrieval
	public synchronized String getPropertySuppressedWarning(Enum key) {
		return props.getProperty(getStringIdForKey(key));
	}	

	/**
	 * Returns null when the key is in neither table.
	 */
	public synchronized String getStringIdForKey(Enum key)
	{
		if(param2string.containsKey(key))
			return param2string.get(key);
		else if(experimentParam2string.containsKey(key))
			return experimentParam2string.get(key);
		else
			return null;
	}
	
	/**
	 * Prints a warning and returns null when the property is unset. getPropertySuppressedWarning
	 * does the same lookup without the warning.
	 */
	public synchronized String getProperty(Enum key) {
		String ident = getStringIdForKey(key);
		String p = getProperty(ident);
		if(p==null) {
			System.out.println("\n[WARNING] Requested property was not set: " + ident + " - enum: "+ key);
		}
		return p;
	}

	public synchronized String getProperty(String ident)
	{
		return props.getProperty(ident);
	}

	public synchronized float getPropertyAsFloat(Enum key) {
		String ident = getStringIdForKey(key);
		return props.getPropertyAsFloat(ident);
	}

	public synchronized double getPropertyAsDouble(Enum key)
	{
		String ident = getStringIdForKey(key);
		return props.getPropertyAsDouble(ident);
	}

	public synchronized int getPropertyAsInt(Enum key) {
		String ident = getStringIdForKey(key);
		return props.getPropertyAsInt(ident);
	}

	public synchronized boolean getPropertyAsBoolean(Enum key) {
		String ident = getStringIdForKey(key);
		return props.getPropertyAsBoolean(ident);
	}

	/**
	 * Any key not in the fixed table is written under its experiment-table name. A null value
	 * removes the property instead of storing it.
	 */
	public synchronized void setProperty(Enum key, String value) {
		if(param2string.containsKey(key))
		{
			setProperty(param2string.get(key), value);
		}
		else
			setProperty(experimentParam2string.get(key), value);
	}	
	
	public synchronized void setProperty(String key, String value) {
		if(value == null)
			props.remove(key);
		else
			props.setProperty(key, value);
	}

	/**
	 * Reverse of getStringIdForKey: scans the fixed table first, then the experiment table, and
	 * returns null when no entry has that property name.
	 */
	public synchronized Enum stringIdentifier2Enum(String key)
	{
		Iterator<Map.Entry<Parameter,String>> iterator = param2string.entrySet().iterator();
		while(iterator.hasNext())
		{
			Map.Entry<Parameter,String> e = iterator.next();
			if(e.getValue().equals(key))
				return e.getKey();
		}
		for(Map.Entry<Enum,String> e : experimentParam2string.entrySet())
		{
			if(e.getValue().equals(key))
				return e.getKey();
		}
		return null;
	}
	
	
	
}
