/*
 * Elementwise helpers for float arrays: arithmetic, statistics, shifting, simple filters and
 * spectral transforms built on fft.fft. Most methods write into a caller-supplied output array
 * after lenck checks that the lengths match, and several are called in place with an output that
 * is also an input. The spectral path runs xform (forward transform in place), then cpower or
 * phasespec, then edisp and flip; filtran runs xform, multiplies by a real spectrum, then yform,
 * which negates imag, transforms again and divides by the length. scaleminmax and distrib are
 * instance methods because they keep their min/max results in per-instance two-element arrays, so
 * calls on one instance share that scratch space.
 */
package ZS;

import zlib.cstdio;
import zlib.zliberror;

public class vf {

    //
    // Operate on float array based vectors (vf)
    //

    private static boolean
        trace			= false,
        trace2			= false;

    /**
     * Used by the full Hanning window and by phasespec, which divides by it to turn radians into
     * cycles.
     */
    private static double TWOPI = Math.PI*2;

    public static int len(float[] v)
    {
        return v.length;
    }

    public static float[] alloc(int len)
    {
        return new float[len];
    }

    /**
     * Returns v1's length as the loop bound for the caller; when the lengths differ, msg is passed
     * to zliberror.error first.
     */
    public static int lenck(String msg, float[] v1, float[] v2)
    {
        if (v1.length != v2.length) {
            zliberror.error(msg);
        }
        return v1.length;
    }

    public static int lenck(String msg, float[] v1, float[] v2, float[] v3)
    {
        if (
            v1.length != v2.length
            ||
            v1.length != v3.length
        ) {
            zliberror.error(msg);
        }
        return v1.length;
    }

    /**
     * Reads f[0], f[1], f[2] and f[len-1], so f needs at least three elements.
     */
    public static void pr(String msg, float[] f)
    {
        int len = len(f);
        cstdio.printf("%s vf[%d]=( ", msg,len);
        cstdio.printf("%.3f %.3f %.3f ... %.3f )\n",
            f[0], f[1], f[2], f[len-1]);
    }

    /**
     * Copies f1 into f2 element by element. len1 and len2 are used only by the trace line.
     */
    public static void copy(float[] f1, float[] f2)
    {
        int len1 = len(f1);
        int len2 = len(f2);
        
        if (trace) {
            cstdio.printf("VFcopy %d -> %d\n", len1,len2);
        }
        
        int len = lenck("VFcopy", f1, f2);
        for (int i=0; i<len; i++) {
            f2[i] = f1[i];
        }
    }

    public static void set(float[] f, float val)
    {
        int len = len(f);
        if (trace) {
            cstdio.printf("VFset %f [%d]\n", val,len);
        }
        for (int i=0; i<len; i++) {
            f[i] = val;
        }
    }

    /**
     * Returns the largest magnitude, not the largest signed value. For {1,-7}, fmax starts at 1;
     * then -(-7)=7 is larger, so the result is 7.
     */
    public static float max(float[] r)
    {
        float fmax;

        int len = len(r);
        fmax = Math.abs(r[0]);    // set to first magnitude... (also allow for -max)
        for (int i=1; i<len; i++)
        {
            if (r[i] > fmax) {
                fmax = r[i];
                continue;
            }
            if (-r[i] > fmax) {
                fmax = -r[i];
            }
        }
        if (trace) {
            cstdio.printf("VFmax[%d] =  %f\n", len,fmax);
        }
        return (fmax);
    }

    /**
     * Clamps each element from below: result[i] = max(f1[i], val). With val 0, an input of -2
     * becomes 0.
     */
    public static void max(float[] f1, float val, float[] result)
    {
        float v;

        // note that we start at [1]!
        int len = lenck("VFmax", f1, result);
        for (int i=1; i<len; i++)
        {
            v = f1[i];
            if (val > v) {
                v = val;
            }
            result[i] = v;
        }
    }

