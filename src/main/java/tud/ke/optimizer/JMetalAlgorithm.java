package tud.ke.optimizer;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jmetal.core.Algorithm;
import jmetal.core.Solution;
import jmetal.core.SolutionSet;
import jmetal.util.Configuration;

import tud.ke.optimizer.eval.AObjectiveFunction;
import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.problems.AProblem;

/**
 * Collects one objective per property key starting with "optimizer.objective."; default properties
 * count too. Properties does not define enumeration order, so the order of the objectives is
 * unspecified.
 */
public abstract class JMetalAlgorithm extends AbstractMain {

	public JMetalAlgorithm(String[] args) throws Exception {
		super(args);
	}

	@Override
	protected void execute(ValuePresenter vp) throws ClassNotFoundException {
		Properties props = vp.opts;
		Enumeration<?> propnames = props.propertyNames();
		List<AObjectiveFunction> objectivefunctions = new ArrayList<AObjectiveFunction>();
		while(propnames.hasMoreElements()) {
			String prop = propnames.nextElement().toString();	
			if(prop.startsWith("optimizer.objective.")) {
				objectivefunctions.add(new AObjectiveFunction(props.getProperty(prop)));
			}
		}

		AProblem problem = new AProblem(vp, objectivefunctions);

		executeJMetalAlgo(vp, problem);
	}
	protected abstract void executeJMetalAlgo(ValuePresenter vp, AProblem problem);

	/**
	 * Passes all "jMetalParam." properties to the algorithm, with defaults for the population
	 * size and the evaluations.
	 */
	protected void setJMetalParameters(Algorithm algorithm, ValuePresenter vp) {
		Properties props = vp.opts;

		Enumeration<?> propnames = props.propertyNames();
		
		while (propnames.hasMoreElements()) {
	        String prop = propnames.nextElement().toString();
	        if (prop.startsWith("jMetalParam.")) {
	        	// The 12 characters cut off are the "jMetalParam." prefix, so
	        	// "jMetalParam.populationSize" is passed to the algorithm as "populationSize".
	        	algorithm.setInputParameter(prop.substring(12), vp.opts.getPropertyAs(prop));
			}
	          
	      }
		
	      // These defaults apply only when the option is absent, so they never overwrite a value
	      // set in the loop above.
	      if (!vp.opts.containsKey("jMetalParam.populationSize")) {
	    	  algorithm.setInputParameter("populationSize", 100);
			}
	      if (!vp.opts.containsKey("jMetalParam.maxEvaluations")) {
	    	  algorithm.setInputParameter("maxEvaluations", 25000);
			}
	}
	
	/**
	 * Each solution of the population is written to the file at path, one line each. An IOException
	 * is logged as severe and printed.
	 */
	public void printObjectivesToFile(String path, SolutionSet population) {    
		try {
			FileOutputStream fos = new FileOutputStream(path)     ;
			OutputStreamWriter osw = new OutputStreamWriter(fos)  ;
			BufferedWriter bw = new BufferedWriter(osw)           ;

			Iterator<Solution> solutionsList_ = population.iterator();
			while (solutionsList_.hasNext()) {
				String solution = solutionsList_.next().toString();
				bw.write(solution);
				bw.newLine();
			}
			bw.close();

		}       
		catch (IOException e) {
			Configuration.logger_.severe("Error acceding to the file");
			e.printStackTrace();
		}      

	}//printObjectivesToFile



}
