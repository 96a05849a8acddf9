/*
 * Runs jMetal's NSGAII on the given problem and writes the final population's variables and
 * objectives to text files. The operators are fixed here: SBX crossover, polynomial mutation and
 * binary tournament selection. main builds the instance from the command-line arguments and calls
 * start. executeJMetalAlgo passes the work to executeNSGAII and turns its checked exceptions into
 * a RuntimeException. Log output goes to jMetal's shared Configuration logger and also to a file
 * handler kept in a static field, which is replaced on every run.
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
import jmetal.metaheuristics.nsgaII.NSGAII;
import jmetal.operators.crossover.CrossoverFactory;
import jmetal.operators.mutation.MutationFactory;
import jmetal.operators.selection.SelectionFactory;
import jmetal.qualityIndicator.QualityIndicator;
import jmetal.util.Configuration;
import jmetal.util.JMException;

import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.problems.AProblem;

public class NSGAII_main extends JMetalAlgorithm {
	/**
	 * Static, so every instance in the process shares the same logger reference.
	 */
	public static Logger logger_;
	/**
	 * Kept between runs so the next call to executeNSGAII can detach and close it before it opens
	 * a new log file.
	 */
	public static FileHandler fileHandler_;
	
	public NSGAII_main(String[] args) throws Exception {
		super(args);
	}

	public static void main(String[] args) {
		try {
			// get Parameters
			AbstractMain main = new NSGAII_main(args);
			main.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The failure is printed to stdout first, then rethrown unchecked with the original exception
	 * as its cause, so the caller still sees that the run failed.
	 */
	@Override
	protected void executeJMetalAlgo(ValuePresenter vp, AProblem problem) {
		try {
			executeNSGAII(vp, problem);
		} catch (SecurityException | ClassNotFoundException | IOException | JMException e) {
			System.out.println("[Error] Exception while executing NSGAII");
			throw new RuntimeException("Exception while executing NSGAII", e);
			
		}
	}
	/**
	 * @warning JMETAL parameters to execute are set only here
	 * @throws ClassNotFoundException 
	 * @throws JMException 
	 * @throws IOException 
	 * @throws SecurityException 
	 */
	private void executeNSGAII(ValuePresenter vp, Problem problem) throws SecurityException, IOException, JMException, ClassNotFoundException {
	    logger_ = Configuration.logger_;
	    // The log file is created in the working directory and attached to the logger shared
	    // through Configuration.
	    // the handler of an earlier run in this process is closed, so that its file is released
	    if (fileHandler_ != null) {
	    	logger_.removeHandler(fileHandler_);
	    	fileHandler_.close();
	    }
	    fileHandler_ = new FileHandler("NSGAII_main.log"); 
	    logger_.addHandler(fileHandler_);
		QualityIndicator indicators = null; 
		Algorithm algorithm = new NSGAII(problem);
		
		// pass all "jMetalParam." properties to the algorithm
		setJMetalParameters(algorithm, vp);
	    
		HashMap parameters;
		
		parameters = new HashMap(); 
		// SBX crossover is applied with probability 0.9 and distribution index 20.
		parameters.put("probability", 0.9);
		parameters.put("distributionIndex", 20.0);
		Operator crossover = CrossoverFactory.getCrossoverOperator("SBXCrossover", parameters);                   

		parameters = new HashMap(); 
		// The mutation probability is the inverse of the variable count. For example, 10 variables
		// give 0.1, so about one variable is mutated per solution. This is double division, so a
		// count of 0 gives Infinity rather than an exception.
		parameters.put("probability", 1.0/problem.getNumberOfVariables());
		parameters.put("distributionIndex", 20.0);
		Operator mutation = MutationFactory.getMutationOperator("PolynomialMutation", parameters);                    

		// BinaryTournament2 is built with a null parameter map.
		parameters = null ;
		Operator selection ;
		selection = SelectionFactory.getSelectionOperator("BinaryTournament2", parameters) ;                           
		
		
// Add the operators to the algorithm
		algorithm.addOperator("crossover",crossover);
		// The keys "crossover", "mutation" and "selection" must match the names NSGAII reads its
		// operators by.
		algorithm.addOperator("mutation",mutation);
		algorithm.addOperator("selection",selection);	

		algorithm.setInputParameter("indicators", indicators);

		// Execute the Algorithm
		long initTime = System.currentTimeMillis();
		// The timing covers only the algorithm's execute call, not the setup or the file output.
		SolutionSet population = algorithm.execute();
		long estimatedTime = System.currentTimeMillis() - initTime;

		 
	    logger_.info(new StringBuilder("Total execution time: ").append(estimatedTime).append("ms").toString());
	    
				
		
		//      Result messages
		logger_.info("Variables values have been writen to file VAR");
		// The file paths are relative, so both files are written to the working directory.
		population.printVariablesToFile("Parameters.txt");
		logger_.info("Objectives values have been writen to file FUN");
		population.printObjectivesToFile("Objectives.txt");

		if(indicators != null) {
			logger_.info("Quality indicators");
			logger_.info(new StringBuilder("Hypervolume: ").append(indicators.getHypervolume(population)).toString());
			logger_.info(new StringBuilder("GD         : ").append(indicators.getGD(population)).toString());
			logger_.info(new StringBuilder("IGD        : ").append(indicators.getIGD(population)).toString());
			logger_.info(new StringBuilder("Spread     : ").append(indicators.getSpread(population)).toString());
			logger_.info(new StringBuilder("Epsilon    : ").append(indicators.getEpsilon(population)).toString());

			// The output parameter is cast straight to Integer and unboxed.
			int evaluations = ((Integer)algorithm.getOutputParameter("evaluations")).intValue();
			logger_.info(new StringBuilder("Speed      : ").append(evaluations).append(" evaluations").toString());
		}
	}

}
