package tud.ke.optimizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import py4j.GatewayServer;

import tud.ke.optimizer.eval.AObjectiveFunction;
import tud.ke.optimizer.eval.ValuePresenter;
import tud.ke.optimizer.problems.PythonConnecter;
import tud.ke.optimizer.util.ConnectConfiguration;
import tud.ke.optimizer.util.Pair;

public class TPE_main extends AbstractMain {
        /**
         * These are static so the shutdown hook and the gateway callbacks reach the same objects.
         */
        private static GatewayServer gatewayServer;
        private static ValuePresenter vp;
        private static ConnectConfiguration cc;
        private List<Integer> discreteIDs;
        private List<Integer> realIDs;
        List<AObjectiveFunction> objectivefunctions;
        
        //subclass to shutdown the gateway server upon exiting
        public class ShutDownHook extends Thread {
            @Override
            public void run() {
           	 	gatewayServer.shutdown();
            }
          }
    
        public TPE_main(String[] args) throws Exception {
                super(args);
        }
        
        public static void main(String[] args) throws IOException {
                try {
                        // get Parameters
                                AbstractMain main = new TPE_main(args);
                                main.start();
                } catch (Exception e) {
                        e.printStackTrace();
                }
          }
        
        //executes the objective('loss') function with value args, as obtained by TPE
        public double doIt(List<Object> args) throws Exception{
                LinkedList<Pair<String, Object>> values = new LinkedList<>(); 
     
                for(int i = 0; i < discreteIDs.size(); i++){
                	System.out.println("args : "+args.get(i));
           			// args holds one grid index for each int variable, in discreteIDs order,
           			// followed by the real values in realIDs order. The index must be an Integer
           			// from 0 to the last index that getStepsForIntVariable returns.
           			values.add( new Pair<>(vp.getParameter(discreteIDs.get(i)),vp.getGridValue(discreteIDs.get(i), (int) args.get(i), vp.getStepsForIntVariable(discreteIDs.get(i)))));
           		}   
                
                for(int i = 0; i < realIDs.size(); i++){
            		values.add(new Pair<>(vp.getParameter(realIDs.get(i)), args.get(discreteIDs.size() + i)));
            	}
		
                // The shared instances are set again before every evaluation, because this call
                // arrives from Python through the gateway.
                ValuePresenter.setInstance(vp);
                ConnectConfiguration.setInstance(cc);
				
             
                AbstractMain.doIt(values, false, false);
                
        		// Only the first objective is returned to TPE. Properties enumeration order is not
        		// defined, so with several objectives the one returned is not fixed.
        		return ((double) objectivefunctions.get(0).getValue());
        	}
        
       
      //start the gateway server and connect it to this instance of TPE_main
      private void startpy4j() {
    	System.out.println("starting py4j");
        // The Python script must connect to this same port.
        gatewayServer = new GatewayServer(new PythonConnecter(this), 25335);
        gatewayServer.start();
        System.out.println("started py4j");
      }

       
   	 
   private void runPythonCode() throws  IOException, InterruptedException{
	   //path to python script, relative to the project root as the working folder
	   String pythonScriptPath = "pythoncode/hyperopt_main.py";
  
	   //set the arguments to be fed to the python script
       String[] cmd = new String[4];
       
       cmd[0] = "python";
       cmd[1] = pythonScriptPath;
       cmd[2] = "--integers";
       // The arguments look like "--integers 5 3" and "--reals 0.0 1.0 2.0 8.0", with one min/max
       // pair per real variable.
       for( int i : discreteIDs){
    	 
    	    cmd[2] += " " + vp.getStepsForIntVariable(i);
       }
       cmd[3] = "--reals";
       for( int i : realIDs){
    	    cmd[3] += " " + vp.getMinValue(i) + " " + vp.getMaxValue(i);
       }
       
       // create runtime to execute external command
       Runtime rt = Runtime.getRuntime();
       // shutdown hook closes the py4j gateway server when the run terminates
       rt.addShutdownHook(new ShutDownHook());
       // exec splits this string on whitespace, so no path or argument may contain spaces.
       Process pr = rt.exec(cmd[0] + " " + cmd[1] + " " + cmd[2] + " " + cmd[3]);
       
       // retrieve output from python script
       BufferedReader bfr = new BufferedReader(new InputStreamReader(pr.getInputStream()));
       String line = "";
       // Stderr is read on its own thread at the same time, so that a full stderr pipe never
       // blocks the script.
       BufferedReader bfr2 = new BufferedReader(new InputStreamReader(pr.getErrorStream()));
       Thread errReader = new Thread(() -> {
           try {
               String line2 = "";
               while ((line2 = bfr2.readLine()) != null) {
                   // display the errors from the python script to system output 
                   System.out.println("printed error from python: " + line2);
               }
           } catch (IOException e) {
               e.printStackTrace();
           }
       });
       errReader.start();
       // Reading stdout to the end also waits for the whole Python run, and every evaluation
       // happens during this loop.
       while ((line = bfr.readLine()) != null) {
           // display the output from the python script to system output
           System.out.println("printed from python: " + line);
       }
       errReader.join();
      
      }

   @Override
   protected void execute(ValuePresenter vp)  {
         
         try {
        	 
        	 TPE_main.vp = vp;
        	 cc = ConnectConfiguration.getInstance();
        	 // Objectives and variable IDs must exist before the gateway starts, because Python
        	 // calls doIt through it.
        	 setupObjectiveFunctions();
             setupVariables();
             
             startpy4j();
        	 System.out.println("running pythoncode");
             runPythonCode();
             gatewayServer.shutdown();
        	 } catch (IOException | InterruptedException e) {
        		 // Only runPythonCode throws these, and it runs after startpy4j, so gatewayServer is
        		 // set here.
        		 gatewayServer.shutdown();
        		 e.printStackTrace();
        	 }
         
     }
   
   private void setupVariables(){
		int intVars = vp.getNumberOfIntVariables();
        int realVars = vp.getNumberOfRealVariables();
        int numberOfVariables_ = intVars + realVars;

        int[] tmp = vp.getIntVariableIDs();
        discreteIDs = new ArrayList<Integer>();
       	for(int i = 0; i< tmp.length; i++){
       		discreteIDs.add(tmp[i]);
       	}
       	
       	realIDs = new ArrayList<Integer>();
       	for(int i = 0; i < numberOfVariables_; i++){
       		// Every index that is not an int ID counts as real. With 4 variables and int IDs [1,
       		// 3], realIDs is [0, 2].
       		if (!discreteIDs.contains(i)){
       			realIDs.add(i);
       		}
       	}
		
	}
   
   private void setupObjectiveFunctions() {
	   Properties props = vp.opts;
	  
		Enumeration<?> propnames = props.propertyNames();
		objectivefunctions = new ArrayList<>();
		
		while (propnames.hasMoreElements()) {
			String prop = propnames.nextElement().toString();
			if (prop.startsWith("optimizer.objective.")) {
				objectivefunctions.add(new AObjectiveFunction(props.getProperty(prop)));
			}
		}
		
	}
  
   

}
