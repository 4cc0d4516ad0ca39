package ZS;

import zlib.cstdio;
import zlib.zliberror;

public class vf {
	private static boolean trace=false;	
	private static boolean trace2=false;	
	private static double TWOPI=2.0 * Math.PI;

	public static int len(float[] vf) {
		return vf.length;
	}

	public static float[] alloc(int n) {
		return new float[n];
	}

	public static int lenck(String where, float[] vf1, float[] vf2) {
		if (vf1.length != vf2.length)
			zliberror.error(where);
		return vf1.length;
	}
	/* Check for equal lengths, return length if OK */
	public static int lenck(String where, float[] vf1, float[] vf2,  float[] vf3) {
		if (vf1.length != vf2.length || vf1.length != vf3.length)
			zliberror.error(where);
		return vf1.length;
	}

	/* print a vector, for debugging */
	public static void pr(String message, float[] vf) {
		int len;
		len=len(vf);
		cstdio.printf("%s vf[%d]=( ",message,len);
		cstdio.printf("%.3f %.3f %.3f ... %.3f )\n", vf[0], vf[1], vf[2], vf[len-1]);
	}

	/* vfvector copying */
	public static void copy(float[] vf1, float[] vf2) {
		int len1, len2;
		len1 = len(vf1);
		len2 = len(vf2);
		if (trace)
			cstdio.printf("VFcopy %d -> %d\n", len1, len2);
		int n4;
		int idx4;
	
		n4 = lenck("VFcopy", vf1, vf2);
		for (int j4 = 0; j4 < n4; j4++) {
			idx4 = j4;
			vf2[idx4] = vf1[idx4];
		}
	}

	/* Initialize vector to a constant */
	public static void set(float[] vf, float c) // values to reset vf to
	{
	
		int len;
		len = len(vf);
		if (trace)
			cstdio.printf("VFset %f [%d]\n", c, len);
		int idx;
	
		for (int istart1 = 0; istart1 < len; istart1++) {
			idx = istart1;
			vf[idx] = c;
		}
	}

	/* Vector maximum, return max */
	public static float max(float[] vf) {
		int len;
		len = len(vf);
		float max;
	
		max = vf[0];
		for (int istart1 = 1; istart1 < len; istart1++) {
			if (vf[istart1] > max)
				max = vf[istart1];
			else if ((-vf[istart1]) > max)
				max = -vf[istart1];
		}
		if (trace)
			cstdio.printf("VFmax[%d] =  %f\n", len, max);
		return max;
	}

	/* Vector maximum with a constant */
	public static void max(float[] vf1, float c, float[] vf2) // values to max vf2 with
	{
		int n;
		int idx;
		float value;
	
		n = lenck("VFmax", vf1, vf2);
		for (int j = 1; j < n; j++) {
			idx = j;
			value = vf1[idx];
			if (c > value)
				value = c;
			vf2[idx] = value;
		}
	}

	/* Vector min/max */
	public static void minmax(float[] vf, float[] rangev)// min,max of vf
	{
		int len;
		float min, max;
	
		len = len(vf);
		min = max = vf[0];
		for (int idx1 = 0; idx1 < len; idx1++) {
			if (vf[idx1] < min)
				min = vf[idx1];
			if (vf[idx1] > max)
				max = vf[idx1];
		}
		rangev[0] = min;
		rangev[1] = max;
		if (trace)
			cstdio.printf("VFminmax %f..%f [%d]\n", min, max, len);
	}
	
	/* Range of vector return max-min  */
	public static float range(float[] vf) {
		int len;
		len = len(vf);
		float min, max;
	
		min = max = vf[0];
		for (int idx1 = 0; idx1 < len; idx1++) {
			if (vf[idx1] < min)
				min = vf[idx1];
			if (vf[idx1] > max)
				max = vf[idx1];
		}
		return (max - min);
	}

	/* Offset a vector */
	public static void offset(float[] vf, float c) // offset amount
	{
		int len;
	
		len = len(vf);
		for (int idx1 = 0; idx1 < len; idx1++)
			vf[idx1] += c;
	}

