/*
 * Chooses and starts an optimizer front end. It reads only the second of the three config paths,
 * looks up optimizer.algorithm without regard to case, and builds the matching AbstractMain
 * subclass. That subclass gets the same argument array and is then started.
 */
package tud.ke.optimizer;

import java.io.FileInputStream;

import tud.ke.optimizer.util.TypedProperties;

public class Algorithmchooser_main {
	public static void main (String args[]) {
		try {
			AbstractMain main = createMain(args);
			main.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static AbstractMain createMain(String[] args) throws Exception {
		// default args
		if (args.length < 3) {
			// With fewer than three arguments, every given argument is replaced by the three
			// default paths. Only index 1 is read here; the whole array is passed to the chosen
			// main.
			args = new String[] {"config/default.cfg", "config/opt.cfg", "config/connect.cfg"};
		}
		TypedProperties opts = new TypedProperties();
		opts.clear();	
		try (FileInputStream in = new FileInputStream(args[1])) {
			opts.load(in);
		}
		
		
		// An empty value is treated like a missing key. Any name outside the five listed ones also
		// ends in an exception, which main prints.
		if (opts.containsKey("optimizer.algorithm") && !opts.getProperty("optimizer.algorithm").equals("")) {

			String toExecute = opts.getProperty("optimizer.algorithm").toLowerCase();
			
			if(toExecute.equals("nsgaii")) {
				return new NSGAII_main(args);
			} else if(toExecute.equals("smsemoa")) {
				return new SMSEMOA_main(args);
			} else if(toExecute.equals("tpe")) {
				return new TPE_main(args);
			} else if(toExecute.equals("gridsearch")) {
				return new GridSearch_main(args);
			} else if(toExecute.equals("random")) {
				return new Random_main(args);
			} else {
				throw new Exception("ERROR: " + toExecute + " is not an implemented algorithm. " +
						"Available are: nsgaii, smsemoa, tpe, gridsearch, random");
			}
		} else {
			throw new Exception ("ERROR: optimizer.algorithm not set!");
		}
		
	}
}
