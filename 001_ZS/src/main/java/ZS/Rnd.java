package ZS;

import zlib.zliberror;

// random numbers
public final class Rnd {
    /**
     * Park–Miller minimal standard generator: next = 16807 * seed mod (2^31 - 1). rnd_q and rnd_r
     * let each step run in 32-bit ints (Schrage's method).
     */
    private static final int rnd_a = 16807;
    private static final int rnd_m = 2147483647;
    private final static float rnd_mf = (float) Integer.MAX_VALUE;
    /**
     * rnd_q = 127773 and rnd_r = 2836. Because r < q, r*hi stays within int range.
     */
    private static final int rnd_q = rnd_m/rnd_a;
    private static final int rnd_r = rnd_m%rnd_a;

    public  final static int FTABLEN = 997;
    /**
     * FTAB is static. Every constructor refills it, so each new Rnd replaces the table that all
     * instances read.
     */
    public  static           float[] FTAB = new float[FTABLEN];

    private int _rndseed_ = 31415927; // arbitrary, don't set to zero
    private int ftabidx = 0;

    private  final  void filltab() {
        for (int i=0; i<FTABLEN; i++)
            FTAB[i] = rndf();
    }


    public final  float rndftab() {
        // The index moves before the read, so the first call returns FTAB[1]. It wraps after 997
        // calls.
        ftabidx += 1;
        if (ftabidx==FTABLEN) ftabidx = 0;
        return FTAB[ftabidx];
    }




    // -----------------------------
    // uniform random number
    // rndi: uniformly distributed integer in [1..2^31-1]
    // rndf: uniformly distributed float in [0..1)
    // rndf11: uniformly distributed float in [-1..1)
    // -----------------------------

    public final  void rndseed() {
        // don't use zero, that gives a seed of 0*16807 = 0
        // otherwise, use the number of milliseconds
        // since January 1, 1970, 00:00:00 GMT
        _rndseed_ = (int) System.currentTimeMillis();
        if (_rndseed_ < 0) {
            _rndseed_ = -_rndseed_;
        }
    }

    public final  int rndgetseed() {
        return _rndseed_;
    }

    public final  void rndsetseed(int seed) {
        _rndseed_ = seed;
    }


    public final  int rndi() { // integer
        // a*lo and r*hi each stay below 2^31-1, so test cannot overflow. A non-positive test gets
        // m added. A seed in [1, m-1] stays in that range, but a seed of 0 stays 0 forever.
        int hi = _rndseed_/rnd_q;
        int lo = _rndseed_%rnd_q;
        int test = rnd_a*lo - rnd_r*hi;
        if (test > 0)
            _rndseed_ = test;
        else
            _rndseed_ = test + rnd_m;
        return _rndseed_;
    }

    public final  float rndf() { // single precision float
        int hi = _rndseed_/rnd_q;
        int lo = _rndseed_%rnd_q;
        int test = rnd_a*lo - rnd_r*hi;
        if (test > 0)
            _rndseed_ = test;
        else
            _rndseed_ = test + rnd_m;
        // After a step the seed is at least 1, so rndf never returns 0. rnde and rndg rely on this
        // to keep the log finite.
        return (float) _rndseed_/rnd_mf;
    }


    // also produce a float in [-1.f .. 1.f>
    public final  float rndf11() { // single precision float
        int hi = _rndseed_/rnd_q;
        int lo = _rndseed_%rnd_q;
        int test = rnd_a*lo - rnd_r*hi;
        if (test > 0)
            _rndseed_ = test;
        else
            _rndseed_ = test + rnd_m;
        // Same step as rndf, mapped onto about [-1, 1]. For example, 0.25 becomes -0.5.
        return ((float) _rndseed_/rnd_mf) * 2.0f - 1.0f;
    }


    public final   boolean rndbit() { // uniform random bit : true or false
        int hi = _rndseed_/rnd_q;
        int lo = _rndseed_%rnd_q;
        int test = rnd_a*lo - rnd_r*hi;
        if (test > 0)
            _rndseed_ = test;
        else
            _rndseed_ = test + rnd_m;
        float f = (float) _rndseed_/rnd_mf;
        if (f>=0.5f) return true;
        else return false;
    }



    // -----------
    // uniform random number between a and b
    // note: b is included
    // [a,b]
    // -----------
    public final  int rndin(int a, int b) { // integer
        // Flooring (b-a+1)*r gives each integer an equal slice. The min keeps b as the top if the
        // product reaches b-a+1. Example a=1, b=6: 6*r in [0,6] gives 1..7, and 7 is clamped to 6.
        int c = Math.min(b, a + (int) ((float) (b-a+1) * rndf()));
        return c;
    }

    public final  float rndin(float a, float b) { // floating point
        return a + (b-a) * rndf();
    }