    /**
     * Writes the minimum into fminmax[0] and the maximum into fminmax[1], so fminmax needs two
     * slots and f must not be empty.
     */
    public static void minmax(float[] f, float[] fminmax)
    {
        float fmin, fmax;

        int len = len(f);
        fmax = fmin = f[0];

        for (int i=0; i<len; i++)
        {
            if (f[i] < fmin) {
                fmin = f[i];
            }
            if (f[i] > fmax) {
                fmax = f[i];
            }
        }
        fminmax[0] = fmin;
        fminmax[1] = fmax;
        
        if (trace) {
            cstdio.printf("VFminmax %f..%f [%d]\n", fmin,fmax,len);
        }
    }

    /**
     * Returns max minus min; for {3,-1,4} that is 4 - (-1) = 5.
     */
    public static float range(float[] f)
    {
        float fmin, fmax;

        int len = len(f);
        fmax = fmin = f[0];

        for (int i=0; i<len; i++)
        {
            if (f[i] < fmin) {
                fmin = f[i];
            }
            if (f[i] > fmax) {
                fmax = f[i];
            }
        }
        return (fmax - fmin);
    }

    public static void offset(float[] f, float off)
    {
        int len = len(f);
        for (int i=0; i<len; i++)
        {
            f[i] += off;
        }
    }

    /**
     * Rescales c so that its largest magnitude becomes fmax. For c={-4,2} and fmax 1, max(c) is 4,
     * the factor is .25 and c becomes {-1,.5}. An all-zero c gives an infinite factor, and the
     * products become NaN.
     */
    public static void scale(float[] c, float fmax)
    {
        int len = len(c);
        float scale = fmax/ max(c);
        for (int i=0; i<len; i++) {
            c[i] *= scale;
        }

        if (trace) {
            cstdio.printf ("scale scale %f, max %f, len %d\n", scale, fmax, len);
        }
    }

    /**
     * Scratch space for scaleminmax; it is shared by all calls on the same instance.
     */
    float[] scale_fminmax = new float[2];

    /**
     * Maps [min(f), max(f)] linearly onto [min, max] in place. For f={2,4,6} with range 0..1, the
     * factor is 1/4 and f becomes {0,.5,1}.
     */
    public void scaleminmax(float[] f, float min, float max)
    {
        float scale;
        int len;

        minmax(f, scale_fminmax);
        
        if (trace) {
            cstdio.printf("VFscaleminmax %f..%f --> %f..%f\n", scale_fminmax[0],
                    scale_fminmax[1], min, max);
        }
        
        len = len(f);

        // A zero spread would make the factor divide by zero, so the assertion requires max(f) >
        // min(f).
        zliberror.assert_(max >= min && scale_fminmax[1] > scale_fminmax[0]);
        scale = (max-min) / (scale_fminmax[1] - scale_fminmax[0]);

        for (int i=0; i<len; i++)
        {
            f[i] = (f[i] - scale_fminmax[0])*scale + min;
        }
    }

    /**
     * Sums in float and divides by the length; an empty array gives 0/0, which is NaN.
     */
    public static float mean(float[] f)
    {
        int len = len(f);

        if (trace) {
            cstdio.printf("VFmean [%d]\n",len);
        }
        
        float sum = 0;
        for (int i=0; i<len; i++) {
            sum += f[i];
        }
        return (sum/len);
    }

    public static float sumreduce(float[] f)
    {
        float sum = 0;
        int len = len(f);
        for (int i=0; i<len; i++)
        {
            sum += f[i];
        }
        return (sum);
    }

    /**
     * This and the following add, sub, mul and div overloads read each input element before
     * writing the same index, so result may be one of the inputs; filtran relies on this with
     * mul(F, H, F).
     */
    public static void add(float[] f1, float val, float[] result)
    {
        int len = lenck("VFadd", f1, result);
        if (trace) {
            cstdio.printf("vfadd [%d]...\n",len);
        }
        for (int i=0; i<len; i++)
        {
            result[i] = f1[i] + val;
        }
    }

