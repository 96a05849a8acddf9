package tud.ke.optimizer.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;

import tud.ke.cwirth.tools.SQLDBConnector;
import tud.ke.cwirth.tools.SSHTunnelConnector;

/**
 * 
 * Thread-Local Configuration of DB-Connections.
 * Use this class to keep the current configuration which actually contains connection parameters.
 *
 */
public class ConnectConfiguration {
	
	
	/**
	 * The parameters of the configuration class that are listed in the property file
	 *
	 */
	public enum Parameter {  resultTable, parameterTable, sshhost, sshhostext, sshuser, sshpwd, sqlhost, sqluser, sqlpwd};
	

	
	public static ThreadLocal<ConnectConfiguration> instance = new ThreadLocal<ConnectConfiguration>(){
		
		@Override
		public ConnectConfiguration initialValue(){
			return new ConnectConfiguration();
		}
	};
	
	
	/**
	 * get the configuration instance that is valid for the current thread
	 */
	public static ConnectConfiguration getInstance(){
		return instance.get();
	}
	
	
	/**
	 * Map to the property-labels in the configuration-file
	 */
	private static HashMap<Parameter, String> param2string = new HashMap<Parameter, String>();
	/**
	 * pre-set the mapping to property-labels in the file
	 */
	private static synchronized void initParameters(){
		param2string.put(Parameter.resultTable, "global.sql.resultTable");
		param2string.put(Parameter.parameterTable, "global.sql.paramTable");
		param2string.put(Parameter.sqlhost, "global.sql.host");
		param2string.put(Parameter.sqluser, "global.sql.user");
		param2string.put(Parameter.sqlpwd, "global.sql.pwd");
		param2string.put(Parameter.sshhost, "global.ssh.host");
		param2string.put(Parameter.sshuser, "global.ssh.user");
		param2string.put(Parameter.sshpwd, "global.ssh.pwd");
		param2string.put(Parameter.sshhostext, "global.ssh.host.external");
	}



	/**
	 * the actual properties management class (internal class)
	 */
	private Properties props = new Properties();
	
	/**
	 * Shall be used for random experiments if any.
	 */
	private Random rndGen;

	/**
	 * reports the random generator of this configuration - null if none was set.
	 * @return
	 */
	public Random getRandom(){
		return rndGen;
	}
	
	/**
	 * currently active SSH-connection 
	 */
	private SSHTunnelConnector sshconn;
	
	/**
	 * Uses the given properties as configuration.
	 * @param propsnew the properties which store the access-settings
	 */
	public void loadConfiguration(Properties propsnew){
		sshconn=null;
		initParameters();
		props = propsnew;
		
	}
	public Properties getProperties(){
		return props;
	}
	public Properties getPropertiesExternal(){
		if(getProperty(Parameter.sshhostext)!=null){
			Properties export = new Properties();
			export.putAll(props);
			export.setProperty(param2string.get(Parameter.sshhost), getProperty(Parameter.sshhostext));
			
			return export;
		}
		return props;
	}
	
	/**
	 * Loads the configuration from property-file at {@code fileName}.
	 * @param fileName the property-file which stores the access-settings
	 */
	public void loadConfiguration(String fileName){
		sshconn=null;
		initParameters();
		try (FileInputStream fs = new FileInputStream(fileName)) {
			props.clear();
			props.load(fs);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	
    /**
     * create a new connection to the database.
     * If an ssh-host is configured, the connection runs through an ssh-tunnel
     */
    public SQLDBConnector createSQLDBConnector(){
    	String sshhost = getProperty(Parameter.sshhost);
    	String sshuser = getProperty(Parameter.sshuser);
    	String sshpwd = getProperty(Parameter.sshpwd);
    	String sqlhost = getProperty(Parameter.sqlhost);
    	String sqluser = getProperty(Parameter.sqluser);
        String sqlpwd = getProperty(Parameter.sqlpwd);
        
    	// not yet initialized connection
    	if( sshhost!=null   &&   (sshconn==null || !sshconn.isConnected())  ){
    		sshconn = new SSHTunnelConnector(sshhost, sshuser, sshpwd, sqlhost);
    		sshconn.connect();
    	}
    	
    	
        // Connect to the sql-server via the ssh tunnel
    	if(sshconn != null)
    		return new SQLDBConnector( "localhost", sqluser, sqlpwd, Integer.toString(sshconn.getPort()));
    	// directly connect to the sql-server
    	else return new SQLDBConnector(sqlhost, sqluser, sqlpwd, "3306");
    }
	
	

	/**
	 * get a property of the configuration, defined by a {@code key}
	 * @param key the property-key
	 * @return null, if the property is not known, the value otherwise
	 */
	public String getProperty(Parameter key){
		return props.getProperty(param2string.get(key));
	}
	
	
	/**
	 * sets a property to the configuration, defined by a {@code key}
	 * @param key the property-key
	 */
	public void setProperty(Parameter key, String value){
		props.setProperty(param2string.get(key),value);
	}
	
	/**
	 * disconnects this specific SSH-connection 
	 */
	public void disconnect(){
		if(sshconn==null) return;
		sshconn.exit();
		sshconn=null;
	}





	/**
	 * Sets the configuration instance for the current thread
	 * @param myConnectConfig
	 */
	public static void setInstance(ConnectConfiguration myConnectConfig){
		instance.set(myConnectConfig);
	}

}
