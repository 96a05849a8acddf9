/*
 * Adapts a set of configurable parameters into a jMetal optimization problem. The constructor lays
 * out the decision variables and sets their bounds: discrete ones come first, in the order given
 * by vp.getIntVariableIDs(), and the remaining IDs follow in ascending order. evaluate turns a
 * candidate solution back into (parameter name, value) pairs and runs one experiment with them
 * through doIt. It then reads one objective per AObjectiveFunction, in list order.
 */
package tud.ke.optimizer.problems;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import jmetal.core.Problem;
import jmetal.core.Solution;
import jmetal.core.Variable;
import jmetal.encodings.solutionType.IntRealSolutionType;
import jmetal.encodings.solutionType.RealSolutionType;
import jmetal.util.JMException;

import tud.ke.optimizer.AbstractMain;
import tud.ke.optimizer.eval.AObjectiveFunction;
import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.util.Pair;

public class AProblem extends Problem{

	private static final long serialVersionUID = -3127807353369742217L;
	private ValuePresenter vp;
	private List<AObjectiveFunction> objectiveFunctions;
	private List<Integer> discreteIDs;
	private List<Integer> realIDs;
	/**
	 * Incremented once per evaluate call, before the run starts, so it counts evaluations begun.
	 */
	public int counter=0;


	public AProblem(ValuePresenter vp,List<AObjectiveFunction> objectiveFunctions) throws ClassNotFoundException {
		// Calculate the number of variables
		int intVars = vp.getNumberOfIntVariables();
		int realVars = vp.getNumberOfRealVariables();
		this.numberOfVariables_ = intVars + realVars;

		this.upperLimit_ = new double[this.numberOfVariables_];
		this.lowerLimit_ = new double[this.numberOfVariables_];

		int[] tmp = vp.getIntVariableIDs();
		discreteIDs = new ArrayList<Integer>();
		for(int i=0;i<tmp.length;i++){
			this.discreteIDs.add(tmp[i]);
		}

		this.realIDs = new ArrayList<Integer>();
		// Every index below the variable count that is not a discrete ID counts as real; with 5
		// variables and discrete IDs {1,3}, realIDs becomes [0,2,4].
		for(int i=0;i<this.numberOfVariables_;i++){
			if(!this.discreteIDs.contains(i)){
				this.realIDs.add(i);
			}
		}

		// Discrete parameters are either encoded as reals and truncated in evaluate, or as jMetal
		// integer variables; with no integer variables at all the real encoding is used.
		if (vp.opts.getPropertyAsBoolean("jMetal.IntAsReal") || intVars==0) {
			this.solutionType_ = new RealSolutionType(this);

			for(int i=0;i<this.discreteIDs.size();i++){
				// With a maximum index of 4 the upper bound becomes about 4.99999999999, so
				// truncating a draw from [0, bound) gives each of 0..4 an almost equal share, and
				// the int cast of the bound in evaluate still yields 4.
				this.lowerLimit_[i] = 0;
				// substract small value, because rounding would otherwise distort
				// the distribution of values
				this.upperLimit_[i] = vp.getMaxValue(this.discreteIDs.get(i)) + 1.0f - 1e-11;
			}

		}
		else {
			this.solutionType_ = new IntRealSolutionType(this,intVars, realVars);

			for(int i=0;i<this.discreteIDs.size();i++){
				this.lowerLimit_[i] = 0;
				this.upperLimit_[i] = vp.getMaxValue(this.discreteIDs.get(i));
			}
		}

		// Real variables sit after the intVars discrete slots, with bounds taken from vp for their
		// own IDs.
		for(int i=0;i<this.realIDs.size();i++){
			this.lowerLimit_[i + intVars] = vp.getMinValue(this.realIDs.get(i));
			this.upperLimit_[i + intVars] = vp.getMaxValue(this.realIDs.get(i));
		}
		this.objectiveFunctions = objectiveFunctions;
		this.vp=vp;
		// One objective per objective function, in list order, and no constraints.
		numberOfObjectives_ = this.objectiveFunctions.size();
		numberOfConstraints_ = 0;
		problemName_ = "avgSuccTerminalPolicy4Gridworld";
	}

	public AProblem(ValuePresenter vp) throws ClassNotFoundException {
		// Calculate the number of variables
				int intVars = vp.getNumberOfIntVariables();
				int realVars = vp.getNumberOfRealVariables();
				this.numberOfVariables_ = intVars + realVars;

				this.solutionType_ = new RealSolutionType(this);

				this.upperLimit_ = new double[this.numberOfVariables_];
				this.lowerLimit_ = new double[this.numberOfVariables_];

				for(int i=0;i<this.numberOfVariables_;i++){
					this.lowerLimit_[i] = vp.getMinValue(i);
					this.upperLimit_[i] = vp.getMaxValue(i);
				}
	}

	protected void doIt(LinkedList<Pair<String, Object>> values) throws Exception {
		AbstractMain.doIt(values,false,false);
	}


	@Override
	public void evaluate(Solution solution) throws JMException {
		System.out.println("Evaluating....");
		Variable[] decisionVariables = solution.getDecisionVariables();
		LinkedList<Pair<String, Object>> values = new LinkedList<Pair<String, Object>>();
		for(int i=0;i<this.discreteIDs.size();i++){
			// Going through toString and a double parse works for both encodings; the cast
			// truncates, so 2.7 selects grid index 2.
			int rounded = (int) Double.parseDouble(decisionVariables[i].toString());
			values.add(new Pair<String, Object>(vp.getParameter(this.discreteIDs.get(i)), vp.getGridValue(this.discreteIDs.get(i), rounded,
					(int) this.upperLimit_[i])));
		}

		for(int i=0;i<this.realIDs.size();i++){
			// Real values are passed on in text form, read from the slots that follow the discrete
			// ones.
			values.add(new Pair<String, Object>(vp.getParameter(this.realIDs.get(i)), decisionVariables[this.discreteIDs.size() + i].toString()));
		}

		counter++;
		// A failed run is only printed; the objectives below are still read from the functions.
		try{
			doIt(values);
		}catch(Exception e){
			e.printStackTrace();
		}

		int i = 0;
		// Objective i is set from the i-th function's current value, parsed from its text.
		for(AObjectiveFunction o : this.objectiveFunctions){
			solution.setObjective(i, Double.parseDouble(o.getValue().toString()));
			i++;
		}
	}

}
