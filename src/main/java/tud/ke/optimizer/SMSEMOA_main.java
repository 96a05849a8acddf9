/*
 * Runs jMetal's SMS-EMOA on the problem given to executeJMetalAlgo. main builds the object from
 * the command-line arguments and calls start. The override turns the checked exceptions of
 * executeSMSEMOA into a RuntimeException. executeSMSEMOA fills the algorithm's input parameters
 * and its three operators before execute, then logs the wall-clock time and writes the final
 * population's variables and objectives to Parameters.txt and Objectives.txt. The static logger_
 * and fileHandler_ are shared by every run in one process, which is why each run first closes the
 * handler left by the one before.
 */
package tud.ke.optimizer;

import java.io.IOException;
import java.util.HashMap;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

import jmetal.core.Algorithm;
import jmetal.core.Operator;
import jmetal.core.Problem;
import jmetal.core.SolutionSet;
import jmetal.metaheuristics.smsemoa.SMSEMOA;
import jmetal.operators.crossover.CrossoverFactory;
import jmetal.operators.mutation.MutationFactory;
import jmetal.operators.selection.SelectionFactory;
import jmetal.util.Configuration;
import jmetal.util.JMException;

import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.problems.AProblem;

public class SMSEMOA_main extends JMetalAlgorithm {
	public static Logger logger_;
	public static FileHandler fileHandler_;

	public SMSEMOA_main(String[] args) throws Exception {
		super(args);
	}

	public static void main(String[] args) {
		try {
			AbstractMain main = new SMSEMOA_main(args);
			main.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void executeJMetalAlgo(ValuePresenter vp, AProblem problem) {
		try {
			executeSMSEMOA(vp, problem);
		} catch (SecurityException | ClassNotFoundException | IOException | JMException e) {
			System.out.println("[Error] Exception while executing SMSEMOA");
			// The override declares no checked exceptions, so the cause is wrapped, after the
			// message line on standard output.
			throw new RuntimeException("Exception while executing SMSEMOA", e);
		}
	}

	/**
	 * Like NSGAII_main, with jMetal's SMS-EMOA; offset is handed on as the Double it reads.
	 */
	private void executeSMSEMOA(ValuePresenter vp, Problem problem) throws SecurityException, IOException, JMException, ClassNotFoundException {
		logger_ = Configuration.logger_;
		// the handler of an earlier run in this process is closed, so that its file is released
		if (fileHandler_ != null) {
			logger_.removeHandler(fileHandler_);
			fileHandler_.close();
		}
		fileHandler_ = new FileHandler("SMSEMOA_main.log");
		logger_.addHandler(fileHandler_);
		Algorithm algorithm = new SMSEMOA(problem);

		setJMetalParameters(algorithm, vp);
		// Without jMetalParam.offset the algorithm gets 100.0.
		algorithm.setInputParameter("offset", vp.opts.containsKey("jMetalParam.offset") ? vp.opts.getPropertyAsDouble("jMetalParam.offset") : 100.0);

		HashMap parameters = new HashMap();
		parameters.put("probability", 0.9);
		parameters.put("distributionIndex", 20.0);
		Operator crossover = CrossoverFactory.getCrossoverOperator("SBXCrossover", parameters);

		parameters = new HashMap();
		// The mutation rate falls as the number of variables grows: with two variables each one is
		// mutated with probability 0.5.
		parameters.put("probability", 1.0 / problem.getNumberOfVariables());
		parameters.put("distributionIndex", 20.0);
		Operator mutation = MutationFactory.getMutationOperator("PolynomialMutation", parameters);

		// Random selection takes no parameters, so no map is passed.
		Operator selection = SelectionFactory.getSelectionOperator("RandomSelection", null);

		algorithm.addOperator("crossover", crossover);
		algorithm.addOperator("mutation", mutation);
		algorithm.addOperator("selection", selection);
		algorithm.setInputParameter("indicators", null);

		long initTime = System.currentTimeMillis();
		SolutionSet population = algorithm.execute();
		// The elapsed time covers execute alone, not the setup above.
		long estimatedTime = System.currentTimeMillis() - initTime;

		logger_.info(new StringBuilder("Total execution time: ").append(estimatedTime).append("ms").toString());
		logger_.info("Variables values have been writen to file VAR");
		population.printVariablesToFile("Parameters.txt");
		logger_.info("Objectives values have been writen to file FUN");
		population.printObjectivesToFile("Objectives.txt");
	}
}
