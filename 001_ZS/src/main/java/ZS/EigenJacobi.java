package ZS;

import zlib.zliberror;

public final class EigenJacobi {



/***************************************************************************************************
JACOBII           eigenvalues and eigenvectors of a real symmetric matrix 
****************************************************************************************************
Computes all eigenvalues and eigenvectors of a real symmetric matrix, which is of size
n by n, using the Jacobi method.  The input matrix a is copied and left unchanged.
d                     returns the eigenvalues of a                 in 
its first n elements.

v                      is a matrix with the same logical dimensions as a, whose columns 
contain, on output, the normalized eigenvectors of                       a.  The return value 
is the number of Jacobi rotations that were required.  
***************************************************************************************************/
public static final int jacobi (float[][] a, float[] d, float[][] v)
{
 int j,iq,ip,i;
 float tresh,theta,tau,t,sm,s,h,g,c;
 int nrot;

 int n = a.length;
 // a must be square; d needs at least n elements.
 zliberror.assert_(a[0].length==n);
 zliberror.assert_(v.length==n);
 
 float[] b = new float[n];
 float[] z = new float[n];
 float[][] av = new float[n][n];
 
 float[] hg = new float[2];
 
 // Initialize v to the identity matrix and av to a:
 for (ip=0;ip<n;ip++) 
   {
   for (iq=0;iq<n;iq++) v[ip][iq]=0.0f;
   for (iq=0;iq<n;iq++) av[ip][iq]=a[ip][iq];
   v[ip][ip]=1.0f;
   }
 
 for (ip=0;ip<n;ip++)
   {
   b[ip]=d[ip]=av[ip][ip];  // Initialize b and d to the diagonal of a:
   z[ip]=0.0f;              // This vector will accumulate terms of the form t*a[pq]
   }

 nrot=0;
 // At most 100 sweeps; without convergence it falls through and returns nrot like a normal return.
 for (i=0;i<100;i++)
   {
   sm=0.0f;  // Sum off-diagonal elements:
   for (ip=0;ip<n-1;ip++) 
     {
     for (iq=ip+1;iq<n;iq++) sm += Math.abs(av[ip][iq]);
     }
    
   
   if (sm == 0.0f) 
     {
     return (nrot);    // The normal return, which relies on quadratic convergence to the machine underflow. 
     }
   
   // Example: n = 2 and sm = 1 give tresh = 0.2*1/4 = 0.05; elements at or below this wait for a
   // later sweep.
   if (i < 3) 
     tresh=0.2f*sm/(n*n);  // ...on the first three sweeps,...
   else
     tresh=0.0f;           // thereafter. 
   
   for (ip=0;ip<n-1;ip++)
     {
     for (iq=ip+1;iq<n;iq++)
       {
       // Only the upper triangle of av (iq > ip) is ever read or updated; the lower triangle keeps
       // its copied values.
       g=100.0f*Math.abs(av[ip][iq]);
       // After four sweeps, skip the rotation if the off-diagonal element is small.
       if (i > 3 && (Math.abs(d[ip])+g) == Math.abs(d[ip])
                 && (Math.abs(d[iq])+g) == Math.abs(d[iq]))
         {
         av[ip][iq]=0.0f;
         }
       else if (Math.abs(av[ip][iq]) > tresh)
         {
         h=d[iq]-d[ip];
         // When h dwarfs the element, theta*theta would overflow, so t is taken as 1/(2*theta)
         // directly.
         if ((Math.abs(h)+g) == Math.abs(h))
           t=(av[ip][iq])/h;      // t = 1/(2 theta) for large theta
         else
           {
           theta=0.5f*h/(av[ip][iq]);
           // Smaller root of t^2 + 2*theta*t - 1 = 0, so |t| <= 1 and the rotation angle stays
           // within 45 degrees; the sign follows theta.
           t=(float)(1.0/(Math.abs(theta)+Math.sqrt(1.0+theta*theta)));
           if (theta < 0.0f) t = -t;
           }
         c=1.0f/(float)Math.sqrt(1.0+t*t);
         s=t*c;
         // tau equals tan(phi/2) and is used by rotate to limit rounding error.
         tau=s/(1.0f+c);
         h=t*av[ip][iq];
         z[ip] -= h;
         z[iq] += h;
         d[ip] -= h;
         d[iq] += h;
         av[ip][iq]=0.0f;

         hg[0]=h;
         hg[1]=g;

         // Case of rotations 0 <= j < p: 
         for (j=0;j<ip;j++) 
           {
           rotate(av,j,ip,j,iq,hg,s,tau);
           }
         
         // Case of rotations p < j < q:
         for (j=ip+1;j<iq;j++) 
           {
           rotate(av,ip,j,j,iq,hg,s,tau);
           }

         // Case of rotations q < j < n:
         for (j=iq+1;j<n;j++) 
           {
           rotate(av,ip,j,iq,j,hg,s,tau);
           }

         // Accumulate the rotation in the eigenvector matrix v:
         for (j=0;j<n;j++) 
           {
           // Rotates columns ip and iq of v, so eigenvector k stays in column k, matching d[k].
           rotate(v,j,ip,j,iq,hg,s,tau);
           }
         h=hg[0];
         g=hg[1];
         ++nrot;
         }
       }
     }
   
   for (ip=0;ip<n;ip++) 
     {
     // d is rebuilt from b plus the summed shifts once per sweep rather than trusting the running
     // updates alone.
     b[ip] += z[ip];               // Update d with the sum of t*a[pq], and
     d[ip]=b[ip];                  // reinitialize z.
     z[ip]=0.0f;
     }
   }
 
 return (nrot);
 }
 
 
static final void rotate (float[][] a, int i, int j, int k, int l, float[] hg, float s, float tau)
 {
  // Applies one Jacobi rotation to the element pair a[i][j], a[k][l];
  // hg serves as scratch storage for g (hg[1]) and h (hg[0]).
 hg[1]=a[i][j];
 hg[0]=a[k][l];
 a[i][j]=hg[1]-s*(hg[0]+hg[1]*tau);
 a[k][l]=hg[0]+s*(hg[1]-hg[0]*tau);
 }
 
 
 
/***************************************************************************************************
CHECK_EIGEN_CALC
****************************************************************************************************
Check the calculation of eigenvalues and eigenvectors of a 2 x 2 matrix, using the Jacobi 
algorithm.
***************************************************************************************************/
public static final boolean check_eigen_calc 
  (float[][] ap,          // input
   float[] eigenval,      // input
   float[][] eigenvec,    // input
   int nrot,              // input  the number of Jacobi rotations required
   float[] y1,            // output the first eigenvector diff
   float[] y0,            // output the 2nd eigenvector diff
   float[] vals)          // output three error margins
{
 boolean ok = true;
 
// Check on whether eigenvectors are orthogonal (angle in degrees)
 float cosphi = (float)(Math.acos( (eigenvec[0][0]*eigenvec[0][1] + eigenvec[1][0]*eigenvec[1][1]) /
  (  Math.sqrt(eigenvec[0][0]*eigenvec[0][0]+eigenvec[1][0]*eigenvec[1][0]) *
     Math.sqrt(eigenvec[0][1]*eigenvec[0][1]+eigenvec[1][1]*eigenvec[1][1])
  ))*180/3.1415926535);
 // cosphi holds the angle in degrees; the columns must be within half a degree of perpendicular.
 if (cosphi<89.5f || cosphi > 90.5f) ok = false;
 
 
// Check on the eigenvalues
 y1[0] = ap[0][0] * eigenvec[0][0] + ap[0][1] * eigenvec[1][0];
 y1[1] = ap[1][0] * eigenvec[0][0] + ap[1][1] * eigenvec[1][0];
 
 y1[0] -= eigenval[0] * (eigenvec[0][0]);
 y1[1] -= eigenval[0] *  eigenvec[1][0];
 float h = (float)Math.sqrt(y1[0]*y1[0]+y1[1]*y1[1]);
 if (h>.1f) ok = false;
 
 y0[0] = ap[0][0] * eigenvec[0][1] + ap[0][1] * eigenvec[1][1];
 y0[1] = ap[1][0] * eigenvec[0][1] + ap[1][1] * eigenvec[1][1];
 
 y0[0] -= eigenval[1] * (eigenvec[0][1]);
 y0[1] -= eigenval[1] *  eigenvec[1][1];
 h = (float)Math.sqrt(y0[0]*y0[0]+y0[1]*y0[1]);
 if (h>.1f) ok = false;
 
 // More than 50 rotations for a 2 by 2 matrix counts as failure.
 if (nrot>50) ok = false;

 vals[0] = (float)Math.sqrt(y1[0]*y1[0]+y1[1]*y1[1]);
 vals[1] = (float)Math.sqrt(y0[0]*y0[0]+y0[1]*y0[1]);
 vals[2] = cosphi;
 return ok;
}



public static final void main (String[] arg)
{
 float[][] ap = new float[2][2];
 
 float[][] a = new float[2][2];
 float[][] v = new float[2][2];
 float[] d =   new float[2];

 for (int r=0;r<100;r++)
   {
   ap[0][0]=rnd.rndf11();
   ap[0][1]=rnd.rndf11();
   ap[1][1]=rnd.rndf11();
   ap[1][0]=ap[0][1];
   
   a[0][0] = ap[0][0];
   a[0][1] = ap[0][1];
   a[1][0] = ap[1][0];
   a[1][1] = ap[1][1];
   
   jacobi(a,d,v);  // calculate 

   // Sorts d descending; the columns of v are not swapped with it.
   if(d[1]>d[0])
     {
     float h=d[0]; d[0]=d[1]; d[1]=h;
     }
   
   float[] eigs = new float[2];
   zmath.eigvalues22(ap[0][0],ap[0][1],ap[1][1],eigs);
   
   
   double dd0=eigs[0]-d[0];
   double dd1=eigs[1]-d[1];
   boolean ok = true;
   // Each eigenvalue must agree within an absolute 0.02.
   if (Math.abs(dd0)>.02 || Math.abs(dd1)>.02) ok=false;
   
   if (ok)
     System.out.println(""+d[0]+" vs "+eigs[0]+",  "+d[1]+" vs "+eigs[1]);
   else
     System.out.println("******** "+d[0]+" vs "+eigs[0]+",  "+d[1]+" vs "+eigs[1]);
   

   }
 }
 
}
