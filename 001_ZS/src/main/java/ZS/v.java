package ZS;

import zlib.zliberror;

/**
 * Every method returns a newly allocated array and never writes to the arrays it is given.
 */
public final class v
{
	
	/*	Fill array with auto index (0-based).  Returned value
		is [0,len).  length>=0.
		float[] grid20 = v.index(20); */
	
	public final static float[] index(int len)
	{
		// Integers above 2^24 (16777216) cannot all be held exactly in a float, so very long
		// indexes lose exactness. A negative len throws NegativeArraySizeException.
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = (float)i;
		return rv;
	}
	
	
	/*	Fill array with ramp, a linear interpolation
		over number of entries, start thru end inclusive.
		Returned value is [start,end] inclusive.
		len>=2
		float[] xramp = v.ramp(1.0f, 2.0f, len); */
	
	public final static float[] ramp(float start, float end, int len)
	{
		float[] rv = new float[len];
		float d = end - start; // can be negative
		// With len 1 this is 1/0 = +Infinity, and rv[0] becomes 0*Infinity = NaN, so len>=2 is
		// required. For start 1, end 2, len 5 it is 0.25, giving 1, 1.25, 1.5, 1.75, 2. Rounding
		// means the last entry is not guaranteed to equal end exactly.
		float oolenm1 = 1.0f / (len-1);
		for(int i = 0;  i < len;  i++)
			rv[i] = start + d*(i*oolenm1);
		return rv;
	}
	
	
	/*	Fill array with number of entries all of same value.
		len>=0.
		float[] wgt20 = v.distribute(0.05f, 20); */
	
	public final static float[] distribute(float value, int len)
	{
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = value;
		return rv;
	}
	
	
	/*	componentwise float vec + scalar value
		assert len>0
		float[] v1 = v.add(35f, v2); */
	
	public final static float[] add(float scalar, float[] vector1)
	{
		// An empty vector1 just yields an empty result.
		final int len = vector1.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = scalar + vector1[i];
		return rv;
	}
	
	
	/*	componentwise float vec + scalar value
		assert len>0 Same as add() just above, but reversed params
		float[] v1 = v.add(v2, 35f); */
	
	public final static float[] add(float[] vector1, float scalar)
	{
		final int len = vector1.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = scalar + vector1[i];
		return rv;
	}
	
	
	/*	componentwise float vec + float vec results in float vec
		assert len>0 && vector1.length==vector2.length
		float[] v1 = v.add(v2, v3); */
	
