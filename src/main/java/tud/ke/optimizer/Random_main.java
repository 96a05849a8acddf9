/*
 * Random search: for the number of runs given by optimizer.evaluations, it draws a random value
 * for every real and int variable and passes the name/value list to doIt. Each iteration is
 * independent of the ones before it.
 */
package tud.ke.optimizer;

import java.util.LinkedList;

import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.util.Pair;

public class Random_main extends AbstractMain {

	public Random_main(String[] args) throws Exception {
		super(args);
	}

	public static void main(String[] args) {
		try {
			// get Parameters
			AbstractMain main = new Random_main(args);
			main.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void execute(ValuePresenter vp) throws Exception {
		// The property must hold a decimal integer string; parseInt throws if it is missing or
		// malformed.
		int max = Integer.parseInt((String) vp.getProperty("optimizer.evaluations"));
		int vars = (vp.getNumberOfRealVariables() + vp.getNumberOfIntVariables());

		for(int i = 0; i < max; i++) {
			LinkedList<Pair<String, Object>> values = new LinkedList<>();

			for(int j = 0; j < vars; j++) {
				values.add(new Pair<>(vp.getParameter(j), vp.getRandomValue(j)));
			}

			// The third argument is true for every iteration except the last. For example, max = 3
			// gives true, true, false.
			doIt(values, false, i < max - 1);
		}
	}
}