    // -----------
    // biased random number between lo and hi
    // -----------
    public final  int rndinLowbias(int lo, int hi) {
        // makes sure lo is smaller than hi
        if (lo > hi) {
            // The swap makes argument order irrelevant.
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }

        // only one possible value
        if (lo==hi)
            return lo;

        // calc bias
        float r = rndf();
        // Squaring pushes r toward 0, so results crowd near lo. Example lo=0, hi=10, r=0.5:
        // 0.25*10 + 0.5 gives 3.
        r *= r;

        // Adding 0.5 rounds to nearest, so lo and hi each get only half a slot.
        int c = lo + (int)((float)(hi - lo) * r + 0.5f);
        return c;
    }

    public final  int rndinLowbias(int lo, int hi, final float pow) {
        // makes sure lo is smaller than hi
        if (lo > hi) {
            int tmp = lo;
            lo = hi;
            hi = tmp;
        }

        // only one possible value
        if (lo==hi) {
            return lo;
        } else {
            // calc bias
            float r = rndf();
            // Only pow > 1 biases toward lo. pow < 1 biases toward hi, and pow = 1 is uniform.
            r = (float) Math.pow(r, pow);

            int c = lo + (int)((float)(hi - lo) * r + 0.5f);
            return c;
        }
    }


    // -----------
    // biased random number between lo and hi
    // -----------
    public final  float rndinLowbias(float lo, float hi) {
        // makes sure lo is smaller than hi
        if (lo > hi) {
            float tmp = lo;
            lo = hi;
            hi = tmp;
        }

        // only one possible value
        if (lo==hi) {
            return lo;
        }

        float range = hi - lo;

        // calc bias
        float r = rndf();
        r *= r;

        return lo + r*range;
    }

    public final  float rndinLowbias(float lo, float hi, final float pow) {
        // makes sure lo is smaller than hi
        if (lo > hi) {
            float tmp = lo;
            lo = hi;
            hi = tmp;
        }

        // only one possible value
        if (lo==hi) {
            return lo;
        }

        float range = hi - lo;

        // calc bias
        float r = rndf();
        r = (float) Math.pow(r, pow);

        return lo + r*range;
    }



    // -----------
    // return true with probability prob
    // -----------
    public final  boolean rndprob(float prob) {
        float p = rndf();
        // rndf is never 0, so a prob of 0 or below never returns true.
        return (p<prob);
    }



    // -----------
    // approximately gaussian random number
    // -----------
    public final  float rndgs() {
        // produces a Gaussian with unit variance and zero mean
        float sum = 0.0f;
        int number = 6;

        // Six uniforms sum to mean 3 and variance 0.5. Then 2*sum - 6 has mean 0 and variance 2,
        // and 0.707107 (1/sqrt 2) brings the variance to 1. Output is bounded to about ±4.24.
        for (int i=0; i<number; i++)
            sum += rndf();

        sum = 2.0f * sum - (float) number;
        sum *= 0.707107f;

        return sum;
    }


    // -----------
    // gaussian random number (Box-Muller)
    // -----------
    public final  float rndg() {
        // Uses two draws per call. Since rndf > 0, the log stays finite.
        return (float) Math.sqrt(-2.0f * (float) Math.log(rndf()))
                * (float) Math.sin(2.0 * Math.PI * rndf());
    }


    // --------------
    // sampling from an exponential distribution
    // that is, for each call to this function,
    // return a sample from:
    //
    // p(f) = alpha * exp(-alpha*f),           0 <= f < infinity
    //        0,                               f < 0
    // --------------
    public final  float rnde(final float alpha) {
        float f = rndf();
        // alpha must be positive for a finite, non-negative result. The mean of the samples is
        // 1/alpha.
        return -(float) Math.log(f) / alpha;
    }


    static final void TEST0() {
        Rnd rnd = new Rnd();
        for (int i = 0; i < 5; i++) {
            float f = rnd.rndf();
            System.out.println("rndf " + f);
        }
        for (int i = 0; i < 5; i++) {
            float f = rnd.rndf11();
            System.out.println("rndf11 " + f);
        }
    }

    static final void TESTIT1() {
        // initialization test
        Rnd rnd = new Rnd();
        rnd._rndseed_ = 1;

        // ten thousand iterations...
        for (int n = 1; n <= 10000; n++)
            rnd.rndf();

        // 1043618065 is the standard check value for this generator after 10000 steps from seed 1.
        System.out.println("_rndseed_ = " + rnd._rndseed_ + ", should be 1043618065");

        // ten million iterations...
        for (int n = 1; n <= 10000000; n++)
            rnd.rndf();

        for (int n = 0; n < 30; n++)
            System.out.println("rndf = " + rnd.rndf());
    }

    public final  static void main(String args[]) {
        TESTIT1();
        System.exit(0);
    }

    public  Rnd() {
        // Fills the table from a different seed, then sets the working seed, so the table does not
        // replay the values rndf will return next.
        _rndseed_ = 314159270; filltab(); _rndseed_ = 31415927;
    }


    public  Rnd(int seed) {
        zliberror.assert_(seed>0);
        // seed must be positive because a zero seed never changes. The table uses seed*1.1,
        // truncated.
        _rndseed_ = (int) (seed*1.1); filltab(); _rndseed_ = seed;
    }

}
