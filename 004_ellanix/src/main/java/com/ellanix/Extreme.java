package com.ellanix;

/**
 * Keeps a running min and max. Both fields mean nothing until data() has been called at least
 * once.
 */
class Extreme
	{
	public float min;
	public float max;
	boolean  firstTime = true;

	public void data(float f)
		{
		if(firstTime)
			{
			min = max = f;
			firstTime = false;
			}
		else
			{
			if(f<min)
				min = f;
			else // mutually exclusive with min if -- could be equal
			if(f>max)
				max = f;
			}
		}
	}
