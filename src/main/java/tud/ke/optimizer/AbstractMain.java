/*
 * Drives a batch of experiment runs: the constructor reads the three configuration files and
 * prepares database procedures, a job folder, logging and the project code, then start hands
 * control to the subclass's execute and closes the SSH and database connections afterwards. doIt,
 * called once per parameter setting, substitutes the parameter values into the configuration,
 * skips settings whose results already exist, buffers commands in ExecMain and submits them in
 * groups of optimizer.buffer. After a submission it polls the SSH job lists and the result count
 * until jobs finish, rerequesting missing results. All state is static and shared by instances;
 * breakProcess raises a stop flag that startup, start and doIt check.
 */
package tud.ke.optimizer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

import tud.ke.cwirth.tools.SQLDBConnector;
import tud.ke.cwirth.tools.SQLDBUtils;
import tud.ke.jarcreator.JarCreator;
import tud.ke.optimizer.eval.ExecMain;
import tud.ke.optimizer.eval.ResultCountAvailable;
import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.util.ConnectConfiguration;
import tud.ke.optimizer.util.Pair;
import tud.ke.optimizer.util.SSHConnector;

public abstract class AbstractMain {

	/**
	 * Queried in doIt for the number of results found so far, which is compared against the
	 * requested experiment count.
	 */
	protected static ResultCountAvailable ra;
	/**
	 * Set from optimizer.unchecked; doIt then returns right after buffering or submitting, without
	 * waiting on jobs or deleting files.
	 */
	protected static boolean unchecked = false;
	
	public static Logger logger = Logger.getLogger("MetaOptimizer Log");
	/**
	 * Tab-separated parameters.log in the job folder; doIt writes one line when a setting is
	 * skipped, when it is buffered and when it is submitted.
	 */
	protected static FileWriter map; 
	protected static DateFormat dateFormat =  new SimpleDateFormat("MM/dd HH:mm:ss"); 
	/**
	 * doIt submits once curBuf buffered commands reach maxBuf, or earlier for the last setting,
	 * and then resets curBuf to 0.
	 */
	protected static int maxBuf ;
	protected static int curBuf = 0;
	/**
	 * Original text of configuration entries that hold "~" templates, kept so restoreGeneral can
	 * put them back after each doIt.
	 */
	private static HashMap<Object, Object> generalValues = new HashMap<Object, Object>();
	public static ConfigurationBridge myConfig;
	/**
	 * Raised by breakProcess; checked by the constructor, startup, start and doIt.
	 */
	private static boolean stopIt = false;
	
	protected ValuePresenter vp;
	protected static ExecMain execMain;

	public AbstractMain(String[] args) throws Exception {
		// Reset so a new instance can run after an earlier one was stopped, since the flag is
		// static.
		stopIt = false;
		
		vp = startup(args);
		
		if(stopIt){
			return;
		}
		
		if(vp == null){
			System.out.println("ERROR: startup went wrong, aborting experiments..");
			this.close();
			return;
		}
		
		// A missing or empty optimizer.buffer means a buffer of 1, so every command is sent on the
		// call that buffers it; a non-numeric value throws NumberFormatException.
		maxBuf = ValuePresenter.getInstance().opts.getProperty("optimizer.buffer") != null &&  !ValuePresenter.getInstance().opts.getProperty("optimizer.buffer").isEmpty() ? Integer.parseInt(ValuePresenter.getInstance().opts.getProperty("optimizer.buffer")) : 1;
		
		execMain = new ExecMain();
	}
	
	public void start() throws Exception {
		try {
			if(!stopIt){
				execute(vp);
			}
		} finally {
			// Runs even when execute throws or was skipped because of a stop.
			close();
		}
	}
	
	abstract protected void execute(ValuePresenter vp) throws Exception;
	