    public static void add(float[] f1, float[] f2, float[] result)
    {
        int len = lenck("VFadd", f1, f2, result);
        if (trace) {
            cstdio.printf("vfadd [%d]...\n",len);
        }
        for (int i=0; i<len; i++)
        {
            result[i] = f1[i] + f2[i];
        }
    }

    public static void sub(float[] f1, float val, float[] result)
    {
        int len = lenck("VFsub", f1, result);
        if (trace) {
            cstdio.printf("vfsub [%d]...\n",len);
        }
        for (int i=0; i<len; i++)
        {
            result[i] = f1[i] - val;
        }
    }

    public static void sub(float[] f1, float[] f2, float[] result)
    {
        int len = lenck("VFsub", f1, f2, result);
        if (trace) {
            cstdio.printf("vfsub [%d]...\n",len);
        }
        for (int i=0; i<len; i++)
        {
            result[i] = f1[i] - f2[i];
        }
    }

    public static void mul(float[] f1, float[] f2, float[] result)
    {
        int len = lenck("VFmul", f1, f2, result);
        if (trace) {
            cstdio.printf("vfmul [%d]...\n",len);
        }
        for (int i=0; i<len; i++)
        {
            result[i] = f1[i] * f2[i];
        }
    }

    public static void div(float[] f1, float[] f2, float[] result)
    {
        int len = lenck("VFdiv", f1, f2, result);
        if (trace) {
            cstdio.printf("vfdiv [%d]...\n",len);
        }
        for (int i=0; i<len; i++)
        {
            result[i] = f1[i] / f2[i];
        }
    }

    /**
     * Sum of absolute differences (L1 distance), accumulated in float and returned as double.
     */
    public static double absdiff(float[] f1, float[] f2)
    {
        float diff, sum = 0;    // XXX should be double w/ 32-bit?

        int len = lenck("VFabsdiff", f1, f2);
        for (int i=0; i<len; i++)
        {
            diff = f1[i] - f2[i];
            if (diff < 0) {
                diff = -diff;
            }
            sum += diff;
        }
        return (sum);
    }

    /**
     * Returns the sum of squared differences with no square root: {1,2} against {4,6} gives
     * 9+16=25.
     */
    public static double edist(float[] f1, float[] f2)    // euclidian
    {
        float diff, sum = 0;    // XXX should be double w/ 32-bit?

        int len = lenck("VFdiffms", f1, f2);
        for (int i=0; i<len; i++)
        {
            diff = f1[i] - f2[i];
            sum += (diff*diff);
        }
        return (sum);
    }

    /**
     * Both branches return the mean of the squares without subtracting the mean. The branch taken
     * depends on f[0]: the first divides each term by len, the second divides once at the end. For
     * {2,2} either branch gives 4.
     */
    public static double variance(float[] f)
    {
        float v, sum = 0;
        int len = len(f);

        if (f[0] > 1) {
            // assume spectrum...
            float dlen = (float) len;
            for (int i=0; i<len; i++) {
                sum += ((f[i]*f[i]) / dlen);
            }
            return sum;
        }
        for (int i=0; i<len; i++) {
            v = f[i];
            sum += (v*v);
        }
        return (double) sum / len;
    }

    public static void lerp(float[] f1, float[] f2, float[] f, int istep, int nsteps)
    {
        if (trace) {
            cstdio.printf("VFlerp %d/%d\n", istep,nsteps);
        }

        int len = lenck("VFlerp:len", f1, f2);
        if (nsteps < 1 || istep < 0 || istep > nsteps) {
            zliberror.error("VFlerp:step");
        }

        float f2i;
        // Fraction of the way from f1 to f2. With istep 1 of nsteps 4, f1=0 and f2=8, the output
        // is 2; istep == nsteps reproduces f2.
        float rat = (float) istep / nsteps;
        for (int i=0; i<len; i++)
        {
            f2i = f2[i];
            f[i] = f1[i] + ( (f2i - f1[i]) * rat );
        }
        if (trace) {
            cstdio.printf("--VFlerp\n");
        }
    }

