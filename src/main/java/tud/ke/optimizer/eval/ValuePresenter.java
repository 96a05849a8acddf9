/*
 * Loads the optimizer's input properties file and turns every entry whose key does not contain
 * "optimizer" into a search parameter. Values written as "a>b" become real ranges and "a>>b" real
 * ranges with squared grid spacing. Values like "x|y|z", "a>b#n" and "a>>b#n" become ordinal lists
 * whose integer range is 0..count-1. Parameters are addressed by their position in the sorted key
 * set of minMap; every index-based getter maps the index to a key through that set. The
 * constructor registers the instance for the current thread before parsing entries.
 */
package tud.ke.optimizer.eval;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import tud.ke.optimizer.ConfigurationBridge;
import tud.ke.optimizer.Random_main;
import tud.ke.optimizer.util.SSHConnector;
import tud.ke.optimizer.util.TypedProperties;

/**
 * handles local optimizer variables and presents them accordingly to points in the optimizer
 */
public class ValuePresenter {
	
	/**
	 * Each thread sees its own presenter; getInstance returns null on a thread where setInstance
	 * was never called.
	 */
	public static ThreadLocal<ValuePresenter> instances = new ThreadLocal<ValuePresenter>();	
	
	public static ValuePresenter getInstance(){
		return instances.get();
	}
	
	public static void setInstance(ValuePresenter inst){
		instances.set(inst);
	}
	
	public TypedProperties opts = new TypedProperties();
	protected TreeMap<String, Float> minMap = new TreeMap<String, Float>(), maxMap = new TreeMap<String, Float>();		
	protected TreeMap<String, String[]> ordinalMap = new TreeMap<String, String[]>();
	protected List<String> expScaling = new ArrayList<String>();
	protected int intVars = 0, realVars = 0;
	protected Random rnd;	
	protected String idString;
	
