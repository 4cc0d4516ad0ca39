package ZS;

import zlib.zliberror;

public final class rnd
{
	
	//	
	//	q = floor(m/a)
	//	r = m % a
	//	where m=a*q + r
	//	
	private final static int	rnd_a = 16807;	//	multiplier
	private final static int	rnd_m =	2147483647; // Integer.MAX_VALUE;
	private final static float	rnd_mf = 2147483648.0f;
	private final static int	rnd_q = 127773;
	private final static int	rnd_r = 2836;
	
	
	//	Current "random" value, which is the seed for the next value.
	//	It also serves as the global "seed".
	
	private static int			_rndseed_ = 31415927;	//	pi, but don't let that scare you off
	
	
	//	A table of floating point values in [0,1].

	public static final int		FTABLEN = 997;	//	length of table: should be prime
	public static float[]		FTAB = new float[FTABLEN];
	private static int			ftabidx = 0;
	
	
	static	//	One-time init
	{
		_rndseed_ = 31415927;	//	pi, but don't let that scare you
		for(int i = 0;  i < FTABLEN;  i++)
			FTAB[i] = rndf();
			
		//	Reset seed after filling the table
		_rndseed_ = 31415927;	//	pi, but don't let that scare you
	}
	

	//	Read next value from FTAB
	
	public final static float rndftab()
	{
		ftabidx++;
		if(ftabidx == FTABLEN)
			ftabidx = 0;
		return FTAB[ftabidx];
	}
	

	//	Sets seed in _rndseed_
	
	public final static void rndseed()
	{
		long	lnow = System.currentTimeMillis();
		_rndseed_ = (int)lnow;	//	least significant 32 bits
		if(_rndseed_ < 0)
			_rndseed_ = -_rndseed_;
	}
	
	
	//	Get seed used this session
	
	public final static int rndgetseed()
	{
		return _rndseed_;
	}
	
	
	//	Set seed to use this session, must be positive

	public final static void rndsetseed(int seed)
	{
		zliberror.assert_(seed > 0);
		_rndseed_ = seed;
	}
	
	
	//	Get new random integer in [1 .. rnd_m-1]
	
	public final static int rndi()
	{
		int test;
		int hi = _rndseed_ / rnd_q;
		int lo = _rndseed_ % rnd_q;
		test = rnd_a * lo - rnd_r * hi;
		if (test > 0)
			_rndseed_=test;
		else
			_rndseed_=test + rnd_m;
		return _rndseed_;
	}
	
	
	//	Get new random float in [0,1]

	public final static float rndf()
	{
		int test;
		int hi = _rndseed_ / rnd_q;
		int lo = _rndseed_ % rnd_q;
		test = rnd_a * lo - rnd_r * hi;
		if (test > 0)
			_rndseed_=test;
		else
			_rndseed_=test + rnd_m;
		return (float)_rndseed_ / rnd_mf;
	}
	
	
	//	Get new random float in [-1,+1]

	public final static float rndf11()
	{
		int test;
		int hi = _rndseed_ / rnd_q;
		int lo = _rndseed_ % rnd_q;
		test = rnd_a * lo - rnd_r * hi;
		if (test > 0)
			_rndseed_=test;
		else
			_rndseed_=test + rnd_m;
		return ((float)_rndseed_ / rnd_mf)*2.0f - 1.0f;
	}
	
	
	//	Get a random bit (true or false) from a float in [0,1], subject
	//	to roundoff errors
	
	public final static boolean rndbit()
	{
		int test;
		int hi = _rndseed_ / rnd_q;
		int lo = _rndseed_ % rnd_q;
		test = rnd_a * lo - rnd_r * hi;
		if(test > 0)
			_rndseed_=test;
		else
			_rndseed_=test + rnd_m;
		float f = (float)_rndseed_ / rnd_mf;
		if(f >= 0.5f)
			return true;
		return false;
	}
	
	
	//	Get random INTEGER between a and b inclusive
	
	public final static int rndin(int a, int b)
	{
		int c = Math.min(b, a + (int)((b-a+1)*rndf()));
		return c;
	}
	
	
	//	Get random FLOAT between a and b inclusive
	
	public final static float rndin(float a, float b)
	{
		return a + (b-a)*rndf();
	}
	
	
	//	Functions returning value in integral range low-to-high, with a
	//	bias to closer-to-low values.	The random value r is squared
	//	(r -> r*r), which averages 1/3.
	
