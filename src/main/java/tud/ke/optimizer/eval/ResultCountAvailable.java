package tud.ke.optimizer.eval;

public class ResultCountAvailable extends AObjectiveFunction {
	
	public ResultCountAvailable(String sqlquery) {
		super(sqlquery);
	}
	
	/**
	 * get the number of finished experiments out of the experiments of a parameter set 
	 */
	@Override
	public Object getValue() {
		Object o = super.getResultSupressedOLD("nrExperiments");
		
		// A missing count or a failed query counts as 0 finished experiments.
		if(o==null)
			return 0;
		
		return Integer.parseInt(o.toString());
	}	

}
