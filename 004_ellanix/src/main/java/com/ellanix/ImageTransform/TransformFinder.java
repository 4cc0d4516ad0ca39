/*
 * Fits, by least squares, one affine Transform for each pair of consecutive images from point
 * trajectories tracked across a run. calculateTransform(i) takes each trajectory's points in
 * images i and i+1 and sums their means and second moments. It then solves for the linear part and
 * the translation, and prints the RMS residual. calculateTransforms repeats this for every pair,
 * and calculateTransformSequence wraps the result. Every trajectory must hold at least as many
 * points as trajectories[0], which sets the number of pairs.
 */
package com.ellanix.ImageTransform;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import com.ellanix.ImageMatch.TrajectoryResult;

public class TransformFinder
{
    private TrajectoryResult[] trajectories;

    public TransformSequence calculateTransformSequence()
      throws MathException
    {
	return new TransformSequence(calculateTransforms());
    }


    public Transform[] calculateTransforms()
      throws MathException
    {
	// There is one transform per adjacent image pair, so N points per trajectory give N - 1
	// transforms; an empty trajectories array fails here.
	int nTransforms = trajectories[0].trajectory.length - 1;
	Transform[] transforms = new Transform[nTransforms];

	for ( int i = 0;   i < nTransforms;  i++ )
	{
	    transforms[i] = calculateTransform(i);
	    System.out.println(transforms[i]);
	}

	return transforms;

    }


    public Transform calculateTransform(int imageNumber)
      throws MathException
    {
	int i, j, k;
	int nTrajectories;
	float x0, y0;
	float x1, y1;

	double[][] uv = new double[2][2];
	double[][] xx = new double[2][2];
	double[] u = new double[2];
	double[] v = new double[2];

	for ( i = 0;  i < 2;  i++ )
	{

	    for ( j = 0;  j < 2;  j++ )
	    {
		uv[i][j] = xx[i][j] = 0.0;
	    }

	    u[i] = v[i] = 0.0;
	}

	nTrajectories = trajectories.length;

	for ( k = 0;  k < nTrajectories;  k++ )
	{
	    PointFloat im0, im1;

	    im0 = trajectories[k].trajectory[imageNumber];
	    x0 = im0.x;   y0 = im0.y;
	    im1 = trajectories[k].trajectory[imageNumber+1];
	    x1 = im1.x;   y1 = im1.y;

	    // u sums the image i+1 points and v the image i points; uv and xx collect raw cross and
	    // self products, and all of these become means after the loop.
	    u[0] += (double) x1;
	    u[1] += (double) y1;
	    v[0] += (double) x0;
	    v[1] += (double) y0;
	    uv[0][0] += (double) (x0*x1);
	    uv[0][1] += (double) (x0*y1);
	    uv[1][0] += (double) (y0*x1);
	    uv[1][1] += (double) (y0*y1);
	    xx[0][0] += (double) (x0*x0);
	    xx[0][1] += (double) (x0*y0);
	    xx[1][0] += (double) (x0*y0);
	    xx[1][1] += (double) (y0*y0);
	}

	for ( i = 0;  i < 2;  i++ )
	{
	    for ( j = 0;  j < 2;  j++ )
	    {
		uv[i][j] /= (double) nTrajectories;
		xx[i][j] /= (double) nTrajectories;
	    }
	    
	    u[i]  /= (double) nTrajectories;
	    v[i]  /= (double) nTrajectories;
	}

	//Produce uv' := uv - v*u^T, and xx' := xx - v*v^T.

	double[][] xx_2 = new double[2][2];
	double[][] uv_2 = new double[2][2];

	// Subtracting the products of means turns the raw moments into covariances; xx_2 is singular
	// when every image-i point lies on one line, so at least three non-collinear points are
	// needed.
	for ( i = 0;  i < 2;  i++ )
	{
	    for ( j = 0;  j < 2;  j++ )
	    {
		xx_2[i][j] = xx[i][j] - v[i]*v[j];
		uv_2[i][j] = uv[i][j] - v[i]*u[j];
	    }
	}

	// uv_2[i][j] pairs coordinate i in image i with coordinate j in image i+1, so its transpose
	// times the inverse covariance gives the least-squares A. For points (0,0), (1,0), (0,1) all
	// shifted by (2,3), uv_2 equals xx_2, A is the identity and t = u - A*v = (2,3).
	double[][] a = DoubleMatrix.multiply( DoubleMatrix.transpose(uv_2),
					     DoubleMatrix.inverse(xx_2) );

	// translation vector
	double[] t = new double[2];

	// u - A*v
	double[] av = DoubleMatrix.multiply(a, v);

	for ( i = 0;  i < 2;  i++ )
	{
	    t[i] = u[i] - av[i];
	}

	Transform transform = new Transform();
	transform.setM(a);
	transform.setDx(t[0]);
	transform.setDy(t[1]);

	// check the displacements.

	double sum_dr = 0.0;
	double[] c = new double[2];

	// Each point's residual against the fitted map is squared and summed; dividing by
	// nTrajectories and taking the root gives the printed RMS error.
	for ( k = 0;  k < nTrajectories;  k++ )
	{
	    PointFloat im0, im1;

	    im0 = trajectories[k].trajectory[imageNumber];
	    x0 = im0.x;   y0 = im0.y;
	    im1 = trajectories[k].trajectory[imageNumber+1];	    
	    x1 = im1.x;   y1 = im1.y;

	    c[0] = x1 - a[0][0]*x0 - a[0][1]*y0 - t[0];
	    c[1] = y1 - a[1][0]*x0 - a[1][1]*y0 - t[1];

	    sum_dr += c[0]*c[0] + c[1]*c[1];
	}

	System.out.println("RMS displacement (image "+imageNumber+"): "+
			   Math.sqrt(sum_dr/(double) nTrajectories));
	
	return transform;
    }


    public TransformFinder(TrajectoryResult[] tr)
    {
	trajectories = tr;
    }
}
