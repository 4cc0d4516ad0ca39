package com.ellanix.ImageTransform;

import VisualNumerics.math.DoubleMatrix;

import java.awt.geom.AffineTransform;
import java.io.Serializable;

/**
 * The coordinate transformation x' = M*x + t
 * (where x' is the vector x transformed by matrix M).
 * M describes the linear part of the transformation.
 * The translation is the vector t.
 *
 * The fromOrigin and toOrigin parameters are for our convenience -
 * they describe which points in the source and target images were
 * assigned to be the origins.
 */
public class Transform
  implements Cloneable, Serializable
{
    /**
     * The linear part is kept in two forms: the matrix M and the parameters theta, phi, alpha and
     * beta. The two flags mark which form is current. At least one always is, and ensureM or
     * ensureParams rebuilds the other before it is read.
     */
    private double[] t;
    private double[] fromOrigin;
    private double[] toOrigin;
    private double[][] M;

    /**
     * These defaults give the identity (theta 0, phi a right angle, unit scales), which matches M
     * as set in the constructor.
     */
    private double m_theta = 0.0;
    private double m_phi = Math.PI/2.0;
    private double m_alpha = 1.0;
    private double m_beta = 1.0;

    private boolean matrixValid = true;
    private boolean paramsValid = true;


    /**
     * Only the translation is scaled; M and the origins are unchanged. For t = (10, 4) and s = 2
     * the copy has t = (20, 8). The work is done on a clone, so this transform is untouched.
     */
    public final Transform getScaled(final double s)
    {
	Transform t2 = (Transform)clone();
	t2.t[0] *= s;
	t2.t[1] *= s;
	return t2;
    }


    /**
     * Copies the first two elements of o, which must have at least two; the caller's array is not
     * kept.
     */
    public final void setFromOrigin(final double[] o)
    {
	fromOrigin[0] = o[0];
	fromOrigin[1] = o[1];
	return;
    }

    
    public final void setToOrigin(final double[] o)
    {
	toOrigin[0] = o[0];
	toOrigin[1] = o[1];
	return;
    }


    public final double[] getFromOrigin()
    {
	return (double[]) fromOrigin.clone();
    }


    public final double[] getToOrigin()
    {
	return (double[]) toOrigin.clone();	
    }


    public final void setDx(final double dx)
    {
	t[0] = dx;
	return;
    }


    public final void setDy(final double dy)
    {
	t[1] = dy;
	return;
    }

    
    public final double getDx()
    {
	return t[0];
    }


    public final double getDy()
    {
	return t[1];
    }


    public final double[] getTranslation()
    {
	return (double[]) t.clone();
    }


    public final void showMatrix(final double[][] m)
    {
	for ( int i = 0;  i < 2;  i++ )
	{
	    for ( int j = 0;  j < 2;  j++ )
	    {
		System.out.print(m[i][j]+"  ");
	    }
	    
	    System.out.println();
	}

	return;
    }


    /**
     * Copies a 2x2 matrix in. The parameters are now stale and are recomputed from M on the next
     * read.
     */
    public final void setM(final double[][] m)
    {
	for ( int i = 0;  i < 2;  i++ )
	{
	    for ( int j = 0;  j < 2;  j++ )
	    {
		M[i][j] = m[i][j];
	    }
	}

	matrixValid = true;
	paramsValid = false;

	return;
    }


    /**
     * ensureParams runs before the write so the other parameters are brought up to date from M
     * before M is marked stale.
     */
    public final void setThetaRad(final double t)
    {
	ensureParams();
	m_theta = t;
	matrixValid = false;
	return;
    }



    public final void setPhiRad(final double p)
    {
	ensureParams();
	m_phi = p;
	matrixValid = false;
	return;
    }


    public final void setThetaDeg(final double t)
    {
	setThetaRad(t*Math.PI/180.0);
	return;
    }


    public final void setPhiDeg(final double p)
    {
	setPhiRad(p*Math.PI/180.0);
	return;
    }


    public final void setAlpha(final double a)
    {
	ensureParams();
	m_alpha = a;
	paramsValid = true;
	matrixValid = false;
	return;
    }


    public final void setBeta(final double b)
    {
	ensureParams();
	m_beta = b;
	paramsValid = true;
	matrixValid = false;
	return;
    }


    public final double getThetaRad()
    {
	ensureParams();
	return m_theta;
    }


    public final double getThetaDeg()
    {
	ensureParams();
	return m_theta*180.0/Math.PI;
    }


    public final double getPhiRad()
    {
	ensureParams();
	return m_phi;
    }


    public final double getPhiDeg()
    {
	ensureParams();
	return m_phi*180.0/Math.PI;
    }


    public final double getAlpha()
    {
	ensureParams();
	return m_alpha;
    }


    public final double getBeta()
    {
	ensureParams();
	return m_beta;
    }


    public final double[][] getM()
    {
	ensureM();

	double[][] m = new double[2][2];

	for ( int i = 0;  i < 2;  i++ )
	{
	    for ( int j = 0;  j < 2;  j++ )
	    {
		m[i][j] = M[i][j];
	    }
	}

	return m;
    }


    /**
     * Column 0 becomes alpha*(cos theta, sin theta) and column 1 becomes beta*(cos(theta+phi),
     * sin(theta+phi)). So phi is the angle between the two image axes, and phi = pi/2 means no
     * shear.
     */
    private void ensureM()
    {
	if ( matrixValid )  return;

	double cTheta = Math.cos(m_theta);
	double sTheta = Math.sin(m_theta);

	double cPhi = Math.cos(m_phi);
	double sPhi = Math.sin(m_phi);

	M[0][0] = m_alpha*cTheta;
	M[1][0] = m_alpha*sTheta;
	M[0][1] = m_beta*(cTheta*cPhi - sTheta*sPhi);
	M[1][1] = m_beta*(cTheta*sPhi + sTheta*cPhi);

	matrixValid = true;
	return;
    }


    /**
     * The reverse of ensureM: the column lengths give the scales and the first column's angle
     * gives theta. A zero second column makes m_beta zero and phi NaN.
     */
    private void ensureParams()
    {
	if ( paramsValid )  return;

	double m00 = M[0][0];
	double m01 = M[0][1];
	double m10 = M[1][0];
	double m11 = M[1][1];

	m_alpha = Math.sqrt(m00*m00 + m10*m10);
	m_beta = Math.sqrt(m01*m01 + m11*m11);

	m_theta = Math.atan2(m10, m00);

	// divide the second column by its Y scale factor, then rotate by -theta.
	m01 /= m_beta;
	m11 /= m_beta;

	double cTheta = Math.cos(m_theta);
	double sTheta = Math.sin(m_theta);

	// phi is the angle of the normalised second column measured from the first column.
	m_phi = Math.atan2(-sTheta*m01 + cTheta*m11,
			 cTheta*m01 + sTheta*m11);

	paramsValid = true;

	return;
    }

	
    public final String toMatrixString()
    {
	ensureM();
	StringBuffer buf = new StringBuffer();
	
	for ( int i = 0;  i < 2;  i++ )
	{
	    for ( int j = 0;  j < 2;  j++ )
	    {
		buf.append(M[i][j]+"  ");
	    }
	    
	    buf.append("\n");
	}
	
	return buf.toString();
    }


    public final String toString()
    {

	ensureParams();
	return "\nTranslation: ("+t[0]+", "+t[1]+")"+
	    "\nFrom: ("+fromOrigin[0]+", "+fromOrigin[1]+")"+
	    "\nTo: ("+toOrigin[0]+", "+toOrigin[1]+")"+
	    "\nTheta: "+getThetaDeg()+"\nPhi: "+getPhiDeg()+
	    "\nX scale: "+getAlpha()+" Y scale: "+getBeta();
    }


    /**
     * Deep copy, including both validity flags, so a stale form stays stale in the copy and is
     * rebuilt there on demand.
     */
    public Object clone()
    {
	Transform t2 = new Transform();
	t2.t = (double[]) t.clone();
	t2.fromOrigin = (double[]) fromOrigin.clone();
	t2.toOrigin = (double[]) toOrigin.clone();
	t2.M = new double[2][2];

	for ( int i = 0;  i < 2;  i++ )
	{
	    for ( int j = 0;  j < 2;  j++ )
	    {
		t2.M[i][j] = M[i][j];
	    }
	}

	t2.m_theta = m_theta;
	t2.m_phi = m_phi;
	t2.m_alpha = m_alpha;
	t2.m_beta = m_beta;

	t2.matrixValid = matrixValid;
	t2.paramsValid = paramsValid;

	return t2;    
    }


    /**
     * Inverts in place, using the adjugate divided by the determinant. A singular M (det 0) fills
     * M with infinities or NaN.
     */
    public final void invert()
    {
	ensureM();

	// x' = T(x) = A*x + t 
	// x = T^(-1)(x')= -A^(-1)*t + A^(-1)*x' 
	// A^(-1)= [a b] ==> [ d/det(A)    -b/det(A) ]
	//         [c d]     [ -c/det(A)   a/det(A) ]

	double det = M[0][0]*M[1][1] - M[0][1]*M[1][0];
	double temp = M[0][0];

	M[0][0] = M[1][1];  // was a;
	M[1][1] = temp;  // was d;
	M[0][1] *= -1.0;
	M[1][0] *= -1.0;

	for ( int i = 0;  i < 2;  i++ )
	{
	    for ( int j = 0;  j < 2;  j++ )
	    {
		M[i][j] /= det;
	    }
	}

	// invert the translation.

	double[] t2 = new double[2];

	// This uses the already inverted M, giving t' = -M^-1 * t. For M = 2I and t = (4, 6), t' =
	// (-2, -3).
	for ( int i = 0;  i < 2;  i++ )
	{
	    t2[i] = 0.0;

	    for ( int j = 0;  j < 2;  j++ )
	    {
		t2[i] -= M[i][j]*t[j];
	    }
	}

	t = t2;
	// M has changed, so the parameters must be recomputed; M itself stays valid.
	paramsValid = false;

	return;
   }


    /**
     * AffineTransform(double[]) expects the order {m00, m10, m01, m11, m02, m12}, hence index 2*j
     * + i. The last two slots hold the translation.
     */
    public final AffineTransform getAffineTransform()
    {
	ensureM();

	double[] v = new double[6];

	for ( int i = 0;  i < 2;  i++ )
	{

	    for ( int j = 0;  j < 2;  j++ )
	    {
		v[2*j + i] = M[i][j];
	    }
	}

	for ( int i = 0; i < 2;  i++ )
	{
	    v[2*2 + i] = t[i];
	}

	return new AffineTransform(v);
    }


    /**
     * Returns a new transform that applies this one first and then t; neither operand changes.
     * ensureM is called on both because their M fields are read directly.
     */
    public final Transform concatenate(final Transform t)
    {
	Transform result = new Transform();
	ensureM();
	t.ensureM();

	// calculate the rotation and scaling matrix
	// A = A1*A0.
	// A0 is the first rotation and scaling (this), 
	// A1 is the second (t), A is for the total.
	double[][] m = DoubleMatrix.multiply(t.M, M);

	// This is the same as Sum(t.M[i][j]*M[j][k]), j = 0,1

	// Calculate translation vector

	// Say X1 = A1*X0 + T1.  What is A, T?

	// X1 = A1*(A0*X + T0) + T1
	//         = (A1*A0)*X + (A1*T0 + T1).

	double[] t2 = new double[2];
	double[] t3 = DoubleMatrix.multiply(t.M, this.t);
	
	// This is the same as Sum( t.M[k][j]*this.t[j] )

	for ( int i = 0;  i < 2;  i++)
	{
	    t2[i] = t3[i] + t.t[i];
	}
	
	result.setM(m);
	result.setDx(t2[0]);
	result.setDy(t2[1]);

	return result;
    }


    /**
     * The arithmetic is done in double and the result is rounded to float.
     */
    public final PointFloat transform(final PointFloat p)
    {
	ensureM();
	PointFloat result = new PointFloat();
	result.x = (float) (M[0][0]*p.x +
			    M[0][1]*p.y +
			    t[0]);
	result.y = (float) (M[1][0]*p.x +
			    M[1][1]*p.y +
			    t[1]);
	return result;
    }


    public final PointFloat transform(final float x, final float y)
    {
	ensureM();

	PointFloat result = new PointFloat();

	result.x = (float) (M[0][0]*x + M[0][1]*y + t[0]);
	result.y = (float) (M[1][0]*x + M[1][1]*y + t[1]);

	return result;
    }


    /**
     * Writes the result into pDest instead of allocating a new point.
     */
    public final void transform(final PointFloat pSource, final PointFloat pDest)
    {
	ensureM();
	pDest.x = (float) (M[0][0]*pSource.x + M[0][1]*pSource.y + t[0]);
	pDest.y = (float) (M[1][0]*pSource.x + M[1][1]*pSource.y + t[1]);
	return;
    }


    /**
     * Starts as the identity with zero translation and origins, which matches the default
     * parameters, so both flags start true.
     */
    public Transform()
    {
	t = new double[2];
	fromOrigin = new double[2];
	toOrigin = new double[2];

	for ( int i = 0;  i < 2;  i++ )
	{
	    // initially, t is zero, and at least for translations,
	    // the origins will be the same, so make them all zero.
	    toOrigin[i] = fromOrigin[i] = t[i] = 0.0;
	}

	M = new double[2][2];

	// the linear part starts as the identity matrix.
	for ( int i = 0;  i < 2;  i++ )
	{
	    for ( int j = 0;  j < 2;  j++ )
	    {
		M[i][j] = (i == j ? 1 : 0);
	    }
	}
    }
}
