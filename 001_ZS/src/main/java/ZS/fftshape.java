/*
 * Produces float arrays of length 2^n. Two paths exist: power-law weights 1/(j+1)^e are passed
 * with a vector to vf.filtspec, and that vector is returned; or a Fourier series built from
 * cosine/sine coefficient pairs is sampled at evenly spaced angles.
 */
package ZS;

public class fftshape {

    public static float[] fftperiodicshape(int n, float e, float[] rndvec) {
        int len = 1 << n;
        float[] s = new float[len];
        for (int j = 0; j < len; j++) {
            // With e = 1, j = 3 gives 0.25; e = 0 makes every weight 1.
            s[j] = 1.0f / (float) Math.pow((j + 1), e);
        }
        vf.filtspec(rndvec, s);
        return rndvec;
    }

    public static float[] fftperiodicshape(int n, float e) {
        int len = 1 << n;
        float[] r = v.rnd11(len);
        float[] s = new float[len];
        for (int j = 0; j < len; j++) {
            s[j] = 1.0f / (float) Math.pow((j + 1), e);
        }
        vf.filtspec(r, s);
        return r;
    }

    public static float[] fftnonperiodicshape(int n, float e) {
        // Builds length 2^(n+1), then keeps only the first 2^n entries.
        float[] s = fftperiodicshape(n + 1, e);
        return v.headof(s, 1 << n);
    }

    static float[] fourierseries(float[] a, int n, float maxtheta) {
        int len = 1 << n;
        // a[2k] and a[2k+1] scale the cosine and sine of harmonic k; a[1] is never read.
        int ns = a.length / 2;
        float[] f = v.distribute(a[0], len);
        float flen = (float) len;
        for (int k = 1; k <= ns - 1; k++) {
            for (int m = 0; m < len; m++) {
                float ktheta = k * (maxtheta * m / flen);
                f[m] += a[2 * k + 0] * (float) Math.cos(ktheta);
                f[m] += a[2 * k + 1] * (float) Math.sin(ktheta);
            }
        }
        return f;
    }

    public static float[] fourierseriesnonperiodicshape(float[] a, int n) {
        return fourierseries(a, n, 2.1991148f);
    }

    public static float[] fourierseriesshape(float[] a, int n) {
        float TWOPI = 6.2831855f;
        return fourierseries(a, n, TWOPI);
    }

}