    public static void shift(float[] f, float[] nf, int lag, boolean wrapflag,
        boolean holdflag)
    {
        float holdval;

        if (trace) {
            cstdio.printf("VFshift lag %d, wrap %d, hold %d\n", lag, (!wrapflag?0:1), (!holdflag?0:1));
        }
        // With a zero lag, nf is left untouched rather than filled with a copy of f.
        if (lag == 0)
        {
            // nothing to do...
            zliberror.warning("shift:0");
            return;
        }

        int len = lenck("shift", f, nf);
        
        if (wrapflag)
        {
            // Circular shift: nf[ni] = f[(ni-lag) mod len]. For len 5 and lag 2, nf[0]=f[3] and
            // nf[2]=f[0].
            for (int ni=0; ni<len; ni++) {
                int i = ni - lag;
                if (i < 0) {
                    // Java's % keeps the sign of the dividend, so a negative index is brought into
                    // 0..len-1 by adding len and taking the remainder again.
                    i = (i % len + len) % len;
                } else {
                    i %= len;
                }
                nf[ni] = f[i];
            }
            return;
        }

        if (lag > 0)
        {
            // we're shifting data to the right
            // end of F will be off the end

            if (holdflag) {
                holdval = f[0];
            } else {
                holdval = 0;
            }
            // The loop still fills all of the original length: ni runs 0..len-1 while i runs
            // -lag..len-lag-1. For len 5, lag 2 and hold, nf becomes {f0,f0,f0,f1,f2}.
            len -= lag;
            for (int i=-lag, ni=0; i<len; i++, ni++)
            {
                nf[ni] = (i < 0) ? holdval : f[i];
            }
            return;
        }

        // we're shifting data to the left
        // in this case, lag is negative, and indexes "less-than" zero

        if (holdflag) {
            holdval = f[len-1];
        } else {
            holdval = 0;
        }

        // With a negative lag, i starts at -lag, so nf[ni]=f[ni-lag] and positions past the end
        // take holdval. For len 5, lag -2 and hold, nf is {f2,f3,f4,f4,f4}.
        for (int i=-lag, ni=0; i < len-lag; i++, ni++)
        {
            nf[ni] = (i >= len) ? holdval : f[i];
        }
    }

    /**
     * Per-element callback that mapfunc applies in place; edisp supplies square root and log
     * mappings through it.
     */
    public interface cb {
        float call(float x);
    }

    public static void mapfunc(float[] f, cb m)
    {
        int len = len(f);

        for (int i=0; i<len; i++) {
            f[i] = m.call(f[i]);
        }
    }

    // XXX: should be in a signals.c
    public static void iir(float[] fx,
            float[] fy, float[] a, int n)
    {
        // Recursive filter: fy[i] = a[0]*(fx[i] + sum of a[j]*fy[i-j]), with j from 1 up to min(i,
        // n-1), so a needs n entries. The first loop covers the start, where fewer past outputs
        // exist. With n=2, a={1,.5} and fx={1,0,0}, fy is {1,.5,.25}.
        int len = lenck("VFiir:len", fx,fy);

        for (int i=0; i<n-1; i++)
        {
            fy[i] = fx[i];
            for (int j=1; j<=i; j++)
            {
                fy[i] += (a[j]*fy[i-j]);
            }
            fy[i] *= a[0];
        }
        for (int i=n-1; i<len; i++)
        {
            fy[i] = fx[i];
            for (int j=1; j<n; j++)
            {
                fy[i] += (a[j]*fy[i-j]);
            }
            fy[i] *= a[0];
        }
    }

