/*
 * Holds a list of float values with optional integer keys, built empty, from a number string or
 * from a Hermite. getVal treats a one-element list as the same value for every index, and toString
 * prints each value with its key as value@key.
 */
package com.ellanix.shake;

public class Value {

	
	public float vals[] = new float[0];
	public int keys[] = new int[0];
	public int size=0;
	
	public float getVal(int i){
		if(vals.length==1)
			return vals[0];
		return vals[i];
	}
	
	public String toString(){
		StringBuffer s = new StringBuffer();
		s.append("[");
		for(int i=0;i<vals.length;i++){
			s.append(vals[i]);
			if(i<keys.length)
				s.append("@"+keys[i]);
			if(i!=vals.length-1)
				s.append(" ");
		}
		s.append("]");
		return s.toString();
	}
	
	public Value(){}

	/**
	 * Unparseable text gives 0 instead of an exception.
	 */
	public Value(String inp){
		// inp is parsed as a single number
		vals = new float[1];
		keys = new int[1];
		keys[0] = 1;
		size=1;
		try{
			vals[0]=new Float(inp).floatValue();
		} catch(NumberFormatException e){
			vals[0]=0;
		}
	}

	public Value(Hermite t){
		// Shares the Hermite's arrays instead of copying them, so later changes to either object
		// show in both.
		vals = t.vals;
		keys = t.keys;
		size=vals.length;
	}

}
