/*
 * Groups six public float parameters in a plain data holder with no behaviour.
 */
package com.ellanix;

public class LogLinParams
	{
	public float scale;
	public float offset;
	public float filmGamma;
	public float refBlack;
	public float refWhite;
	public float dspGamma;
	}