	/*
	 * Amplitude scale. Scales the vector so that it's maximum reaches vscale
	 */
	public static void scale(float[] vf, float vscale) // scale max value to
	// this value
	{
		int len;
		float scale;
		len = len(vf);
		scale = vscale / max(vf);
		for (int j1 = 0; j1 < len; j1++)
			vf[j1] *= scale;
		if (trace)
			cstdio.printf("scale scale %f, max %f, len %d\n", scale, vscale,
					len);
	}

	float scale_fminmax[] = new float[2];

	public void scaleminmax(float[] vf, float min, float max) {

		minmax(vf, scale_fminmax);
		if (trace)
			cstdio.printf("VFscaleminmax %f..%f --> %f..%f\n",
					scale_fminmax[0], scale_fminmax[1], min, max);
		int len;
		float scale;
		len = len(vf);
		zliberror.assert_((max >= min) && (scale_fminmax[1] > scale_fminmax[0]));
		scale = (max - min)
				/ (scale_fminmax[1] - scale_fminmax[0]);
		for (int idx1 = 0; idx1 < len; idx1++)
			vf[idx1] = (vf[idx1] - scale_fminmax[0]) * scale
					+ min;

	}

	/* mean: average of all vector elements */
	public static float mean(float[] vf) {
		float sum = (float)0.0;
		int len;
		len = len(vf);
		if (trace)
			cstdio.printf("VFmean [%d]\n", len);
		for (int idx1 = 0; idx1 < len; idx1++)
			sum += vf[idx1];
		return sum / len;
	}

	/* vector sum reduce */
	public static float sumreduce(float[] vf1) {
		float sum = (float) 0.0;
		int len;
	
		len = len(vf1);
		for (int idx1 = 0; idx1 < len; idx1++)
			sum += vf1[idx1];
		return sum;
	}

	/* vfvector add to a constant */
	/* out = in1 + c */
	public static void add(float[] vf1, float c, float[] vf2) // constant to add
	{
		int n;
		n = lenck("VFadd", vf1, vf2);
		if (trace)
			cstdio.printf("vfadd [%d]...\n", n);
		for (int j = 0; j < n; j++) {
			vf2[j] = vf1[j] + c;
		}
	}

	/* vfvector add to a vector */
	/* out = in1 + in2 */
	public  static void add(float[] vf1, float[] vf2, float[] vf3) {
		int n;
	
		n = lenck("VFadd", vf1, vf2, vf3);
		if (trace)
			cstdio.printf("vfadd [%d]...\n", n);
		for (int j = 0; j < n; j++)
			vf3[j] = vf1[j] + vf2[j];
	}

	/* vfvector subtract a constant */
	/* out = in1 - c */
	public static void sub(float[] vf1, float c, float[] vf2) // constant to subtract
	{
		int n;
		n = lenck("VFsub", vf1, vf2);
		if (trace)
			cstdio.printf("vfsub [%d]...\n", n);
		for (int j = 0; j < n; j++) {
			vf2[j] = vf1[j] - c;
		}
	}

	/* vfvector subtract a vector */
	/* out = in1 - in2 */
	public  static void sub(float[] vf1, float[] vf2, float[] vf3) {
		int n;
	
		n = lenck("VFsub", vf1, vf2, vf3);
		if (trace)
			cstdio.printf("vfsub [%d]...\n", n);
		for (int j = 0; j < n; j++)
			vf3[j] = vf1[j] - vf2[j];
	}

	/* Vector multiplication: out = in1 * in2 */
	public static void mul(float[] vf1, float[] vf2, float[] vf3) {
		int n;
	
		n = lenck("VFmul", vf1, vf2, vf3);
		if (trace)
			cstdio.printf("vfmul [%d]...\n", n);
		for (int j = 0; j < n; j++)
			vf3[j] = vf1[j] * vf2[j];
	}

	/* vfector divide by a vector */
	/* out = in1/in2 */
	public static void div(float[] vf1, float[] vf2, float[] vf3) {
		int n;
	
		n = lenck("VFdiv", vf1, vf2, vf3);
		if (trace)
			cstdio.printf("vfdiv [%d]...\n", n);
		for (int j = 0; j < n; j++)
			vf3[j] = vf1[j] / vf2[j];
	}