	public final static float[] add(float[] vector1, float[] vector2)
	{
		final int len = vector1.length;
		zliberror.assert_(vector2.length == vector1.length);
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i] + vector2[i];
		return rv;
	}
	
	
	/*	componentwise scalar value - float vec.
		assert len>0
		float[] v1 = v.sub(0.0f, v2) to negate all values in v2 */
	
	public final static float[] sub(float scalar, float[] vector1)
	{
		final int len = vector1.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = scalar - vector1[i];
		return rv;
	}
	
	
	/*	componentwise float vec - scalar value
		assert len>0 */
	
	public final static float[] sub(float[] vector1, float scalar)
	{
		final int len = vector1.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i] - scalar;
		return rv;
	}
	
	
	/*	componentwise float vec - float vec results in float vec
		assert len>0 && vector1.length==vector2.length */
	
	public final static float[] sub(float[] vector1, float[] vector2)
	{
		final int len = vector1.length;
		zliberror.assert_(vector2.length == vector1.length);
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i] - vector2[i];
		return rv;
	}
	
	
	/*	componentwise scalar value * float vec.
		assert len>0 */
	
	public final static float[] mul(float scalar, float[] vector1)
	{
		final int len = vector1.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = scalar * vector1[i];
		return rv;
	}
	
	
	/*	componentwise float vec * scalar value
		assert len>0 */
	
	public final static float[] mul(float[] vector1, float scalar)
	{
		final int len = vector1.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = scalar * vector1[i];
		return rv;
	}
	
	
	/*	componentwise float vec * float vec results in float vec
		assert len>0 && vector1.length==vector2.length */
	
	public final static float[] mul(float[] vector1, float[] vector2)
	{
		final int len = vector1.length;
		zliberror.assert_(vector2.length == vector1.length);
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i] * vector2[i];
		return rv;
	}
	
	
	/*	componentwise scalar value / float vec.
		assert len>0
		float[] r = v.div(1.0f, v2) to find recips of each value in v2 */
	
	public final static float[] div(float scalar, float[] vector1)
	{
		final int len = vector1.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = scalar / vector1[i];
		return rv;
	}
	
	
	/*	componentwise float vec / scalar
		assert len>0 */
	
	public final static float[] div(float[] vector1, float scalar)
	{
		final int len = vector1.length;
		float[] rv = new float[len];
		// Float division by zero does not throw. A nonzero value gives plus or minus Infinity, and
		// 0/0 gives NaN.
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i] / scalar;
		return rv;
	}
	
	
	/*	componentwise float vec / float vec results in float vec.
		No check for zero divide!
		assert len>0 */
	
	public final static float[] div(float[] vector1, float[] vector2)
	{
		final int len = vector1.length;
		// Lengths are not compared in this method. A shorter vector2 throws
		// ArrayIndexOutOfBoundsException, and extra entries of vector2 are ignored.
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i] / vector2[i];
		return rv;
	}
	
	
	
	/**
	 * Angles are in radians. Each value is computed in double and then narrowed to float.
	 */
	public final static float[] sin(float[] theta)
	{
		final int len = theta.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = (float)Math.sin(theta[i]);
		return rv;
	}
	
	
	
	public final static float[] cos(float[] theta)
	{
		final int len = theta.length;
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = (float)Math.cos(theta[i]);
		return rv;
	}
	
	
	
	/*	fill array with uniformly distributed random
		float values in range [0,1].
		Returned array has length len.  len>=0 */
	
	public final static float[] rnd(int len, Rnd generator)
	{
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = generator.rndf();
		return rv;
	}
	
	
	/*	fill array with uniformly distributed random
		float values in range [-1,1].
		Returned array has length len.  len>=0 */
	
	public final static float[] rnd11(int len, Rnd generator)
	{
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = generator.rndf11();
		return rv;
	}
	
	
	public final static float[] rnd(int len)
	{
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = rnd.rndf();
		return rv;
	}
	
	
	public final static float[] rnd11(int len)
	{
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = rnd.rndf11();
		return rv;
	}
	
	
	/*	Get first len entries of vector1.
		Returned value is a new array [0,len).
		vector1.length>=len */
	
	public final static float[] headof(float[]vector1, int len)
	{
		// A negative len throws NegativeArraySizeException. A len larger than vector1.length
		// throws ArrayIndexOutOfBoundsException.
		float[] rv = new float[len];
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i];
		return rv;
	}
	
	
	/*	Get last len entries of vector1.
		Returned value is a new array [0,len).
		vector1.length>=len */
	
	public final static float[] tailof(float[]vector1, int len)
	{
		float[] rv = new float[len];
		// For length 10 and len 3, off is 7 and indices 7..9 are copied. If len exceeds the
		// length, off goes negative and the assert below rejects it.
		int off = vector1.length - len;
		zliberror.assert_(off >= 0);
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i+off];
		return rv;
	}
	
	
	/*	Extract len entries of vector1 starting at off (0-based)
		Returned value is a new array [0,len).
		vector1.length>=off+len */
	
	public final static float[] extract(float[]vector1, int off, int len)
	{
		float[] rv = new float[len];
		// Only off is checked here. If off+len runs past vector1.length, the loop throws
		// ArrayIndexOutOfBoundsException.
		zliberror.assert_(off >= 0);
		for(int i = 0;  i < len;  i++)
			rv[i] = vector1[i+off];
		return rv;
	}
	
	
}