    // XXX: should be in a signals.c
    public static void fir(float[] fx, float[] fy, float[] a, int n)
    {
        // Moving weighted sum: fy[i] = sum of a[j]*fx[i-j] for j up to min(i, n-1). With a={.5,.5}
        // and fx={2,4,6}, fy is {1,3,5}. fx and fy must be different arrays, because fy[i] is
        // zeroed before fx[i] is read.
        int len = lenck("fir:len", fx,fy);
        
        if (trace) {
            cstdio.printf("fir [%d]\n", len);
        }
        
        for (int i=0; i<n-1; i++)
        {
            fy[i] = 0;
            for (int j=0; j<=i; j++)
            {
                fy[i] += (a[j] * fx[i-j]);
            }
        }
        for (int i=n-1; i<len; i++)
        {
            fy[i] = 0;
            for (int j=0; j<n; j++)
            {
                fy[i] += (a[j] * fx[i-j]);
            }
        }
    }

    public static void cor(boolean window, float[] a, float[] b, float[] c)
    {
        boolean halfwindow = false;
        
        int N = lenck("cor:len", a,b);
        int clen2 = len(c);
        int clen = clen2 / 2;    // avoid aliases at the end

        // Removing each mean first makes c a cross-covariance rather than a raw product sum.
        float adc = mean(a);
        float bdc = mean(b);

        set(c, 0);

        // lags cannot exceed half the cvect length
        // or a third of the length of the input vectors

        int M = Math.min(clen, N/3);

        cstdio.printf("lag vector len %d\n", M);

        // For each lag m below M, the products of a[n] and b[n+m] are averaged over their N-m
        // overlapping pairs. With N=30 and c of length 20, clen is 10 and M=min(10,10)=10. Entries
        // from M to clen-1 keep the zero written by set.
        for (int m=0; m<M; m++)
        {
            c[m] = 0;
            for (int n=0; n<N-m; n++)
            {
                c[m] += ((a[n]-adc) * (b[n+m]-bdc));
            }
            c[m] = c[m] / (N-m);
        }
        // Normalizes so that the largest magnitude is 1 before any windowing; the zero entries
        // beyond M do not affect the factor.
        scale(c, 1);

        if (window)
        {
            hanning(c,M, false);
        }
        
        // mirror the first half into the second half
        for (int m=1; m<=clen; m++)
        {
            // Writes the first clen values in reverse into the second half. With clen2 8:
            // c[4]=c[3], c[5]=c[2], c[6]=c[1], c[7]=c[0]. When clen2 is odd, the last element
            // keeps its zero.
            c[clen+m-1] = c[clen-m];
        }
    }

    /**
     * Only a[0..alen-1] is weighted. With flag false, the weight falls from 1 at i=0 toward 0 at
     * i=alen (for alen 4, i=2 gets .5). With flag true, the weight starts at 0 and peaks at 1 when
     * i=alen/2.
     */
    public static void hanning(float[] a, int alen, boolean flag)
    {
        if (!flag)
        {
            // half a hanning window
            for (int i=0; i<alen; i++)
            {
                a[i] *= .5f * (1 + (float)Math.cos(Math.PI*i/alen));
            }
            return;
        }
        if (flag)
        {
            // XXX make two different functions
            // full hanning
            for (int i=0; i<alen; i++)
            {
                a[i] *= .5f * (1 -(float)Math.cos(TWOPI*i/alen));
            }
            return;
        }
    }

    /**
     * Scratch space for distrib, shared by calls on the same instance.
     */
    float[] distrib_fminmax = new float[2];