	public final static int rndinLowbias(int lo, int hi)
	{
		if(lo > hi)
		{
			int tmp = lo;
			lo = hi;
			hi = tmp;
		}
		if(lo == hi)
			return lo;
		float r = rndf();
		r *= r;
		return lo + (int)((hi-lo)*r + 0.5f);
	}
	
	
	//	Functions returning value in integral range low-to-high, with a
	//	bias to closer-to-low values.	This is controlled by "pow":
	//	the random value r is raised to r^pow.  If lo and hi are
	//	reversed, they are swapped first.
	
	public final static int rndinLowbias(int lo, int hi, float pow)
	{
		if(lo > hi)
		{
			int tmp = lo;
			lo = hi;
			hi = tmp;
		}
		if(lo == hi)
			return lo;
		float r = rndf();
		r = (float)Math.pow(r, pow);
		return lo + (int)((hi-lo)*r + 0.5f);
	}
	
	
	//	Functions returning value in floating pt range low-to-high, with a
	//	bias to closer-to-low values.	The random value r is squared
	//	(r -> r*r), which averages 1/3.
	
	public final static float rndinLowbias(float lo, float hi)
	{
		if(lo > hi)
		{
			float tmp = lo;
			lo = hi;
			hi = tmp;
		}
		if(lo == hi)
			return lo;
		float range = hi - lo;
		float r = rndf();
		r *= r;
		return lo + r * range;
	}
	
	
	//	Functions returning value in floating pt range low-to-high, with a
	//	bias to closer-to-low values.	This is controlled by "pow":
	//	the random value r is raised to r^pow.  If lo and hi are
	//	reversed, they are swapped first.
	
	public final static float rndinLowbias(float lo, float hi, float pow)
	{
		if(lo > hi)
		{
			float tmp = lo;
			lo = hi;
			hi = tmp;
		}
		if(lo == hi)
			return lo;
		float range = hi - lo;
		float r = rndf();
		r = (float)Math.pow(r, pow);
		return lo + r * range;
	}
	
	
	//	Get boolean value with probability threshold.	That is, if random
	//	float is < prob, true is returned, else false.	So true should be
	//	returned with probability prob over time.
	
	public final static boolean rndprob(float prob)
	{
		float p = rndf();
		if (p < prob)
			return true;
		return false;
	}
	
	
	//	Generate a random number from a Gaussian distribution with
	//	mean 0.0f and standard deviation 1.0f	via sums of six uniformly
	//	generated members.
	
	public final static float rndgs()
	{
		float sum = 0.0f;
		for(int i = 0;  i < 6;  i++)
			sum += rndf();
		sum = 2.0f*sum - 6.0f;

		// normalize to sigma=1
		sum *= 0.707107f;
		return sum;
	}
	
	
	//	Generate a random number from a Gaussian distribution with
	//	mean 0.0f and sigma 1.0f, but via direct Box-Muller approach
	//	using 2 rndf calls.
	
	public final static float rndg()
	{
		return (float)Math.sqrt(-2.0f*(float)Math.log(rndf()))*(float)Math.sin(2.0f*Math.PI*rndf());
	}
	
	
	//	Generate a random number from a exponential distribution with
	//	exp(-alpha*z).	Uses the inverse of the distribution function,
	//	so only for alpha>0.
	
	public final static float rnde(float alpha)
	{
		float	f = rndf();
		float	z = -(float)Math.log(f);
		return z/alpha;
	}
	

	

	
	//====================================================
	//	
	//	TEST
	//	
	//====================================================
	
	static final void TEST0()
	{
		for(int i = 0;  i < 5;  i++)
		{
			float f = rnd.rndf();
			System.out.println("rndf " + f);
		}
		for(int i = 0;  i < 5;  i++)
		{
			float f = rnd.rndf11();
			System.out.println("rndf11 " + f);
		}
	}
	
	
	
	static final void TESTIT1(int niter)
	{
		_rndseed_ = 1;
		for(int n = 1;	n <= 10000;  n++)
			rndf();
		System.out.println("_rndseed_ = " + _rndseed_ + ", should be 1043618065");
		for(int n = 1;	n <= niter;  n++)
			rndf();
		for(int n = 0;	n < 30;  n++)
			System.out.println("rndf = " + rndf());
	}
	
	
	
	//	------------------------------------------------------
	//	Main standalone, for testing
	//	------------------------------------------------------

	public final static void main(String[] argv)
	{
		TESTIT1(1);
		TESTIT1(10000000);
		System.exit(0);
	}

}
