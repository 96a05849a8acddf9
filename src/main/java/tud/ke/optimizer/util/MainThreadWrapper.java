/*
 * Runs ExperimentMain.main with the two given strings as its arguments, so an experiment can run
 * on its own thread.
 */
package tud.ke.optimizer.util;

import tud.ke.optimizer.ExperimentMain;

public class MainThreadWrapper implements Runnable{
	
	private final String config;
	private final String connect;

	public MainThreadWrapper(String config, String connect) {
		this.config=config;
		this.connect=connect;
	}

	@Override
	public void run() {
		ExperimentMain.main(new String[]{config,connect});
	}
}