	/* return abs of vector difference, for comparison */
	public static double absdiff(float[] vf1, float[] vf2) // comparison vector
	{
		float absdiff = (float) 0.0;
		int n;
		float fabs;
	
		n = lenck("VFabsdiff", vf1, vf2);
		for (int j = 0; j < n; j++) {
			fabs = vf1[j] - vf2[j];
			if (fabs < 0.0)
				fabs = -fabs;
			absdiff += fabs;
		}
		return absdiff;
	}

	/**
	 * Return sum of squares of vector difference, for comparison (squared
	 * Euclidean distance).
	 * 
	 * @return the sum of squared differences between vf1 and vf2
	 * @param vf1
	 *            a float[] value
	 * @param vf2
	 *            a float[] value
	 */
	public static double edist(float[] vf1, float[] vf2) {
		float edist = (float) 0.0;
		int n;
		float dotsum;
	
		n = lenck("VFdiffms", vf1, vf2);
		for (int j = 0; j < n; j++) {
			dotsum = vf1[j] - vf2[j];
			edist += dotsum * dotsum;
		}
		return edist;
	}

	/* Variance of a vector */
	public static double variance(float[] vf) {
		float variance = (float)0.0;
		int len;
		float fl;
	
		len = len(vf);
		/*
		 * First samp is > 1.0, which means it is a time vector. Else, assume
		 * fftvector
		 */
		if (vf[0] > 1.0) {
			fl = len;
			for (int j = 0; j < len; j++)
				variance += vf[j] * vf[j] / fl;
		} else {
			for (int j = 0; j < len; j++)
				variance += vf[j] * vf[j];
			return (double) variance / len;
		}
		return variance;
	}

	public static void lerp(// linear interpolate
	float[] vf1, // first vector
	float[] vf2, // second vector
	float[] vfout, // output vector
	int nstep, // point index within buffer
	int maxsteps // max possible steps
	) {
		if (trace)
			cstdio.printf("VFlerp %d/%d\n", nstep, maxsteps);
		int n;
		float frac, ttopt;
	
		n = lenck("VFlerp:len", vf1, vf2);
		if (maxsteps < 1 || nstep < 0 || nstep > maxsteps)
			zliberror.error("VFlerp:step");
		ttopt = (float) nstep / (float) maxsteps; // fraction of vf2 to use
		for (int j1 = 0; j1 < n; j1++) {
			frac = (vf2[j1] - vf1[j1]);
			vfout[j1] = ttopt * frac + vf1[j1];
		}
		if (trace)
			cstdio.printf("--VFlerp\n");
	}

	/* Vecors are considered 'index vectors' in this case. */
	public static void shift( // shift a vector in index space.
	float[] vin, // to shift
	float[] vout, // out
	int loffset, // left offset
	boolean wrap, // if true, wrap else zero fill
	boolean hold // if true, hold end points
	) {
		if (trace)
			cstdio.printf("VFshift lag %d, wrap %d, hold %d\n", loffset,
					(wrap) ? 1 : 0, (hold) ? 1 : 0);
		if (loffset == 0) {
			zliberror.warning("shift:0");
			return;
		}
		int n;
		int idx;
		int j, idx2; // samp index
	
		n = lenck("shift", vin, vout);
		if (wrap) {
			for (j = 0; j < n; j++) {
				idx2 = j - loffset;
				if (idx2 < 0)
					idx2 += n;
				else
					idx2 = idx2 % n;
				vout[j] = vin[idx2];
			}
		} else if (loffset > 0) {
			float base = (hold) ? vin[0] : 0.0f;
			for (j = -loffset, idx = 0; j < n - loffset; j++, idx++)
				vout[idx] = (j < 0) ? base : vin[j];
		} else {
			float base = (hold) ? vin[n - 1] : 0.0f;
			for (j = -loffset, idx = 0; j < n - loffset; j++, idx++)
				vout[idx] = (j < n) ? vin[j] : base;
		}
	}

	public static void mapfunc(float[] vf, cb f) {
		int j, len;
	
		len = len(vf);
		for (j = 0; j < len; j++)
			vf[j] = f.call(vf[j]);
	}

/*
 * recursive filter: each output sample is the input plus the weighted
 * previous outputs, scaled by ac[0].
 */
	public static void iir(float[] vin, float[] vout, float[] ac,
			int order)