    /**
     * Builds a histogram of f in hist, with float counts, over equal bins spanning min..max; the
     * min and max are always printed.
     */
    public void distrib(float[] f, float[] hist)
    {
        float spread;
        int len, hlen, index;

        len  = len(f);
        hlen = len(hist);

        minmax(f, distrib_fminmax);
        cstdio.printf("min %f..max %f\n", distrib_fminmax[0], distrib_fminmax[1]);
        spread = distrib_fminmax[1] - distrib_fminmax[0];

        for (int i=0; i<hlen; i++)
        {
            hist[i] = 0;    // zero hist
        }

        for (int i=0; i<len; i++)
        {
            // With hlen 4, min 0 and max 8, a value of 5 gives 2.5, which truncates to bin 2. A
            // value of 8 gives 4 and is clamped to bin 3. If all values are equal, spread is 0,
            // the quotient is NaN, and the int cast gives 0, so every count lands in bin 0.
            index = (int)(hlen*(f[i]-distrib_fminmax[0])/spread);
            if (index >= hlen) {
                index = hlen - 1;    // the maximum value goes into the last bin
            }
            hist[index]++;
        }
    }

    // turn a spectrum into its power spectrum
    public static void cpower(float[] real, float[] imag, float[] result)
    {
        // Each re and im is read before result[i] is written, so result may be real or imag; spec
        // passes f for both.
        int len = lenck("cpower", real,imag,result);
        if (trace) {
            cstdio.printf("cpowerp %d\n", len);
        }
        
        float re,im;
        for (int i=0; i<len; i++)
        {
            re = real[i]; im = imag[i];
            // note that we're not going to take the sqrt
            // this is a "power spectrum" not a magnitude spectrum
            // (the relationship is squared like energy/power)
            // or 20*log (in dB), not 10*log

            result[i] = (re*re) + (im*im);
        }
    }

    public static void dcless(float[] f)
    {
        if (trace) {
            cstdio.printf("dclessp\n");
        }
        // Subtracts the mean in place, leaving a zero-mean array.
        float mean = mean(f);
        offset(f, -mean);
    }

    public static void phasespec(float[] real, float[] imag, float[] result)
    {
        float re, im;

        double pscale = 1.0/TWOPI;
        // atan2 lies in -pi..pi, so scaling by 1/(2pi) gives -.5..5 cycles: re=0, im=1 gives .25.
        int len = lenck("phasespec", real,imag,result);

        for (int i=0; i<len; i++)
        {
            re = real[i]; im = imag[i];
            result[i] = (float) (pscale * Math.atan2(im, re));
        }
    }

    public static void xform(float[] real, float[] imag)
    {
        // Transforms real and imag in place; fft.fft receives the value that zmath.getpowerof2
        // gives for len, not len itself.
        int len = lenck("xform", real,imag);
        
        if (trace) {
            cstdio.printf("VFxform [%d],po2=%d\n", len,zmath.getpowerof2(len));
        }

        fft.fft(real, imag, zmath.getpowerof2(len));
    }

    public static void cconj(float[] imag)
    {
        // Negates imag in place; yform calls it before reusing the same fft.fft call.
        int len = len(imag);    // Note: we only use F(imag) for conj
        for (int i=0; i<len; i++) {
            imag[i] = -imag[i];
        }
    }

    public static void divide(float[] real, float[] imag)
    {
        // Divides both parts by the element count: with len 4, a value of 8 becomes 2.
        int len = lenck("divide", real,imag);
        float flen = (float) len;
        for (int i=0; i<len; i++)
        {
            real[i] /= flen;
            imag[i] /= flen;
        }
    }

    // transform a signal from the spectral domain to the time domain
    public static void yform(float[] real, float[] imag)
    {
        // For a forward DFT, conjugating the input, transforming again and dividing by N yields
        // the conjugate of the inverse transform, so the real part in real is the inverse's real
        // part.
        int len = lenck("yform", real,imag);
        
        if (trace) {
            cstdio.printf("VFyform [%d]\n", len);
        }

        cconj(imag);
        
        fft.fft(real, imag, zmath.getpowerof2(len));
        divide(real, imag);    // fft doesn't scale, so we do it here...
    }

    /**
     * Returns 1 + ln x: x=1 gives 1, and x=0 gives negative infinity.
     */
    private static final double logplus1(double x) { return (1.0 + Math.log(x)); }

