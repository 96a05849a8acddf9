/*
 * Tracks evaluation progress and dispatches each parameter set's experiments, either as local
 * threads or as remote shell commands. setValues copies a parameter set into the shared
 * AbstractMain.myConfig and logs progress with an ETA. bufferCommand then splits the configured
 * experiment count over the nodes, running local threads to completion or appending command lines
 * to commandBuffer. sendCommands drains that buffer into one job script per node, submits each
 * through SSHConnector and records each job identifier in ids for deleteFiles. setValues must run
 * before sendCommands and deleteFiles, because it replaces ids for each evaluation.
 */
package tud.ke.optimizer.eval;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import tud.ke.optimizer.AbstractMain;
import tud.ke.optimizer.ConfigurationBridge;
import tud.ke.optimizer.Random_main;
import tud.ke.optimizer.util.ConnectConfiguration;
import tud.ke.optimizer.util.MainThreadWrapper;
import tud.ke.optimizer.util.Pair;
import tud.ke.optimizer.util.SSHConnector;
import tud.ke.optimizer.util.Serializing;

/**
 * Every field initializer calls ValuePresenter.getInstance(), which is thread-local, so an
 * instance must be built on a thread where a ValuePresenter has already been set; otherwise those
 * calls fail with a NullPointerException.
 */