	{
		int n, idx;
	
		n = lenck("VFiir:len", vin, vout);
		/*
		 * warmup: fewer than order previous outputs are available
		 */
		for (int j = 0; j < order - 1; j++) {
			idx = j;
			vout[idx] = vin[idx];
			for (int k = 1; k <= j; k++)
				vout[idx] += ac[k] * vout[idx - k];
			vout[idx] *= ac[0];
	
		}
	
		/* process input through filter */
		for (int j = order - 1; j < n; j++) {
			idx = j;
			vout[idx] = vin[idx];
			for (int k = 1; k < order; k++)
				vout[idx] += ac[k] * vout[idx - k];
			vout[idx] *= ac[0];
		}
	
	}

	public static void fir(float[] vin, float[] vout, float[] ac, int order)

	{
		int n;
	
		n = lenck("fir:len", vin, vout);
		if (trace)
			cstdio.printf("fir [%d]\n", n);
		/*
		 * we have order - 1 'initial conditions' in the first order -1 samples
		 */
		for (int j = 0; j < order - 1; j++) {
			vout[j] = 0.0f;
			for (int k = 0; k <= j; k++)
				vout[j] += ac[k] * vin[j - k];
		}
	
		/* process remainder of input through filter */
		for (int j = order - 1; j < n; j++) {
			vout[j] = 0.0f;
			for (int k = 0; k < order; k++) {
				vout[j] += ac[k] * vin[j - k];
			}
		}
	}

	public static void cor // correlate two vectors
	(boolean hann_window, // use hann_window if true
			float[] v1, // first vector
			float[] v2, // second vector
			float[] vc // result, correlation vector
	)

	{
		int n;
		int nlags; // half the length of the correlation vector
		int maxlag; // no. of different lags computed
		float sjavg, sj15avg;
	
		n = lenck("cor:len", v1, v2);
		nlags = len(vc) / 2;
		sj15avg = mean(v1);
		sjavg = mean(v2);
	
		set(vc, 0.0f);
		maxlag = Math.min(nlags, n / 3); // about 1/3 of the frame
		cstdio.printf("lag vector len %d\n", maxlag);
		for (int k = 0; k < maxlag; k++) // index in to lag lectors
		{ // for all lag values of interest
			vc[k] = 0.0f;
			for (int m = 0; m < n - k; m++)
				vc[k] += (v1[m] - sj15avg) * (v2[m + k] - sjavg);
			vc[k] /= (n - k);
		}
	
		scale(vc, 1.0f);
		if (hann_window)
			hanning(vc, maxlag, false);
	
		// mirror the first half into the second half
		for (int k = 1; k <= nlags; k++) {
			vc[nlags + k - 1] = vc[nlags - k];
		}
	}

	public static void hanning(float[] vf, int len, boolean periodic) {
		if (!periodic) {
			for (int j = 0; j < len; j++)
				vf[j] *= 0.5f * (1.0f + (float) Math.cos(Math.PI * j / len));
			return;
		}
	
		if (periodic) {
			for (int j = 0; j < len; j++)
				vf[j] *= 0.5f * (1.0f - (float) Math.cos(TWOPI * j / len));
			return;
		}
	}

	float distrib_fminmax[] = new float[2];

	public void distrib(float[] vin, float[] distrib) {
		int len;
		int len2;

		len = len(vin);
		len2 = len(distrib);
		minmax(vin, distrib_fminmax);
		cstdio.printf("min %f..max %f\n", distrib_fminmax[0], distrib_fminmax[1]);
		float range = distrib_fminmax[1] - distrib_fminmax[0];
		for (int idx1 = 0; idx1 < len2; idx1++) {
			distrib[idx1] = 0.0f;
		}
		for (int j1 = 0; j1 < len; j1++)
			distrib[(int) (len2 * (vin[j1] - distrib_fminmax[0]) / range)] += 1.0f;

	}

	public static void cpower // complex number power spectrum
	(float[] rore, // input real
			float[] imo, // input imaginary
			float[] Fr // output -- power spectrum
	)

	{
		int n;

		n = lenck("cpower", rore, imo, Fr);
		if (trace)
			cstdio.printf("cpowerp %d\n", n);
		for (int j = 0; j < n; j++)
			Fr[j] = rore[j] * rore[j] + imo[j] * imo[j];
	}

	/* Remove the DC component by subtracting the mean. */
	public static void dcless(float[] vf) {
		if (trace)
			cstdio.printf("dclessp\n");
		offset(vf, -mean(vf));
	}

