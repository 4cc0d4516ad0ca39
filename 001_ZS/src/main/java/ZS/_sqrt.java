/*
 * Computes float square roots by Newton's iteration, each variant starting from half the input and
 * returning 0 for zero or negative input before any division. The test drivers time the two-step
 * variant and report the five-step variant's largest gap from Math.sqrt.
 */
package ZS;

public class _sqrt {

    static final float lsqrt(float value) {
        if (value <= 0.0f) return 0.0f;
        float guess = value/2.0f;
        // Only two Newton steps, so large or small inputs stay far off; for 16 the guess goes 8,
        // 5, 4.1 rather than 4.
        for (int loops = 0; loops < 2; loops++)
            guess = (guess + value/guess)/2.0f;

        return guess;
    }


    static final float sqrt(float value) {
        if (value <= 0.0f) return 0.0f;
        float guess = value/2.0f;
        // Five unrolled steps; for 16 the guesses run 8, 5, 4.1, 4.0012, 4.0000002 and then settle
        // at 4 in float.
        guess = (guess + value/guess)/2.0f;
        guess = (guess + value/guess)/2.0f;
        guess = (guess + value/guess)/2.0f;
        guess = (guess + value/guess)/2.0f;
        guess = (guess + value/guess)/2.0f;
        return guess;
    }

    static final float dsqrt(float value) {
        // double precision implementation
        if (value <= 0.0f) return 0.0f;
        // Widening first keeps every step in double, so only the final result is rounded to float.
        double dvalue = value;
        double guess = dvalue/2.0;
        guess = (guess + dvalue/guess)/2.0;
        guess = (guess + dvalue/guess)/2.0;
        guess = (guess + dvalue/guess)/2.0;
        guess = (guess + dvalue/guess)/2.0;
        guess = (guess + dvalue/guess)/2.0;
        return (float) guess;
    }


    static void sqrtTimingTest() {
        // set up random seed
        rnd.rndsetseed(31415927);
        // the result is kept so the loop is not optimized away
        float s = 0;
        for (int i = 0; i < 10000000; i++) {
            float v = 100*rnd.rndf();
            _sqrt.lsqrt(v);
            _sqrt.lsqrt(v);
            s = _sqrt.lsqrt(v);
        }
        System.out.println(s);
    }

    static void sqrtValidityTest() {
        double maxdiff = 0.0;
        // 10000 iterations
        for (int i = 0; i < 10000; i++) {
            float v = 100*rnd.rndf();
            float f = _sqrt.sqrt(v);
            double d = java.lang.Math.sqrt(v);
            // The float result is widened before subtracting, so the gap reflects both rounding
            // and iteration error.
            double diff = java.lang.Math.abs(f-d);
            if (diff > maxdiff) {
                maxdiff = diff;
            }
        }
        System.out.println("maxdiff = " + maxdiff);
    }



    public static void main(String args[]) {
        sqrtTimingTest();
    }
}