	/**
	 * @param fileName - The inputs file 
	 * @throws Exception
	 */
	public ValuePresenter(String fileName, ConfigurationBridge myConfig) throws Exception {
		// A missing or unreadable file is only printed, leaving opts empty.
		try (FileInputStream in = new FileInputStream(fileName)) {
			opts.clear();
			opts.load(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//Fix seed for reproducability
		if(opts.getProperty("optimizer.seed")!=null)
			rnd = new Random(opts.getPropertyAsInt("optimizer.seed"));
		else
			rnd = new Random();

		// update procs if threading is used, i.e. procs/threads
		Integer procs = null;
		// Example: procs 8 with threading 4 gives ProcCount 2; a threading value of -1 counts as
		// 1, and any parsing failure leaves ProcCount empty.
		try{
			String procString = opts.getProperty("optimizer.procs");
			if(procString!=null && !procString.equals("")){
				procs = Integer.parseInt(procString);

				Integer threads = myConfig.getPropertyAsInt(ConfigurationBridge.Parameter.threading);
				if(threads == -1)
					threads = 1;

				procs  = procs /threads;
			}
		}catch(Exception e){
			procs = null;
		}
		if(procs != null)
			myConfig.setProperty(ConfigurationBridge.Parameter.ProcCount, procs.toString());
		else
			myConfig.setProperty(ConfigurationBridge.Parameter.ProcCount, "");


		List<Map.Entry<Object, Object>> elements = new ArrayList<Map.Entry<Object,Object>>(opts.entrySet());

		// Sorting by key makes the entry order, and hence parameter indices, independent of the
		// hash order of the properties.
		Collections.sort(elements,  new Comparator<Map.Entry<Object,Object>>() {
			@Override
			public int compare(Map.Entry<Object, Object> o1,
					Map.Entry<Object, Object> o2) {
				return o1.getKey().toString().compareTo(o2.getKey().toString());
			}});


		setInstance(this);
		
		for(Map.Entry<Object, Object> e : elements){ 
			
			//skip internal properties
			if(e.getKey().toString().contains("optimizer")) 
				continue;
			
			// special symbols replacement
			String[] replaced = replaceReservered(e.getKey().toString(), e.getValue().toString());
			String key = replaced[0];
			String val = replaced[1];
			
			// A value without "#" has no second part, so parsing it throws and isDivision becomes
			// false.
			String[] divisionSplit = val.split("#");
			
			// check if it has #,Number
			
			boolean isDivision = true;
			try {
				Integer.parseInt(divisionSplit[1]);
			} catch (Exception e2) {
				isDivision = false;
			}
			// if so
			if (isDivision && divisionSplit.length == 2) {
				//number of division
				int numDivisions = Integer.parseInt(divisionSplit[1]); 

				// Only ranges can be discretized; a non-range value with a numeric "#" suffix
				// registers nothing.
				if(divisionSplit[0].contains(">")){
					//check if > or >>
					ArrayList<String> valueList = new ArrayList<>();
					if (divisionSplit[0].contains(">>")) {
						String[] minAndMax = divisionSplit[0].split(">>");
						float min = Float.parseFloat(minAndMax[0]);
						float max = Float.parseFloat(minAndMax[1]);
						//add numDivisions-values
						for (int i = 0; i < numDivisions; i++) {
							// Squared spacing: "0>>1#3" yields 0, 0.25 and 1, while the linear
							// branch below yields 0, 0.5 and 1 for "0>1#3".
							valueList.add(String.valueOf((float) (Math.pow(((1f / (numDivisions-1)) * i), 2) * (max-min) + min)));
						}
						}
					else {
						String[] minAndMax = divisionSplit[0].split(">");
						float min = Float.parseFloat(minAndMax[0]);
						float max = Float.parseFloat(minAndMax[1]);
						//add numDivisions-values
						for (int i = 0; i < numDivisions; i++) {
							valueList.add(String.valueOf((1f / (numDivisions-1)) * i * (max-min) + min));
						}
						} 
					String[] value= valueList.toArray(new String[valueList.size()]);
						
						
						// A discretized range is stored as an ordinal parameter indexed 0..n-1.
						minMap.put(key, 0f);
						maxMap.put(key, value.length-1f);
						ordinalMap.put(key, value);
						intVars++;
					
				}
				
			} 
			// otherwise a plain range or a list of values
			else {
				if (divisionSplit[0].contains(">")) {
					String[] value;
					if (divisionSplit[0].contains(">>")) {
						expScaling.add(key);
						value = divisionSplit[0].split(">>");
						
					} else
						value = divisionSplit[0].split(">");

					// An open range such as "5>" splits to one part, so its maximum becomes NaN.
					if (value.length == 1)
						value = new String[] { value[0], "NaN" };

					minMap.put(key, Float.parseFloat(value[0]));
					maxMap.put(key, Float.parseFloat(value[1]));
					realVars++;
				}

				else if (divisionSplit[0].contains("|")) {
					// Example: "a|b|c" gives min 0, max 2 and the three strings as its values.
					String[] value = divisionSplit[0].split("\\|");

					minMap.put(key, 0f);
					maxMap.put(key, value.length-1f);
					ordinalMap.put(key, value);
					intVars++;

				}
			}
		}
		
		//adjust number of evaluations
		if(realVars==0){
			// With only ordinal parameters, the evaluation count becomes the full grid size, e.g.
			// lists of 3 and 4 values give 12.
			Integer cnt = 1;
			for(String[]v : ordinalMap.values())
				cnt *= v.length;
			
			opts.setProperty("optimizer.evaluations", cnt.toString());
		}

		DateFormat dateFormat = new SimpleDateFormat("MM-dd_HH-mm-ss");
	    Date date = new Date();
	    
		idString = myConfig.getProperty(ConfigurationBridge.Parameter.Problem)+"_"+dateFormat.format(date);
		
	}
	
	/**
	 * A "[DIR]" key is replaced by its remaining name, and its value by a "|"-separated list of
	 * the directory's files. Locally these are listed with File; remotely via ls, where each name
	 * is appended directly to the given path.
	 */
	private String[] replaceReservered(String key, String value) throws Exception {

		// if key starts with "[DIR]" then set the value to the filenames of all the
		// contained files
		if(key.startsWith("[DIR]")){
			String v = "";
			if(opts.getProperty("optimizer.jar").equals("local")){

				File f = new File(value);
				File[] list = f.listFiles();
				for(File fl : list)
					v +=fl.toString().replace("\\", "/")+"|";

			}else{
				String [] fileList = SSHConnector.getInstance().executeCmdwithResult("ls "+value, true).split("\n");

				for(String fl : fileList)
					v +=value+fl.replace("\\", "/")+"|";
			}
			// An empty folder gives an empty value.
			value = v.isEmpty() ? v : v.substring(0, v.length()-1);
			key = key.substring(5,key.length());
		}
		
		return new String[]{ key,value};		
	}
	
	public String getIDString(){
		return idString;
	}
	
	public int getNumberOfIntVariables(){
		return intVars;
	} 

	public int getNumberOfRealVariables(){
		return realVars;
	}

	public float getMinValue(int i) {
		return minMap.get(minMap.keySet().toArray()[i]);		
	}

	public float getMaxValue(int i) {
		// maxMap holds the same keys as minMap, so indexing through minMap's key set addresses the
		// same parameter.
		return maxMap.get(minMap.keySet().toArray()[i]);		
	}


	public boolean isIntVariable(int i) {
		return ordinalMap.containsKey(minMap.keySet().toArray()[i]);		
	}
	
	/**
	 * Collects the positions of the ordinal parameters in index order.
	 */
	public int[] getIntVariableIDs() {
		int[] ids = new int[ordinalMap.size()];
		
		int j = 0;
		
		Object[] keySet = minMap.keySet().toArray();
		for(int i = 0; i<minMap.size();i++) {
			
			if(ordinalMap.containsKey(keySet[i])) {
		
				ids[j] = i;
				j++;
			}
			
		}
		
		return ids;		
	}
	
	/**
	 * For an ordinal parameter the maximum index equals the value count minus one.
	 */
	public int getStepsForIntVariable(int i) {
		
		if(!ordinalMap.containsKey(minMap.keySet().toArray()[i]))
			return -1;
		
		return (int)getMaxValue(i);		
	}

	/**
	 * An ordinal parameter yields one of its stored strings, chosen uniformly; a real one yields a
	 * uniform float in [min, max).
	 */
	public Object getRandomValue(int i) {
		Float max = getMaxValue(i);
		Float min = getMinValue(i);
		
		if(isIntVariable(i))
			return ordinalMap.get(minMap.keySet().toArray()[i])[rnd.nextInt(max.intValue()+1)];
		
		return rnd.nextFloat()*(max-min)+min;				
	}

	public Object getGridValue(int i, int step, int maxStep) {
		Float max = getMaxValue(i);
		Float min = getMinValue(i);
		
		boolean isInt = isIntVariable(i);
		
		if(isInt){
			// The stored value is only returned when maxStep matches the ordinal's maximum index;
			// otherwise an error is logged and a numeric value is interpolated instead.
			if(maxStep == max.intValue())
				return ordinalMap.get(minMap.keySet().toArray()[i])[step];
		
			Random_main.logger.info("[ERROR] Request incompatible stepwide for int/ordinal parameter.\n");
		}
		
		
		if(step == 0)
			return min;
		
		if(step == maxStep)
			return max;
		
		if(expScaling.contains(getParameter(i)))
			return (float)(Math.pow(((1f/maxStep)*step), 2) * (max-min)+min);		
		
		
		// Example: min 0, max 10, maxStep 4 and step 2 give 5 here, and 2.5 on the squared path
		// above.
		return ((1f/maxStep)*step) * (max-min)+min;				
	}


 

	public String getParameter(int i) {
		return (String)minMap.keySet().toArray()[i];
	}

	public Object getProperty(String property) {
		Object ret =opts.get(property);
		// A missing property prints a warning and returns null.
		if(ret == null)
			System.out.println("\n[WARNING] Requested optimizer property was not set: "+property);
		
		return ret;
	}
	

}