	/* Compute a phase spectrum from rectangular complex form. */
	public static void phasespec(float[] ar, // real part for spectrum
			float[] ai, // imaginary part for spectrum
			float[] phase // output phase as f(frequency)
	) {
		double scale = 1.0 / TWOPI;
		int n;

		n = lenck("phasespec", ar, ai, phase);
		for (int j = 0; j < n; j++)
			phase[j] = (float) (scale * Math.atan2(ai[j], ar[j]));
	}

	/* apply a forward fft */
	public static void xform // fft driver
	(float[] forRe, // real part
			float[] imag // imaginary part
	)

	{
		int n;

		n = lenck("xform", forRe, imag);
		if (trace)
			cstdio.printf("VFxform [%d],po2=%d\n", n,
					zmath.getpowerof2(n));
		fft.fft(forRe, imag, zmath.getpowerof2(n));
	}

	/* Negate every element (complex conjugate when applied to the imaginary part). */
	public static void cconj(float[] vf) {
		int len;
		len = len(vf);
		for (int istart1 = 0; istart1 < len; istart1++)
			vf[istart1] = -vf[istart1];
	}

	/*
	 * divide vector of size n by scalar divisor. can be viewed as normalizing
	 * according to the size of the vector
	 */
	public static void divide // divide vectors and scalar
	(float[] r // real part
			, float[] im // imagery part
	)

	{
		int n;
		float divisor;

		n = lenck("divide", r, im);
		divisor = (float) n;
		for ( int j = 0; j < n; j++) {
			
			r[j] /= divisor;
			im[j] /= divisor;
		}
	}

	/*
	 * complex inverse; computes the complex conjugate of the input, runs the
	 * forward fft, and divides by the length. Source is in r,im.
	 * Result is placed real part in r, imaginary in im.
	 */
	public static void yform // inverse fft driver
	(float[] r, float[] im)

	{
		int n = lenck("yform", r, im);
		if (trace)
			cstdio.printf("VFyform [%d]\n", n);
		cconj(im);
		fft.fft(r, im, zmath.getpowerof2(n));
		divide(r, im);
	}

	// simple spec (in place) computes complex spectrum in power, amp, log
	// or dB resp. ....
	private static double logplus1(double x) {
		return 1.0 + Math.log(x);
	}

	public static void spec // compute a spectrum
	(float[] forRe, // input real, replaced by out (destructive)
			String how) {

		float[] forIm; // imaginary part of transform

		forIm = alloc(len(forRe));

		xform(forRe, forIm);

		if (how.equals("phase")) {
			phasespec(forRe, forIm, forRe);
			flip(forRe);
		} else {
			cpower(forRe, forIm, forRe);
			edisp(forRe, how);
			flip(forRe);
		}
	}

	public static void edisp(float[] vf, String how) {
		if (how.equals("power")) {
			// do nothing
		} else if (how.equals("amp")) {
			mapfunc(vf, new cb() {
				public float call(float x) {
					return (float) Math.sqrt(x);
				}
			});
		} else if (how.equals("log")) {
			mapfunc(vf, new cb() {
				public float call(float x) {
					return (float) Math.sqrt(x);
				}
			});
			mapfunc(vf, new cb() {
				public float call(float x) {
					return (float) logplus1(x);
				}
			});
		} else if (how.equals("dbp") || how.equals("dba")) {
			float dynamic_range = 96.0f; // in dB
			dbnorm(vf, how.equals("dbp"), dynamic_range);
		} else
			zliberror.error("edisp: bad type " + how);
	}

/* interchange halves.   */
	public static void flip(float[] vf) {
		int len;
		int n2;
		float tmp;
	
		len = len(vf);
		n2 = len / 2;
		if (trace)
			cstdio.printf("flip [%d]\n", len);
		zliberror.assert_(2*n2 == len);
		for (int j = 0; j < n2; j++) {
			tmp = vf[j];
			vf[j] = vf[j + n2];
			vf[j + n2] = tmp;
		}
	}

	public static void decibels // convert vector to decibels
	(float[] vf // convert in place
			, boolean power // if true, db power --> 10,
	// that is 10 * log base 10
	)

