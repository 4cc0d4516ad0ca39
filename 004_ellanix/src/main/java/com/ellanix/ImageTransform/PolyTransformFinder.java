package com.ellanix.ImageTransform;

import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.MathException;

import com.ellanix.ImageMatch.TrajectoryResult;

/**
 * Fits polynomial transforms between frames by least squares over tracked point trajectories.
 */
public class PolyTransformFinder {
	
	private TrajectoryResult[] m_trajectories;
	private int m_order;
	private int m_frames; // number of frames that stem from the trajectories
	
	public PolyTransformFinder(TrajectoryResult[] trajectories, int orderIn) {
		m_trajectories = trajectories;
		m_order = orderIn;
		// Every trajectory must hold at least as many points as the first one. Frame indices
		// beyond a shorter trajectory throw.
		m_frames = m_trajectories[0].trajectory.length;
	}
	
	public PolyTransformSequence calculatePolyTransformSequence() throws MathException {
		PolyTransform[] xformsFromInitial = new PolyTransform[m_frames]; // from first frame to a frame i
		PolyTransform[] xformsFromFinal = new PolyTransform[m_frames]; // from last frame to a frame i
		PolyTransform[] xformsToInitial = new PolyTransform[m_frames]; // from frame i back to first frame
		PolyTransform[] xformsToFinal = new PolyTransform[m_frames]; // from frame i forward to last frame
		
		// Each frame pair is solved independently, and a frame mapped onto itself gets the
		// identity instead of a fit.
		for (int i=0; i<m_frames; i++) {
			// a frame mapped onto itself gets the identity transform
			if (i!=0) {
				xformsFromInitial[i] = calculateTransform(0, i);
			} else {
				xformsFromInitial[i] = PolyTransform.getIdentity(m_order);
			}
			if (i!=m_frames-1) {
				xformsFromFinal[i] = calculateTransform(m_frames-1, i);
			} else {
				xformsFromFinal[i] = PolyTransform.getIdentity(m_order);
			}
			if (i!=0) {
				xformsToInitial[i] = calculateTransform(i, 0);
			} else {
				xformsToInitial[i] = PolyTransform.getIdentity(m_order);
			}
			if (i!=m_frames-1) {
				xformsToFinal[i] = calculateTransform(i, m_frames-1);
			} else {
				xformsToFinal[i] = PolyTransform.getIdentity(m_order);
			}
		}
		
		return new PolyTransformSequence(xformsFromInitial, xformsFromFinal, xformsToInitial, xformsToFinal); 
	}
	
	/**
	 * Calculates transform given initial and final frames.
	 * @param initFrame the index of the initial frame.
	 * @param finalFrame the index of the final frame.
	 */
	public PolyTransform calculateTransform(int initFrame, int finalFrame) throws MathException {
		int terms = PolyTransform.numTerms(m_order);
		// Normal equations of the least-squares fit: s_order sums the outer products of the term
		// vectors, and t_order sums each target times its term vector. Fewer trajectories than
		// terms (6 for order 2), or points in degenerate positions, make s_order singular.
		double[][] s_order = new double[terms][terms];
		double[][] t_order = new double[2][terms]; // t for target
		double[] mathTermsInit = new double[terms];
		double[] init = new double[2];
		double[] target = new double[2];
		
		for (int seq=0; seq<m_trajectories.length; seq++) {
			target[0] = m_trajectories[seq].trajectory[finalFrame].x; // to x
			target[1] = m_trajectories[seq].trajectory[finalFrame].y; // to y
			init[0] = m_trajectories[seq].trajectory[initFrame].x;
			init[1] = m_trajectories[seq].trajectory[initFrame].y;
			
			for (int i=0; i<terms; i++) {
				mathTermsInit[i] = PolyTransform.computeTerm(i, init);
			}
			
			for (int i=0; i<terms; i++) { // for each order term
				t_order[0][i] += target[0]*mathTermsInit[i]; // increase t_order by values
				t_order[1][i] += target[1]*mathTermsInit[i];
				for (int j=0; j<=i; j++) { // fill symmetric matrix for s_order
						s_order[i][j] += (mathTermsInit[i]*mathTermsInit[j]);
				}
			}
		}
		// fill symmetric half
		for (int j=0; j<terms; j++) {
			for (int k=j+1; k<terms; k++) {
				s_order[j][k] = s_order[k][j];
			}
		}

		double[][] invertedS_2 = DoubleMatrix.inverse(s_order);
		
		// s_order is symmetric, so t_order times its inverse yields the coefficients row by row,
		// one row per output coordinate.
		double[][] c = DoubleMatrix.multiply(t_order, invertedS_2);
		PolyTransform polyTransform = new PolyTransform(m_order, c);
		
		double totalSquaredError = 0;
		double worstSquaredError = 0;
		boolean firstError = true; // flag if initializing the worst error
		double[] output = new double[2];
		for (int seq=0; seq<m_trajectories.length; seq++) {
			init[0] = m_trajectories[seq].trajectory[initFrame].x;
			init[1] = m_trajectories[seq].trajectory[initFrame].y;
			target[0] = m_trajectories[seq].trajectory[finalFrame].x;
			target[1] = m_trajectories[seq].trajectory[finalFrame].y;
			polyTransform.transform(init, output);
			double error = ( output[0]-target[0] )*( output[0]-target[0] ) +
					       ( output[1]-target[1] )*( output[1]-target[1] );
			if (firstError || error>worstSquaredError) {
				firstError = false;
				worstSquaredError = error;
			}
			totalSquaredError += error;
		}
		// Errors are in the trajectories' own coordinate units. A worst residual of 1 or more
		// triggers the warning below.
		double rmsError = Math.sqrt(totalSquaredError/m_trajectories.length);
		double worstError = Math.sqrt(worstSquaredError);
		
		System.out.println("RMS error: "+rmsError+"   worst: "+worstError);
		if (worstError>=1) {
			System.out.println("WARNING: sizeable transformation mismatch");
		}
		
		return polyTransform;
	}
	
	public static void showMatrix(double[][] matrix) {
		for (int i=0; i<matrix.length; i++) {
			for (int j=0; j<matrix[0].length; j++) {
				System.out.print((float)matrix[i][j]+"  ");
			}
			System.out.println();
		}
		System.out.println();
	}
	
}