    /**
     * f must have even length, because flip asserts it. The temporary imag starts at zero, so f is
     * treated as a real signal, and it is discarded afterward. Every style ends with flip, which
     * moves bin 0 to the middle: for length 8 it lands at index 4.
     */
    public static void spec(float[] f, String style)    // partially in place
    {
        float[] imag = alloc(len(f));
        
        xform(f, imag);
        
        if (style.equals("phase")) {
            phasespec(f, imag, f);
            flip(f);
            return;
        }
        cpower(f, imag, f);
        edisp(f, style);
        flip(f);
    }

    /**
     * "power" leaves the values as they are; "amp" takes square roots; "log" takes square roots
     * and then applies 1+ln, so e squared becomes 2. "dbp" and "dba" pass 96 as the floor offset
     * with 10- or 20-scaled logs. Any other style goes to zliberror.error.
     */
    public static void edisp(float[] f, String style)
    {
        if (style.equals("power")) {

        } else if (style.equals("amp")) {
            mapfunc(f, new cb() {
                public final float call(float x) { return ((float) Math.sqrt(x)); } });

        } else if (style.equals("log")) {
            mapfunc(f, new cb() {
                public final float call(float x) { return ((float) Math.sqrt(x)); } });

            mapfunc(f, new cb() {
                public final float call(float x) { return ((float) logplus1(x)); } });

        } else if (style.equals("dbp") || style.equals("dba")) {
            dbnorm(f, style.equals("dbp"), 96);

        } else {
            zliberror.error("edisp: bad type " + style);
        }
    }

    /**
     * Swaps the two halves in place: {1,2,3,4} becomes {3,4,1,2}. The assertion requires an even
     * length.
     */
    public static void flip(float[] f)
    {
        float temp;

        int len = len(f);
        int leno2 = len / 2;

        if (trace) {
            cstdio.printf("flip [%d]\n", len);
        }

        // PERF: _inline_ could eliminate assert
        zliberror.assert_(2*leno2 == len);
        for (int i=0; i<leno2; i++)
        {
            temp = f[i];
            f[i] = f[i+leno2];
            f[i+leno2] = temp;
        }
    }

    /**
     * poa true selects the factor 10, used for power; false selects 20, used for amplitude.
     */
    public static void decibels(float[] f, boolean poa)
    {
        float ff;

        int len = len(f);

        double scale;
        // XXX Note: amplitude scale doesn't make much sense for complex signals...
        if (poa) {
            scale = 10.0;
        } else {
            scale = 20.0;
        }

        // max returns the largest magnitude, so after division the peak ratio is 1. For f={100,1},
        // the ratios before the log are 1 and .01.
        double maxf = max(f);

        for (int i=0; i<len; i++)
        {
            ff = f[i];
            zliberror.assert_(ff >= 0);
            ff /= maxf;    // "normalize" to 1.0f
            // A zero ratio is replaced by a tiny positive value before the log, so a zero input
            // gives a large negative finite result instead of negative infinity.
            if (ff == 0) {
                cstdio.printf("decibels: 0.0\n");
                ff = .000000001f;
            }
            f[i] = (float) (scale * zmath.log10(ff));
        }
    }

    /**
     * Shifts the decibel values up by dmaxdb and clips at zero, so only values within dmaxdb of
     * the peak stay positive. With 96, -20 becomes 76 and -120 becomes 0.
     */
    public static void dbnorm(float[] f, boolean poa, float dmaxdb)
    {
        float maxdb = dmaxdb;
        
        decibels(f, poa);
        
        int len = len(f);
        
        for (int i=0; i<len; i++)
        {
            f[i] += maxdb;
            if (f[i] < 0) {
                f[i] = 0;
            }
        }
    }

    /**
     * Resamples the spectrum H to F's length with doublespec, then filters F through filtran. F's
     * length must be even, because doublespec asserts it.
     */
    public static void filtspec(float[] F, float[] H)    // A is partially shifted output
    {
        int len = len(F);
        int slen = len(H);

        if (trace) {
            cstdio.printf("filtspec [%d] [%d]\n", len,slen);
        }

        float[] H2 = alloc(len);     // expand the spectrum...
        doublespec(H, H2);        // S -> S2

        filtran(F, H2);
    }

