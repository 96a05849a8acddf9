/*
 * Runs a configured experiment class a set number of times. main loads the connection settings and
 * the experiment configuration, each from a file path or, if no such file exists, from a
 * serialized string. It sizes a fixed thread pool and creates the experiment class by reflection
 * for each run, running it inline or on the pool. It then waits for the pool, printing progress
 * every ten seconds, and reports total and per-batch runtime. The configuration sits in a static
 * field that each thread reads through a ThreadLocal unless it installs its own.
 */
package tud.ke.optimizer;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import tud.ke.optimizer.util.ConnectConfiguration;
import tud.ke.optimizer.util.Serializing;

public class ExperimentMain implements Runnable {

	private String[] args;

	/**
	 * Prints the pool's completed-task count only when it changed since the last tick, so nothing
	 * is printed while no run finishes.
	 */
	static class CheckSchedule extends TimerTask {

		private ThreadPoolExecutor es;
		int lastCount = 0;
		protected CheckSchedule(ThreadPoolExecutor es) {
			this.es = es;
		}

		@Override
		public void run() {
			int newCount = (int)es.getCompletedTaskCount();
			if(lastCount!=newCount)
			{
				lastCount = newCount;
				System.out.print(lastCount+ " ");
			}
		}
	}
	public ExperimentMain() {

	}

	public ExperimentMain(String[] args) {
		this.args = args;
	}

	static private ConfigurationBridge myConfig;
	static private ConnectConfiguration myConnect;

	/**
	 * A thread gets the shared myConfig on its first getMyConfig call, and setMyConfig replaces it
	 * for the calling thread only. A thread whose first call comes before main assigns myConfig
	 * keeps null until it sets its own.
	 */
	static private ThreadLocal<ConfigurationBridge> localConfigs = new ThreadLocal<ConfigurationBridge>()
	{
		@Override
		public ConfigurationBridge initialValue()
		{
			return myConfig;
		}
	};

	static public ConfigurationBridge getMyConfig()
	{
		return localConfigs.get();
	}
	static public ConnectConfiguration getMyConnect()
	{
		return myConnect;
	}
	static public void setMyConfig(ConfigurationBridge config)
	{
		localConfigs.set(config);
	}

	public static void main(String[] args) {
		
		// A custom connection config is used only with exactly two arguments; otherwise the
		// default path is read.
		if (args.length == 2)
		{
			File f = new File(args[1]);
			if (f.exists()) {
				ConnectConfiguration.getInstance().loadConfiguration(args[1]);
			} else {
				ConnectConfiguration.getInstance().loadConfiguration(Serializing.fromString(args[1]));
			}
		} else {
			ConnectConfiguration.getInstance().loadConfiguration("config/connect.cfg");
		}
		
		myConnect = ConnectConfiguration.getInstance();

		if (args.length >= 1)
		{
			File f = new File(args[0]);
			if (f.exists()) {
				myConfig = new ConfigurationBridge(args[0]);
			} else {
				myConfig = new ConfigurationBridge(Serializing.fromString(args[0]));
			}
		} else {
			myConfig = new ConfigurationBridge("config/default.cfg");
		}
		
		int cpucnt = Runtime.getRuntime().availableProcessors();

		Integer proccnt = null;
		// A missing or non-numeric global.procs falls back to one worker per available processor.
		try  {
			proccnt = Integer.parseInt(myConfig.getProperty(ConfigurationBridge.Parameter.ProcCount));
		} catch(Exception e) {
			proccnt = null;
		}

		ThreadPoolExecutor ex;
		if(proccnt==null) {
			ex = (ThreadPoolExecutor)Executors.newFixedThreadPool(cpucnt);
			System.out.println("Found cores: "+cpucnt);
		} else {
			ex = (ThreadPoolExecutor)Executors.newFixedThreadPool(proccnt);
			// From here cpucnt is the batch width used for the per-batch average.
			cpucnt = proccnt;
			System.out.println("Number of parallel experiments: "+proccnt+" with " + myConfig.getPropertyAsInt(ConfigurationBridge.Parameter.threading) + " threads");
		}
		
		System.out.println("Running config: "+myConfig.getProperties().toString());
		
		System.out.println("Parameterization: "+myConfig.parameterID);
		long startTime = System.currentTimeMillis();
		int experiments = Integer.parseInt(myConfig.getProperty(ConfigurationBridge.Parameter.Experiments));

		// hasSeed is true only when global.seed parses as an int.
		boolean hasSeed = true;
		try {
			Integer.parseInt(myConfig.getProperty(ConfigurationBridge.Parameter.Seed));
		} catch(Exception e) {
			hasSeed = false;
		}
		
		System.out.print("Experiments instanciated (of "+experiments+"): ");
		for (int i = 0; i < experiments; ++i)
		{
			System.out.print((i+1)+" ");
			try
			{
				// Reflection needs a public no-argument constructor. Any reflection failure is
				// printed and that run is skipped while the loop goes on.
				Runnable theExperiment = (Runnable)Class.forName(myConfig.getProperty(ConfigurationBridge.Parameter.ExperimentClass)).getConstructor().newInstance();
				if(experiments == 1 || hasSeed) // in this case, create the experiment, finish the first first, finish second ...
					theExperiment.run();
				else
					ex.execute(theExperiment);
			} catch (InstantiationException e)
			{
				e.printStackTrace();
			} catch (IllegalAccessException e)
			{
				e.printStackTrace();
			} catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			} catch (InvocationTargetException e)
			{
				e.printStackTrace();
			} catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			} catch (SecurityException e)
			{
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

		
		
		System.out.print("\nAll Experiments scheduled. Completed: ");
		Timer timer = new Timer();
		// First check after one second, then every ten seconds.
		timer.scheduleAtFixedRate(new CheckSchedule(ex),
				1000, 10000); 
		// shutdown lets queued runs finish but takes no new ones. awaitTermination then blocks for
		// up to 30 days.
		ex.shutdown();
		try
		{
			ex.awaitTermination(30, TimeUnit.DAYS);
		} catch (InterruptedException e1)
		{
			e1.printStackTrace();
		}
		timer.cancel();
		long diffSec = (System.currentTimeMillis() - startTime) / 1000;
		// Example: 10 experiments on 4 workers gives ceil(2.5) = 3 batches, and the average is
		// total time divided by 3. No experiments give no batches and an average of 0.
		int batches = (int)Math.ceil((float)experiments/cpucnt);
		long avgSec = batches == 0 ? 0 : diffSec / batches;
		System.out.println("\nAll Experiments complete - Total/Per batch [N:"+cpucnt+"] runtime: " + String.format("%d:%02d:%02d", 
				diffSec / 3600,
				diffSec % 3600 / 60,
				diffSec % 60 )+
				"/" + String.format("%d:%02d:%02d", 
						avgSec / 3600,
						avgSec % 3600 / 60,
						avgSec % 60 )+" hours");
		ConnectConfiguration.getInstance().disconnect();
	}

	@Override
	public void run() {
		// Repeats the whole main procedure with the constructor's arguments, reloading the shared
		// static configuration.
		main(args);
	}

}
