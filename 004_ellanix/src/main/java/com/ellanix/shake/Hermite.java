package com.ellanix.shake;

// A Hermite curve of a Shake script, Hermite(0,[v@key,...]): the value at each key frame.
public class Hermite {

	public float vals[] = new float[0];
	public int keys[] = new int[0];

}
