package tud.ke.optimizer.problems;

import java.util.List;

import tud.ke.optimizer.TPE_main;
import tud.ke.optimizer.eval.ValuePresenter;

/**
 * The gateway's entry point: the Python side calls it for the budget and for each evaluation.
 */
public class PythonConnecter {
	private final TPE_main tpe;
	private final int evaluations;

	public PythonConnecter(TPE_main tpe) {
		this.tpe = tpe;
		this.evaluations = ValuePresenter.getInstance().opts.getPropertyAsInt("optimizer.evaluations");
	}

	public int getEvaluations() {
		return evaluations;
	}

	/**
	 * Evaluates one point, int indices first and then reals, and returns its loss.
	 */
	public double doIt(List<Object> args) throws Exception {
		return tpe.doIt(args);
	}
}
