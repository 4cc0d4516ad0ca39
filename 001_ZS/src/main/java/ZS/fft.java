/*
 * Computes an in-place, unnormalized radix-2 discrete Fourier transform of 2^pow2 complex samples,
 * held as separate real and imaginary arrays. The samples are first put into bit-reversed index
 * order, then combined by butterflies whose span doubles at each stage. test transforms 16 samples
 * of a damped sine and prints every bin, and main runs repeated 1024-point transforms through
 * bench.
 */
package ZS;

import zlib.cstdio;

public final class fft
{
    static final void fft(float[] R, float[] I, int pow2) {
	int n,m,l,i,j;
	int imm;
	float w_r, w_i, rl;
	float swap_r, swap_i;
	double incsin, inccos, dcossin, a;
	
	n = 1<<pow2;
	
	// pre-shuffle
	for (m=1, j=0; m<=n-1; m++) {
	    // j tracks the bit-reversed index of m, and swapping only when j > m exchanges each pair
	    // once.
	    for (l=n/2; (j+l)>n-1;)
		l /= 2;
	    j = (j%l) + l;
	    if (j > m) {
		swap_r = R[m];
		R[m] = R[j];
		R[j] = swap_r;
		swap_i = I[m];
		I[m] = I[j];
		I[j] = swap_i;
	    }
	}
	
	// actual fft
	for(l=1; l<n; l=imm) {
	    // l is the half-span of the current stage and doubles from 1 up to n/2.
	    imm = 2*l;
	    rl  = l;
	    a = Math.PI/(double)l;
	    // calculate  initial sin/cos for this l
	    incsin = -Math.sin(a);
	    inccos = 2.0d*Math.sin(0.5*a)*Math.sin(0.5*a);
	    dcossin = -2.0 * inccos;	// deltas for iteration
	    w_r = 1.0F;
	    w_i = 0.0F;
	    
	    for(m=1; m<=l; m++) {
		// Twiddle factor exp(-iπ(m-1)/l), so the transform uses the negative exponent.
		a = Math.PI*(double)(1-m)/rl;
		w_r = (float)Math.cos(a);
		w_i = (float)Math.sin(a);
		// Each butterfly pairs index i with i+l inside consecutive blocks of size 2l.
		for(i=m-1; i<n; i+=imm) {
		    j=i+l;
		    swap_r = w_r*R[j]-w_i*I[j];
		    swap_i = w_r*I[j]+w_i*R[j];
		    R[j] = R[i] - swap_r;
		    I[j] = I[i] - swap_i;
		    R[i] += swap_r;
		    I[i] += swap_i;
		}
		// sine or cosine function recursion
		inccos += dcossin * w_r;
		w_r += inccos;
		incsin += dcossin * w_i;
		w_i += incsin;
	    }
	}
    }
    

    public static final void test(String [] args)
    {
	  float [] fr = new float[16], fi = new float[16];
	  for (int i=0; i< 16; i++)
	  {
		  double t = 0.375*i;
		  fr[i] = (float)(Math.exp(-t)*Math.sin(t));
		  fi[i] = 0;
	  }
	  fft (fr, fi, 4);
	  for (int i=0; i< 16; i++)
	  {
		  cstdio.printf("%d: %f %f\n", i, fr[i], fi[i]);
	  }
    }
    
    private static final void bench(int TIMES)
    {
	final int PO2 = 10;
	final int N = 1<<PO2;
	float fN = (float)N;
	float [] R = new float[N];
	float [] I = new float[N];
	for (int i=0; i<TIMES; i++)
	{
	    for (int j=0; j< N; j++)
	    {
		R[j] = (float)j/fN;
		I[j] = (float)i;
	    }
	    fft(R, I, PO2);
	}
	// After the last transform, I[0] holds the sum of the imaginary inputs, which is N times the
	// last i.
	System.out.println(I[0]);
    }

    public static final void main(String [] args)
    {
	int TIMES=20000;
	bench(1);
	bench(TIMES);
	System.exit(0);
    }
}
