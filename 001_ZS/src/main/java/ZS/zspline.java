/*
 * Fills bez with 3n+1 Bezier points built from the B-spline points and knot spacings, each new
 * point a knot-interval-weighted average of two neighbours, and prints the bez indices written, in
 * order.
 */
package ZS;

import zlib.cstdio;

public class zspline {

  // Converts cubic B-spline control points (with knot vector k) into piecewise Bezier control points,
  // printing the indices assigned as it goes.
  public static void bspline2bezier(float[] bsp,float[] k,int n,float[] bez) {
    // The first two Bezier points equal the first two B-spline points.
    bez[0]=bsp[0];
    bez[1]=bsp[1];
    if (n>1) bez[2]=((k[2]-k[1])*bsp[1]+(k[1]-k[0])*bsp[2])/(k[2]-k[0]);
    if (n>2) {
      bez[4]=((k[3]-k[1])*bsp[2]+(k[1]-k[0])*bsp[3])/(k[3]-k[0]);
      bez[3]=((k[2]-k[1])*bez[2]+(k[1]-k[0])*bez[4])/(k[2]-k[0]);
    }
    System.out.print("assigning 1,2,3,4,");
    // For i=2 this writes bez[5] and bez[7] from neighbouring control points, then bez[6] between
    // them.
    for(int i=2;i<n-1;i++) {
      bez[3*i-1]=((k[i+1]-k[i])*bsp[i]+(k[i]-k[i-2])*bsp[i+1])/(k[i+1]-k[i-2]);
      bez[ 3*i+1]=((k[i+2]-k[i]) * bsp[i+1]+(k[i]-k[i-1])*bsp[i+2])/(k[i+2]-k[i-1]);
      bez[3*i]=((k[i+1]-k[i])*bez[3*i-1]+(k[i]-k[i-1]) * bez[3*i+1])/(k[i+1] - k[i-1]);
      cstdio.printf("(%d,%d,%d),",3*i-1,3*i,3*i+1);
    }
    if (n>2) {
      bez[3*n-4]=((k[n]-k[n-1])*bsp[n-1]+(k[n-1]-k[n-3])*bsp[n])/(k[n]-k[n-3]);
      System.out.print((3*n-4)+",");
    }
    if (n>1) {
      float k01=k[n]-k[n-1];
      float k02=k[n]-k[n-2];
      float k12=k[n-1]-k[n-2];
      bez[3*n-2]=(k01*bsp[n]+k12*bsp[n+1])/k02;
      bez[3*n-3]=(k01*bez[3*n-4]+k12*bez[3*n-2])/k02;
      System.out.print((3*n-3)+",");
      System.out.print((3*n-2)+",");
    }
    // Reads bsp[n+2], so bsp needs n+3 entries.
    bez[3*n-1]=bsp[n+1];
    bez[3*n]=bsp[n+2];
    System.out.print((3*n-1)+",");
    System.out.println(3*n);
  }
}