	protected static void close() {
		SSHConnector.getInstance().exit();
        ConnectConfiguration.getInstance().disconnect();
        try {
			// map stays null when startup failed before or while opening parameters.log.
			if(map != null)
				map.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected static ValuePresenter startup(String[] args) throws Exception {
		if(args.length < 3){
			// Defaults apply to all three paths at once whenever fewer than three arguments are
			// given: default, optimizer and connection configuration.
			args = new String[]{"config/default.cfg", "config/opt.cfg", "config/connect.cfg"};
		}

		//Load database connection configuration
		ConnectConfiguration.getInstance().loadConfiguration(args[2]);
		
		myConfig = new ConfigurationBridge(args[0]);
		ValuePresenter vp;
		try {
			vp = new ValuePresenter(args[1], myConfig);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		createNeededProceduresInDatabase();
		
		if(stopIt){
			return null;
		}
		
		ra = new ResultCountAvailable("SELECT COUNT(ID) AS nrExperiments FROM");

		// The whole folder holding the default configuration is copied into jobfiles/<ID>, the
		// folder that also receives runlog.log and parameters.log; a copy failure is printed and
		// startup continues.
		File dir = new File(args[0]);

		dir = new File(dir.getParent());
		File tdir = new File("jobfiles/"+vp.getIDString());
		try{
			FileUtils.copyDirectory(dir, tdir);    
		}catch(IOException e){
			e.printStackTrace();
		}

		resolveExperimentDependencies(vp.opts);
		
		if(stopIt){
			return null;
		}

		ra = new ResultCountAvailable("SELECT COUNT(ID) AS nrExperiments FROM");

		

		try {
			logger.setLevel(Level.ALL);

			logger.setUseParentHandlers(false);
			// The handlers of an earlier run in this process are closed, so that each record is
			// written once, to this run's log.
			for(Handler h : logger.getHandlers()){
				logger.removeHandler(h);
				h.close();
			}
			// Turns "\n" into the platform separator and, for a message ending in a line break,
			// inserts the time " [MM/dd HH:mm:ss]" before that break; messages without a trailing
			// break get no time and continue on the same line, as the queue counts in doIt do.
			Formatter formatter = new Formatter() {  
				public String format(LogRecord record) {  
					String msg = record.getMessage().replace("\n", System.getProperty("line.separator"));
					String time = " ["+dateFormat.format(new Date(record.getMillis()))+"]";  
					if(msg.endsWith(System.getProperty("line.separator"))){
						msg = msg.substring(0, msg.lastIndexOf(System.getProperty("line.separator")))+time+System.getProperty("line.separator");

					}
					return msg;

				}  
			};  
			FileHandler fh = new FileHandler("jobfiles/"+vp.getIDString()+"/runlog.log");
			logger.addHandler(fh);
			fh.setFormatter(formatter); 

			// A fourth argument "noLog" suppresses console output; the file log is written either
			// way.
			if(args.length != 4 || ! args[3].equals("noLog")){
				ConsoleHandler ch = new ConsoleHandler(){
					// Overriding setOutputStream makes the console handler write to System.out
					// instead of System.err.
					protected void setOutputStream(OutputStream out) throws SecurityException {  
						super.setOutputStream(System.out);  
					}};  
					logger.addHandler(ch);
					ch.setFormatter(formatter);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  

		try {
			map = new FileWriter("jobfiles/"+vp.getIDString()+"/parameters.log");
			map.write("ParameterID\tConfiguration\tJobs\tExperiments\tTime"+System.getProperty("line.separator"));
		} catch (IOException e) {
			e.printStackTrace();
		}

		logger.info("---- ConfigurationBridge ----\n");
		// This local TreeMap hides the map field; sorted keys give a stable listing, and the
		// brackets are stripped and ", " turned into line breaks, e.g. "{a=1, b=2}" is logged as
		// "a=1" and "b=2" on separate lines.
		TreeMap<String, String> map = new TreeMap<String, String>((Map) myConfig.getProperties());
		map.put("global.sql."+ConnectConfiguration.Parameter.parameterTable.toString(),  ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.parameterTable)); 
		map.put("global.sql."+ConnectConfiguration.Parameter.resultTable.toString(),  ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.resultTable)); 
		map.putAll(new TreeMap<String, String>((Map) ValuePresenter.getInstance().opts));
		String config = map.toString();
		config = config.substring(1,config.length()-1).replaceAll(", ", "\n");
		logger.info(config+"\n\n");

		if(ValuePresenter.getInstance().opts.getProperty("optimizer.unchecked") != null && ValuePresenter.getInstance().opts.getProperty("optimizer.unchecked").equals("true")){
			unchecked = true;
			logger.info("[WARNING] Running in UNCHECKED mode. Results are not checked, files not deleted. Fast submission mode.\n");
		}

		return vp;
	}

	private static void createNeededProceduresInDatabase() {
		// The database name is the part of the parameter table name before the first dot, e.g.
		// "db.params" gives "db".
		String database = ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.parameterTable).split("\\.")[0];
		String username = ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.sqluser);
		System.out.println("database: "+database +", username: " + username);
		
		SQLDBConnector connector = ConnectConfiguration.getInstance().createSQLDBConnector();
		connector.connect(database);
		
		SQLDBUtils.createProcedureIfNotAvailable(connector, username, database,"pivot");
		SQLDBUtils.createProcedureIfNotAvailable(connector, username, database,"readresults");
		SQLDBUtils.createProcedureIfNotAvailable(connector, username, database,"readaggregatedresult");
		SQLDBUtils.createProcedureIfNotAvailable(connector, username, database,"readaggregatedresults");
	}

	/**
	 * Returns at once without a project location. When optimizer.jar is "local" the project's bin
	 * folder goes onto the classpath; any other value is taken as a jar name, and the jar is
	 * packed and uploaded to optimizer.cluster.head on port 22. Failures are logged and rethrown
	 * wrapped.
	 */
	private static void resolveExperimentDependencies(Properties opts) throws Exception {
		if(opts.getProperty("optimizer.projectlocation") == null || opts.getProperty("optimizer.projectlocation").equals("")){
			return;
		}

		if(opts.getProperty("optimizer.jar").equals("local")){
			try {
				logger.info("loading classdependency");
				JarCreator.addSoftwareLibrary(opts.getProperty("optimizer.projectlocation"));
			} catch (Exception e) {
				logger.info("ERROR: couldnt load project into classpath [local mode]");
				throw new Exception(e);
			}
		}else{
			try{
				logger.info("packing jar ...");
				String versionJar = opts.getProperty("optimizer.jar.versioning");
				boolean jarVersioning = false;
				if(versionJar != null){
					jarVersioning = Boolean.parseBoolean(versionJar);
				}
				String jarpath = "";
				String projectpath = opts.getProperty("optimizer.cluster.folder"); 
				// Any folder other than "~/" gets a trailing slash and prefixes the jar name, e.g.
				// "runs" and "exp.jar" give "runs/exp.jar", while "~/" gives just "exp.jar".
				if(!projectpath.equals("~/")){
					projectpath = projectpath.endsWith("/") ? projectpath : projectpath +"/";
					jarpath = projectpath;
				} else {
					projectpath = "";
				}

				jarpath = jarpath + opts.getProperty("optimizer.jar");
				// Without the cluster options, the SSH user of connect.cfg logs in, as in SSHConnector.
				String user = opts.getProperty("optimizer.cluster.head.user", ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.sshuser));
				String pwd = opts.getProperty("optimizer.cluster.head.pwd", ConnectConfiguration.getInstance().getProperty(ConnectConfiguration.Parameter.sshpwd));
				String jarname = JarCreator.createJar(opts.getProperty("optimizer.projectlocation"), jarpath, user, pwd, "22", opts.getProperty("optimizer.cluster.head"), jarVersioning);
				// The folder prefix is cut off again so optimizer.jar holds only the possibly
				// timestamped file name, e.g. "runs/exp<stamp>.jar" becomes "exp<stamp>.jar".
				opts.setProperty("optimizer.jar", jarname.substring(projectpath.length()));
				logger.info("succesfully packed jar"); 
			} catch (Exception e) {
				logger.info("ERROR: couldnt create jar [jar mode]");
				throw new Exception(e);
			}
		}
	}