    // we use this to expand a spectrum filter so that it can be applied directly
    // to another spectrum
    public static void doublespec(float[] S, float[] H2)
    {
        // The first loop samples S at a step of slen/(leno2+1), truncating each index, so si stays
        // below slen. With slen 5 and H2 length 8, xscale is 1 and H2[0..4]=S[0..4].
        float xscale;
        int	len, slen, leno2, si;

        // I think that we interpolate here so that the two spectra line up
        // if they are of different length...

        slen = len(S);    // length of spectrum
        len  = len(H2);    // length of doubled filter
        
        if (trace) {
            cstdio.printf("doublespec [%d] -> [%d]\n", slen,len);
        }

        leno2 = len / 2;
        zliberror.assert_(2*leno2 == len);

        xscale = (float) slen / (leno2+1);

        for (int i=0; i<=leno2; i++)
        {
            si = (int)(xscale * i);
            if (trace2) {
                cstdio.printf("[%d] <- [%d]\n", i,si);
            }
            H2[i] = S[si];
        }

        // make sure we are symmetric about DC... (time-domain is real...)
        for (int i=leno2+1; i<len; i++)
        {
            // PERF: could use block memcpy
            if (trace2) {
                cstdio.printf("[%d] <- [%d]\n", i,len-i);
            }
            // Mirrors the lower half so that H2[i]=H2[len-i]: for length 8, H2[5]=H2[3] and
            // H2[7]=H2[1].
            H2[i] = H2[len-i];
        }
    }

    // fast multiply of two complex filters (H can be real...)
    public static void filtran(float[] F, float[] H)
    {
        // The temporary imag starts at zero, so F is transformed as a real signal. Multiplying
        // both parts by the same real H scales each bin's magnitude but keeps its phase. After
        // yform the filtered signal is in F, and imag is discarded; H must match F's length.
        int len = lenck("filtran", F,H);
        float[] imag = alloc(len);
        
        if (trace) {
            cstdio.printf("filtran [%d]\n", len);
        }

        // XXX Note: if H is real, we won't need to alloc the second spectra...
        if (trace) {
            pr("filtran start, H=", H);
        }

        // 1. transform time-domain signal into frequency domain:
        if (trace) {
            pr("filtran calling xform, F(real)=", F);
        }
        if (trace) {
            pr("filtran calling xform, imag=", imag);
        }

        xform(F, imag);

        if (trace) {
            pr("filtran after xform, F(real)=", F);
        }
        if (trace) {
            pr("filtran after xform, imag=", imag);
        }

        // 2. modify the spectrum as specified by the Filtspec

        mul(F, H, F);
        
        if (trace) {
            pr("filtran after F*H, F=", F);
        }
        mul(imag, H, imag);
        if (trace) {
            pr("filtran after imag*H, imag=", imag);
        }

        // 3. transform modified spectrum back to time domain

        yform(F, imag);

        if (trace) {
            pr("filtran after yform, F=", F);
        }
        if (trace) {
            pr("filtran after yform, imag=", imag);
        }
    }

    /**
     * Fills each element with one rnd.rndf11() value.
     */
    public static void uwhite(float[] f)    // white noise
    {
        int len = len(f);
        
        for (int i=0; i<len; i++) {
            f[i] = rnd.rndf11();
        }
    }


    // lowpass feedback filter with coef alpha
    public static void tone(float[] f, float a)
    {
        // One-pole recursion S = f[i] + a*S, done in place with double state starting at 0. With
        // a=.5 and f={1,0,0}, f becomes {1,.5,.25}.
        double S = 0;
        
        int len = len(f);

        for (int i=0; i<len; i++)
        {
            S = f[i] + (a * S);
            f[i] = (float) S;
        }
    }
}
