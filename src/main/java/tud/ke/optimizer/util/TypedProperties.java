/*
 * Properties subclass that reads files with backslashes kept literally, trims surrounding spaces
 * from values, and converts values to booleans, numbers or strings. The typed getters return -1 or
 * false with a printed warning when a key is missing.
 */
package tud.ke.optimizer.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

public class TypedProperties extends Properties{

	public TypedProperties() {
		super();
	}
	
	/**
	 * Copies only p's own entries; any defaults behind p are not carried over.
	 */
	public TypedProperties(Properties p) {
		super();
		
		for(Map.Entry<Object, Object> e : p.entrySet()){
			super.put(e.getKey(), e.getValue());
		}
	}
	
	/**
	 * This method is overwritten in order to replace \ (which is usually an escape symbol) by \\ 
	 */
	@Override
	public void load(InputStream fis) throws IOException{
		Scanner in = new Scanner(fis);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while(in.hasNext()){
			// Doubling each backslash before the standard parser runs keeps it as a literal
			// character, so a value written as a\b is read back as a\b; lines are re-joined with
			// newlines.
			out.write(in.nextLine().replace("\\", "\\\\").getBytes());
			out.write("\n".getBytes());
		}
		InputStream is = new ByteArrayInputStream(out.toByteArray());
		super.load(is);
	}
	
	@Override
	public String getProperty(String key){
		String p = super.getProperty(key);
		if(p==null){
			return null;
		}
		// Only space characters are removed, so tabs around a value stay.
		p=clearFromPreAndPostSpaces(p);
		
		return p;
	}
	
	public Object getPropertyAs(String key){
		String toReturn = getProperty(key);
		if(toReturn==null)
			return null;
		// Tried in order: boolean (case-insensitive), int, double, then the text itself, so "TRUE"
		// gives a Boolean, "42" an Integer, "4.2" a Double and "abc" a String.
		if(toReturn.toLowerCase().equals("true") || toReturn.toLowerCase().equals("false")) 
			return Boolean.parseBoolean(toReturn);
		else{
			try{
				return Integer.parseInt(toReturn);
			}catch(NumberFormatException e1){
				try{
					return Double.parseDouble(toReturn);
				}catch(NumberFormatException e2){
					return toReturn;
				}

				
			}
		}	
	}
	
	public float getPropertyAsFloat(String key){
		String p = super.getProperty(key);
		if(p==null){
			System.out.println("\n[WARNING] Requested property was not set - enum: "+ key +" | returning -1 instead" );
			return -1f;
		}
		p=clearFromPreAndPostSpaces(p);
		
		// Text that is not a number throws NumberFormatException.
		return Float.parseFloat(p);
	}
	
	public double getPropertyAsDouble(String key){
		String p = super.getProperty(key);
		if(p==null){
			System.out.println("\n[WARNING] Requested property was not set - enum: "+ key +" | returning -1 instead" );
			return -1d;
		}
		p=clearFromPreAndPostSpaces(p);
		
		return Double.parseDouble(p);
	}
	
	public int getPropertyAsInt(String key){
		String p = super.getProperty(key);
		if(p==null){
			System.out.println("\n[WARNING] Requested property was not set - enum: "+ key +" | returning -1 instead" );
			// A missing key returns the same -1 as a stored -1; SSHConnector relies on it to
			// detect an unset walltime.
			return -1;
		}
		p=clearFromPreAndPostSpaces(p);
		
		return Integer.parseInt(p);
	}

	
	public boolean getPropertyAsBoolean(String key){
		String p = super.getProperty(key);
		if(p==null){
			System.out.println("\n[WARNING] Requested property was not set  - enum: "+ key +" | returning false instead" );
			return false;
		}
		p=clearFromPreAndPostSpaces(p);
		
		// Any text other than true, in any letter case, parses as false.
		return Boolean.parseBoolean(p);
	}

	private String clearFromPreAndPostSpaces(String toClear){		
		while (toClear.startsWith(" ")) {
			toClear = toClear.substring(1);
		}
		while (toClear.endsWith(" ")) {
			toClear = toClear.substring(0, toClear.length()-1);
		}
		
		return toClear;
	}
	
	
	
}