	/**
	 * values are parameter name and value pairs; isRetry suppresses the setup header and marks a
	 * rerequest; hasNext false forces submission of everything buffered. On missing results the
	 * method calls itself with isRetry true.
	 */
	public static void doIt(LinkedList<Pair<String, Object>> values, boolean isRetry, boolean hasNext) throws Exception{
		if(stopIt){
			close();
			Thread.currentThread().stop();
		}
		//replaces ~parameter~ref with value in parameter when calling function
		//replaces providerref~ with provider string saved in "~parameterref~"
		{
			// Each configuration value containing "~" is split on "~"; each piece naming a
			// parameter in values is replaced by that value and other pieces are kept, so
			// "run~seed~" with seed 7 becomes "run7". When a name occurs twice in values the later
			// pair wins.
			for(Object key : myConfig.getProperties().keySet()){
				if(myConfig.getProperties().containsKey(key)){
					if(myConfig.getProperties().get(key) != null && myConfig.getProperties().get(key).toString().contains("~")){
						String[] name = myConfig.getProperties().get(key).toString().split("~");
						String resultName = "";
						for(int i = 0; i < name.length;i++){
							String param = null;
							for(Pair<String, Object> value : values){
								if(value.getA().equals(name[i])){
									param = (String)value.getB();
								}
							}
							if(param != null){
								resultName += param;
							}else{
								resultName += name[i];
							}
						}
						generalValues.put(key, myConfig.getProperties().get(key));

						myConfig.getProperties().put(key, resultName);
					}
				}
			}

		}

		execMain.setValues(values, isRetry);

		myConfig.determineID();

		// The ID is logged and written to parameters.log; restoreGeneral clears paramID again at
		// the end.
		int pid = myConfig.parameterID;

		myConfig.setProperty(ConfigurationBridge.Parameter.paramID, Integer.toString(pid));

		int results = (Integer) ra.getValue();
		int max = myConfig.getPropertyAsInt(ConfigurationBridge.Parameter.Experiments);
		int lastResults = -1;
		
		if(!isRetry)
		logger.info("Name: "+myConfig.getProperty(ConfigurationBridge.Parameter.Problem) +"  Class: "+myConfig.getProperty(ConfigurationBridge.Parameter.ExperimentClass)+" \nSetup: "+values +"\nParameterization: "+pid+"\n");

		
		// With max 10 and 10 results found, nothing is buffered and a line with empty job list and
		// 0 experiments is written to parameters.log.
		if(results >= max){
			logger.info("Found old results: "+results + " - Skipping\n");

			execMain.skip();
			logger.info("\n");

			try {
				map.write(pid+"\t"+values+"\t[]\t"+0+"\t"+dateFormat.format(new Date(System.currentTimeMillis()))+System.getProperty("line.separator")); 
				map.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
			restoreGeneral();
			return;
		}
		int exp = myConfig.getPropertyAsInt(ConfigurationBridge.Parameter.Experiments);
		// With max 10 and 4 results, Experiments is temporarily set to 6 for the buffered command
		// and put back to exp after buffering or submission.
		if(results > 0 ){
			logger.info("Found old results: "+results + " - Requesting "+(max - results) + "\n");
			myConfig.setProperty(ConfigurationBridge.Parameter.Experiments, Integer.toString(max - results));
		}


		boolean error = false;
		List<String> submitted = new ArrayList<String>();
		execMain.bufferCommand();
		curBuf++;
		logger.info("Command buffered\n");
		try {
			map.write(pid+"\t"+values+"\t"+"Buffered"+"\t"+(max-results)+"\t"+dateFormat.format(new Date(System.currentTimeMillis()))+System.getProperty("line.separator")); 
			map.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// With maxBuf 3, the third buffered setting triggers submission of all three; hasNext
		// false submits whatever is buffered.
		if(curBuf >= maxBuf || !hasNext){
			submitted = execMain.sendCommands();
			curBuf = 0;

			logger.info("Submitted job ids: "+submitted.toString() +"\n");

			try {
				map.write(pid+"\t"+values+"\t"+submitted+"\t"+(max-results)+"\t"+dateFormat.format(new Date(System.currentTimeMillis()))+System.getProperty("line.separator")); 
				map.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		myConfig.setProperty(ConfigurationBridge.Parameter.Experiments, Integer.toString(exp));
		
		if(unchecked){
			logger.info("\n");
			restoreGeneral();
			return;
		}
		
		// Waiting happens only in the call that submitted; calls that just buffered return without
		// polling.
		if(submitted.size() > 0){


			List<String> running = getRunningIDs();
			List<String> queued = getQueuedIDs();
			queued.retainAll(submitted);

			// Starting at Integer.MAX_VALUE makes the loop condition true on the first pass and
			// forces the first queue size to be logged.
			int qS = Integer.MAX_VALUE;

			Set<String> finishedJobs = new TreeSet<String>();

			Set<String> myRunning = new TreeSet<String>();
			running.retainAll(submitted);
			logger.info("Left in queue: ");
			boolean finishedNoLog = false;
			// Loops while some submitted job has not been seen finished, results are still missing
			// and the queue was not last seen empty.
			while(finishedJobs.size() < submitted.size() && max - results > 0 && qS > 0){

				queued = getQueuedIDs();
				running = getRunningIDs();
				List<String> finished = getFinishedIDs();


				queued.retainAll(submitted); 
				running.retainAll(submitted);

				// When no finished list is available, finished jobs are inferred as submitted
				// minus queued minus running.
				if (finished == null){
					finished = new LinkedList<String>(submitted);
					finished.removeAll(queued);
					finished.removeAll(running);

					if(! finishedNoLog){
						finishedNoLog = true;
					}

				} 
				finished.retainAll(submitted);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				myRunning.addAll(running);

				if(qS != queued.size()){
					qS = queued.size();

					logger.info(qS+" ");
				}

				results = (Integer) ra.getValue();

				// All own jobs have left queue and running state but fewer than submitted are
				// known finished, so jobs are treated as lost.
				if(running.size() == 0 && queued.size() == 0 && (finished.size() < submitted.size() )){

					logger.info("[ERROR] Job(s) lost - Job(s) did not enter running mode or terminated unsuccessfully.");

					error = true;
					break;

				}

				if(finished.size() == submitted.size() && max - results > 0){
					logger.info("[WARNING] Job Results were not written to the database yet.");
					error = true;
					break;
				}

				// All results arrived while some jobs are still not finished; the loop ends
				// without marking an error.
				if(finished.size() < submitted.size() && max - results==0){ 
					logger.info("[WARNING] All results found before all jobs running or terminated.");

					break;
				}

				finishedJobs.addAll(finished);

				if(qS != queued.size()){
					qS = queued.size();

					logger.info(qS+" ");
				}

				

				if(running.size() > 0 && max - results > 0){

					logger.info("\n");
					logger.info("Waiting for experiments: ");

				}
				// Waits in 5 second steps while own jobs run and results are missing, logging the
				// remaining count only when it changes.
				while(running.size() > 0 && max - results > 0){

					results = (Integer) ra.getValue();
					if(results != lastResults){

						logger.info((max-results)+" ");
						lastResults = results;
					}

					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					running = getRunningIDs();
					running.retainAll(submitted);

				}
			}


			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			logger.info("\n");
			running = getRunningIDs();
			queued = getQueuedIDs();

			running.retainAll(submitted);
			// Own jobs still running after the loop are deleted over SSH, except in local mode
			// where no cluster jobs exist.
			if(running.size()>0){
				logger.info("[ERROR] Found running jobs, deleting: "+running+"\n");
				error = true;
				if(!ValuePresenter.getInstance().opts.getProperty("optimizer.jar").equals("local")){
					for(String id : running){
						try {
							SSHConnector.getInstance().delete(id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			results = (Integer) ra.getValue();
			// Missing results trigger a recursive rerequest; the error flag keeps this call from
			// deleting files.
			if(max - results > 0){
				logger.info("Jobs complete, missing experiments (not written to the database): "+(max - results)+" - Rerequesting\n");
				error = true;
				restoreGeneral();
				doIt(values, true, hasNext);
			}
			if(!error){
				execMain.deleteFiles();
			}
			if(!isRetry){
				logger.info("\n");
			}
		}
		restoreGeneral();
	}

	/**
	 * A failing SSH query yields an empty list, which the polling loop reads as no jobs in that
	 * state.
	 */
	private static List<String> getRunningIDs() {
		List<String> running;
		try {
			running = SSHConnector.getInstance().runningIDs();
		} catch (Exception e) {
			e.printStackTrace();
			running = new LinkedList<String>();
		}
		return running;
	}

	private static List<String> getQueuedIDs() {
		List<String> queued;
		try {
			queued = SSHConnector.getInstance().queuedIDs();
		} catch (Exception e) {
			e.printStackTrace();
			queued = new LinkedList<String>();
		}
		return queued;
	}

	/**
	 * On failure an empty list is returned, not null, so the inference in doIt applies only when
	 * SSHConnector itself returns null.
	 */
	private static List<String> getFinishedIDs() {
		List<String> finished;
		try {
			finished = SSHConnector.getInstance().finishedIDs();
		} catch (Exception e) {
			e.printStackTrace();
			finished = new LinkedList<String>();
		}
		return finished;
	}

	/**
	 * Puts back every saved template text and clears paramID, so the next doIt substitutes from
	 * the original values.
	 */
	private static void restoreGeneral() {
		for(Map.Entry<Object, Object> v : generalValues.entrySet()){
			myConfig.getProperties().put(v.getKey(), v.getValue());
		}

		myConfig.setProperty(ConfigurationBridge.Parameter.paramID, null);

	}

	/**
	 * Local threads are stopped first; the raised flag then makes the next doIt call close
	 * connections and stop its own thread.
	 */
	public void breakProcess(){
		logger.info("Stopping threads/jobs");
		for(Thread t : execMain.getRunningLocalThreads()){
			t.stop();
		}
		stopProcess();
		logger.info("All threads/jobs stopped");
	}

	private void stopProcess() {
		stopIt = true;
	}

	/**
	 * The same jobfiles folder that startup copies into and logs to; null when startup failed or
	 * was stopped.
	 */
	public String getOutputFolder() {
		if(vp == null){
			return null;
		}
		return "jobfiles/"+vp.getIDString();
	}
}
