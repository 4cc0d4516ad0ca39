package ZS.T3;

/**3-D Perlin gradient noise.
 * A pseudo-random gradient sits at each integer lattice point; the noise is
 * the fade-curve blend of the gradients' dot products with the offsets to the
 * eight corners of the cell.  It is zero at the lattice points and lies
 * in about [-1,1].  The permutation table is made in code from a fixed seed,
 * so the noise is the same on every run.
 */
public class T3perlin implements T3 {

  static final int N = 256;
  static final int[] _perm = new int[2*N];

  static {
    int[] p = new int[N];
    for (int i = 0; i < N; i++) p[i] = i;
    int seed = 31415927;
    for (int i = N-1; i > 0; i--) {	//shuffle with a small LCG
      seed = seed * 1103515245 + 12345;
      int j = ((seed >>> 8) & 0xffffff) % (i+1);
      int t = p[i]; p[i] = p[j]; p[j] = t;
    }
    for (int i = 0; i < 2*N; i++) _perm[i] = p[i & (N-1)];
  }

  public T3perlin () {
  }

  static final float fade (float t) {
    return t*t*t*(t*(t*6 - 15) + 10);
  }//fade()

  static final float lerp (float t, float a, float b) {
    return a + t*(b - a);
  }//lerp()

  /** dot product of offset (x,y,z) with one of the 12 cube-edge gradients picked by hash */
  static final float grad (int hash, float x, float y, float z) {
    int h = hash & 15;
    float u = h < 8 ? x : y;
    float v = h < 4 ? y : (h == 12 || h == 14 ? x : z);
    return ((h & 1) == 0 ? u : -u) + ((h & 2) == 0 ? v : -v);
  }//grad()

  public float noise (float x, float y, float z) {
    float fx = (float)Math.floor(x);
    float fy = (float)Math.floor(y);
    float fz = (float)Math.floor(z);
    int X = (int)fx & (N-1);
    int Y = (int)fy & (N-1);
    int Z = (int)fz & (N-1);
    x -= fx;  y -= fy;  z -= fz;
    float u = fade(x), v = fade(y), w = fade(z);

    int[] p = _perm;
    int A = p[X] + Y,   AA = p[A] + Z,   AB = p[A+1] + Z;
    int B = p[X+1] + Y, BA = p[B] + Z,   BB = p[B+1] + Z;

    return lerp(w, lerp(v, lerp(u, grad(p[AA],   x,   y,   z),
				   grad(p[BA],   x-1, y,   z)),
			   lerp(u, grad(p[AB],   x,   y-1, z),
				   grad(p[BB],   x-1, y-1, z))),
		   lerp(v, lerp(u, grad(p[AA+1], x,   y,   z-1),
				   grad(p[BA+1], x-1, y,   z-1)),
			   lerp(u, grad(p[AB+1], x,   y-1, z-1),
				   grad(p[BB+1], x-1, y-1, z-1))));
  }//noise()

} //class
