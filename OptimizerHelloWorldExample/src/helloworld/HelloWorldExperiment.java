package helloworld;

import tud.ke.optimizer.ConfigurationBridge;
import tud.ke.optimizer.ExperimentMain;
import tud.ke.optimizer.ResultBridge;

/**
 * The README's example experiment: one run reads the parameters problem.x (a real) and
 * problem.method (a or b), and writes two measures that pull x in opposite directions.
 */
public class HelloWorldExperiment implements Runnable {

	@Override
	public void run() {
		ConfigurationBridge config = ExperimentMain.getMyConfig();
		double x = Double.parseDouble(config.getProperty("problem.x"));
		String method = config.getProperty("problem.method");
		double noise = config.getRandom().nextDouble() * 0.01;
		double score = (x - 2) * (x - 2) + (method.equals("b") ? 1 : 0) + noise;
		double cost = (x - 8) * (x - 8) + noise;
		ResultBridge.write(new Object[][] { { "score", score }, { "cost", cost }, { "method", method } });
	}
}
