package tud.ke.optimizer;

import java.util.LinkedList;

import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.util.Pair;

public class GridSearch_main extends AbstractMain{

	public GridSearch_main(String[] args) throws Exception {
		super(args);
	}

	public static void main (String args[]) {
		try {
			AbstractMain main = new GridSearch_main(args);
			main.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	@Override
	protected void execute(ValuePresenter vp) throws Exception {


		// The budget is first divided by the number of integer combinations, product(max+1), and
		// the rest is spread evenly over the real variables. Example: 1000 evaluations, one int
		// var with max 1, and 2 real vars gives 500 left, floor(sqrt(500)) = 22 per real var, and
		// 22*22*2 = 968 tests.
		int max = Integer.parseInt((String)vp.getProperty("optimizer.evaluations"));
		
		int varsTotal = vp.getNumberOfRealVariables() + vp.getNumberOfIntVariables();
		int varsReal = vp.getNumberOfRealVariables();

		int intVarSpace = 1;
		for(int id : vp.getIntVariableIDs())
			intVarSpace *= (vp.getMaxValue(id)+1);


		max /= intVarSpace;
		// At least one test per continuous variable, even when the budget does not cover the
		// integer combinations.
		int perVar = Math.max(1, (int)Math.floor(Math.pow(max, 1f/varsReal)));
		logger.info("Tests per continuous variable: "+ perVar+"\n");
		logger.info("Total tests: " + Math.pow(perVar, varsReal)*intVarSpace+"\n");
		int[] index = new int[varsTotal];
		boolean hasNext = true;
		int offset = 0;
		if(vp.getProperty("optimizer.offset")!=null)
		{
			offset = Integer.parseInt((String)vp.getProperty("optimizer.offset"));
		}
		while(hasNext) {
			LinkedList<Pair<String, Object>> values = new LinkedList<Pair<String, Object>>();

			for(int j = 0; j<varsTotal; ++j) {
				if(vp.isIntVariable(j))
					values.add(new Pair<String, Object>(vp.getParameter(j), vp.getGridValue(j, index[j], (int)vp.getMaxValue(j))));
				else
					values.add(new Pair<String, Object>(vp.getParameter(j), vp.getGridValue(j, index[j], perVar-1)));
			}	
			// advance the grid index like an odometer; wrapping past the last variable ends the search
			int ci = 0;
			if(varsTotal==0)
				hasNext = false;
			else
			{
				// Index 0 is the fastest-moving digit. Int variables run up to getMaxValue, real
				// ones up to perVar-1. After the final wrap, index[0] is bumped once more, but the
				// loop has already ended.
				while(hasNext && ((vp.isIntVariable(ci) && index[ci] == (int)vp.getMaxValue(ci)) || (!vp.isIntVariable(ci) && index[ci] == perVar -1))) {
					index[ci] = 0;
					++ci;
					if(ci==index.length) {
						ci = 0;
						hasNext = false;
					}
				}		
				++index[ci];
			}

			// The first optimizer.offset grid points are counted through execMain.offsetSkip but
			// not evaluated. doIt gets hasNext, which is false only for the last point.
			if(offset>0)
			{
				--offset;
				execMain.offsetSkip();
			}
			else
				doIt(values, false, hasNext);


		}
	}

}
