/*
 * Thresholds a Jama matrix. It takes the largest entry as the reference. If fewer than 5% of
 * entries are above 70% of that value, the reference drops to the largest entry below 80% of it.
 * Entries below 30% of the reference are then set to zero, and the result is a new matrix of the
 * same shape.
 */
package com.ellanix.ImageMatch;

import Jama.Matrix;

class StatisticAlgorithms
{
   public static Matrix ThreeSevenThresholding(Matrix inMatrix)
   {
      // initial guess at threshold - find the maximum value in the matrix
      double array1D[] = inMatrix.getColumnPackedCopy();
      // Starts at 0, so a matrix with no positive entry keeps a threshold of 0 and nothing is
      // zeroed.
      double threshold = 0;
      for (int i = 0; i < array1D.length; i++)
      {
         if (threshold < array1D[i])
            threshold = array1D[i];
      }

      // check to see if over 5 %
      int over5 = 0;
      double fivePercentLimit = threshold * 0.7;
      for (int i = 0; i < array1D.length; i++)
      {
         if (array1D[i] > fivePercentLimit)
            over5++;
      }

      // For example, with 1000 entries the limit is 50; if only 10 entries are above 0.7*max, the
      // threshold becomes the largest entry below 0.8*max.
      if (over5 < (int) (0.05 * array1D.length))
      {
         double newThreshold = 0;
         double compareLimit = threshold * 0.8;
         for (int i = 0; i < array1D.length; i++)
         {
            if ((array1D[i] < compareLimit) && (array1D[i] > newThreshold))
               newThreshold = array1D[i];
         }
         threshold = newThreshold;
      }

      // zero out everything below 30% of the threshold
      double finalThreshold = 0.3 * threshold;
      int pixelCount = array1D.length;
      for (int i = 0; i < array1D.length; i++)
      {
         if (array1D[i] < finalThreshold)
         {
            array1D[i] = 0;
            pixelCount--;
         }
      }

      // The column-packed array is rebuilt with the same row count, so the shape is kept and the
      // input matrix is left unchanged.
      return new Matrix(array1D, inMatrix.getRowDimension());
   }
}