public class ExecMain {
	private int executions=0, skipped = 0;
	private int maxEvals = ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.evaluations");
	private String jar = ValuePresenter.getInstance().opts.getProperty("optimizer.jar");
	/**
	 * start stays null until the first non-retry evaluation; skipTime sums the milliseconds spent
	 * in skipped evaluations so they are left out of the per-evaluation average.
	 */
	private Long start = null, skipTime = 0L;
	private List<Thread> running = new LinkedList<Thread>();
	private List<String> ids;
	/**
	 * A configured value of -1 is replaced by 2; the value is used as gigabytes in the -Xmx flag
	 * built below.
	 */
	private int memsize = ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.cluster.mem")==-1?2:ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.cluster.mem");
	private long current;
	private List<String> commandBuffer = new ArrayList<String>();
    private String preLoadCmds = ValuePresenter.getInstance().opts.getProperty("optimizer.preCmd") == null?"":ValuePresenter.getInstance().opts.getProperty("optimizer.preCmd");

	
	/**
	 * @param values
	 * @param isRetry true if execution is a retry because of missing values
	 */
	public void setValues(List<Pair<String, Object>> values,boolean isRetry) {
		// Marks when this evaluation began; skip() subtracts it to find how long a skipped
		// evaluation took.
		current = System.currentTimeMillis();
		
		//move values to ConfigBridge
		for (Pair<String, Object> param : values) 
			AbstractMain.myConfig.setProperty(param.getA(), param.getB().toString());
		
		// A retry of the same parameter set is not counted again and logs nothing.
		if(!isRetry){
			executions++;
			if (start == null)
				start = System.currentTimeMillis();
			
				
			
			if (executions <= 1)
				Random_main.logger.info("\n--- Evaluation "+executions+" of maximal "+maxEvals+" (skipped: " + skipped + ") ---\n");
				else {
	
					// The division is on longs, so the average is truncated to whole milliseconds.
					// Example: 600000 ms elapsed, no skips, executions 4 gives 200000 ms; with
					// maxEvals 10, 7 evaluations remain (the current one included), so the ETA is
					// current + 1400000 ms.
					float perExec = (current-start - skipTime)/(executions-1);
					DateFormat dateFormat = new SimpleDateFormat("MM.dd HH:mm");
				    Date date = new Date(current + (long) (perExec*(maxEvals-executions + 1)));
				    
				    int perExecSec = (int) (perExec/1000);
				    int execElapsed = (int) ((current-start)/1000);
				    int execRemain = perExecSec*(maxEvals-executions + 1);
				    int execTotal = execElapsed+execRemain;
				    
				    
				    
					Random_main.logger.info("\n--- Evaluation "+executions+" of maximal "+maxEvals+" (skipped: " + skipped + ") - ETA: "+ 
										dateFormat.format(date)+" - Runtime: "+String.format("%d:%02d:%02d", execElapsed/3600, execElapsed%3600/60, execElapsed%60)+"/"+
										String.format("%d:%02d:%02d", execTotal/3600, execTotal%3600/60, execTotal%60)+"/"+
										String.format("%d:%02d:%02d", execRemain/3600, execRemain%3600/60, execRemain%60)+"/"+
										String.format("%d:%02d:%02d", perExecSec/3600, perExecSec%3600/60, perExecSec%60)+
					" hours (elapsed/total/remaining/avg) ---\n");
				}
		}
		// A fresh id list per evaluation, so deleteFiles only touches the jobs of the latest
		// batch.
		this.ids = new ArrayList<String>();
	}
	
	/**
	 * Splits the experiments over the nodes and either runs them in local
	 * threads or buffers the remote commands
	 */
	public void bufferCommand() { 
		// The jar value "local" selects in-process threads instead of remote commands.
		boolean multiple = jar.equals("local");
		
		
		int experiments = AbstractMain.myConfig.getPropertyAsInt(ConfigurationBridge.Parameter.Experiments);
		int totalExperiments = experiments;
		
		int nodes = ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.nodes");		
		if(nodes > experiments)
			nodes = experiments;
					
		// Ceiling division. Example: 10 experiments on 4 nodes gives count 3, and the loop hands
		// out 3, 3, 3, then 1 once fewer than count remain.
		int count = experiments / nodes;
		if(count*nodes < experiments)
			count++;
		
		for (int i = 0; i < nodes && experiments > 0; experiments -= count, i++) {			
			if (experiments < count)
				count = experiments;

			// Experiments is temporarily set to the chunk size so the serialized config carries
			// it; the original total is restored after the loop.
			AbstractMain.myConfig.setProperty(ConfigurationBridge.Parameter.Experiments,Integer.toString(count));
						
			//start all locally with threads 
			if (multiple) {

				// The config is serialized at thread creation, so each thread gets a snapshot
				// holding its own chunk count.
				Thread t = new Thread(new MainThreadWrapper(
						Serializing.toString(AbstractMain.myConfig.getProperties()), 
						Serializing.toString(ConnectConfiguration.getInstance().getProperties())));
				
				running.add(t);				
				t.start();
								
			} else {
				String cmd = "java";
				
				//if specified specifically, give path to JRE
				if(ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.javapath")!= null)
					cmd = ValuePresenter.getInstance().opts.getProperty("optimizer.cluster.javapath") + "/java";
				
				// In the java -jar form the heap is 95% of memsize, truncated to an int (2 gives
				// -Xmx1G, 8 gives -Xmx7G).
				String javacmd;
				// A non-empty optimizer.exe replaces the java invocation; it still receives the
				// two serialized configurations as arguments.
				if(ValuePresenter.getInstance().opts.getProperty("optimizer.exe") != null && !ValuePresenter.getInstance().opts.getProperty("optimizer.exe").equals("")){
					
					javacmd = ValuePresenter.getInstance().opts.getProperty("optimizer.exe")+ " "+
					Serializing.toString(AbstractMain.myConfig.getProperties()) + " "+
					Serializing.toString(ConnectConfiguration.getInstance().getPropertiesExternal());
					
				}
                else{
				// java path jar memsize config dbconfig
				javacmd = cmd+ " "+ "-Xmx"+ (int) (memsize * 0.95f) + "G -jar '" + jar + "' "+
						Serializing.toString(AbstractMain.myConfig.getProperties()) + " "
						+ Serializing.toString(ConnectConfiguration.getInstance().getPropertiesExternal());
                }


				commandBuffer.add(javacmd);
			}
		}
		

		//wait for terminating threads
		while (running.size() > 0) {
			// The loop iterates backwards so removing a finished thread does not shift entries it
			// has yet to check; it polls once per second.
			for (int i = running.size() - 1; i >= 0; i--) {
				if (!running.get(i).isAlive()) {
					running.remove(i);
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		//reset experiment number to previous value
		AbstractMain.myConfig.setProperty(ConfigurationBridge.Parameter.Experiments,Integer.toString(totalExperiments));
	}

	public List<Thread> getRunningLocalThreads(){
		return running;
	}
	
	public List<String> sendCommands() throws Exception{
        List<String> submitted = new LinkedList<String>();
		boolean multiple = jar.equals("local");
		// In local mode nothing is buffered, so an empty list is returned.
		if(multiple) return submitted;
		
		int nodes = ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.nodes");


		//distribute buffered commands on nodes
		for(int i = 0; i<nodes; i++){
			// Spreads the remaining commands evenly. Example: 5 commands on 2 nodes gives
			// ceil(5/2)=3 for the first job and 2 for the second; an empty buffer gives 0 and no
			// job.
			int exPerNode = (int) Math.ceil((float)commandBuffer.size()/ (float) (nodes-i));
			if(exPerNode > 0){
				String identifier = UUID.randomUUID().toString(); 
				ids.add(identifier);
				//collect slaveNodes commands				
				String javacmd = preLoadCmds.replace(",", "\n")+"\n";

				// Commands are taken from the end of the buffer and removed, so the buffer shrinks
				// as jobs are built.
				int max = commandBuffer.size()-1;
                for(int j = max; j > max - exPerNode && j >=0; j--)
                    javacmd+=commandBuffer.remove(j)+"\n";

				//spawn single slaveNode and collect its commands
				String id = SSHConnector.getInstance().submit(javacmd, identifier);

				// The returned list holds the ids given back by submit, while ids keeps the
				// locally generated identifiers.
				submitted.add(id);
			}
		}

        return submitted;
	}
	
	public int getBufferSize(){
		return commandBuffer.size();
	}

	public void deleteFiles() {

		// A failure for one id is printed and the loop goes on with the rest.
		Random_main.logger.info("Last job batch terminated gracefully, deleting files for: "+ ids+"\n");					
		for (String id : ids)
			try {
				SSHConnector.getInstance().deleteFiles(id);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	

	/**
	 * reduces the execution count and the total evaluations by one and
	 * excludes the time of the skipped evaluation from the runtime estimate
	 */
	public void skip() {		
		// Lowering executions makes the next setValues reuse the same evaluation number, and the
		// elapsed time goes into skipTime so it does not inflate the average.
		maxEvals--;
		executions--;
		skipped++;	
		skipTime+= (System.currentTimeMillis()-current);
	}
	
	/**
	 * reduces the total evaluations by one and counts it as skipped
	 */
	public void offsetSkip() {		
		// Unlike skip, the execution count and time are left untouched.
		maxEvals--;
		skipped++;		
	}

}