	{
		int len;
		float samp;
		float fdb;
		double fdenom;
	
		len = len(vf);
		fdenom = power ? 10.0 : 20.0;
		float max = max(vf);
		for (int j = 0; j < len; j++) {
	
			samp = vf[j];
			zliberror.assert_(samp >= (float) 0.0);
			samp /= max;
			if (samp == (float) 0.0) {
				cstdio.printf("decibels: 0.0\n");
				samp = (float) 0.000000001;
			}
	
			fdb = (float) (fdenom * zmath.log10(samp));
			vf[j] = fdb;
		}
	
	}

	/*
	 * adds dynamicrange to the decibels, clamping negative results to zero.
	 */
	public static void dbnorm(float[] vf, boolean power, float dynamicrange) {
		float offset = dynamicrange;
		decibels(vf, power);
		int len;
	
		len = len(vf);
		for (int j = 0; j < len; j++) {
			vf[j] += offset;
			if (vf[j] < 0.0f)
				vf[j] = 0.0f;
		}
	}

	/* Filter spectrum */
	public static void filtspec(float[] vin, // input for spectrum.
			// Destroyed.
			float[] filtfft) // filter fft. If size differs, it is
	// stretched
	{
		int n, n2;
	
		n = len(vin);
		n2 = len(filtfft);
		if (trace)
			cstdio.printf("filtspec [%d] [%d]\n", n, n2);
		float[] h = alloc(n);
		doublespec(filtfft, h);
		filtran(vin, h);
	}

	/*
	 * create a H: the first half is resampled from the input, the second
	 * half mirrors the first.
	 */
	public static void doublespec(float[] in, float[] out) // out length
	// must be even

	{
		int n, no, i2;
		float sliceratio; // input size/output size
	
		n = len(in);
		no = len(out);
		if (trace)
			cstdio.printf("doublespec [%d] -> [%d]\n", n, no);
		no /= 2;

		zliberror.assert_(( no*2)== len(out));
		sliceratio = (float) n / ((float) no + 1.0f);
	
		for (int j = 0; j <= no; j++) // first half
		{
			i2 = (int) (j * sliceratio);
			if (trace2)
				cstdio.printf("[%d] <- [%d]\n", j, i2);
			out[j] = in[i2];
		}

		// second half is mirror of first half --
		for (int j = no + 1; j < out.length; j++) // second half
		{
			if (trace2)
				cstdio.printf("[%d] <- [%d]\n", j, out.length - j);
			out[j] = out[out.length - j];
		}
	
	}

	/*
	 * filtran, transfer function applying.
	 */
	public static void filtran//
	(float[] rore // real in, real out.
			, float[] h) // H(k). Must be same length as rore
							// AND POWER OF 2.

	{
		int n;
		float[] imin;
	
		n = lenck("filtran", rore, h);
		imin = alloc(n);
		if (trace)
			cstdio.printf("filtran [%d]\n", n);
		if (trace)
			pr("filtran start, H=", h);
	
		if (trace)
			pr("filtran calling xform, F(real)=", rore);
		if (trace)
			pr("filtran calling xform, imag=", imin);
		xform(rore, imin);
		if (trace)
			pr("filtran after xform, F(real)=", rore);
		if (trace)
			pr("filtran after xform, imag=", imin);
		/* multiply real part of F by H */
		mul(rore, h, rore);
		if (trace)
			pr("filtran after F*H, F=", rore);
		mul(imin, h, imin);
	
		if (trace)
			pr("filtran after imag*H, imag=", imin);
		yform(rore, imin);
	
		if (trace)
			pr("filtran after yform, F=", rore);
		if (trace)
			pr("filtran after yform, imag=", imin);
	}

	/*
	 * fill vector with uniform white noise.
	 */
	public static void uwhite(float[] vf) // vector to fill
	{
		int len = len(vf);
		int j;
	
		for (j = 0; j < len; j++)
			vf[j] = rnd.rndf11();
	}


	/* first order tone control */
	public static void tone(float[] vfin, float tone_val) {
		int len;
		double last = 0.0;
		float fval;
		double resl;
	
		len = len(vfin);
		for (int j = 0; j < len; j++) {
			fval = vfin[j];
			resl = fval + tone_val * last;
			last = resl;
			vfin[j] = (float) resl;
		}
	}
}
