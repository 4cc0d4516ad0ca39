/*
 * Builds a normalized cone-shaped blur kernel and wraps it in a ConvolveOp that copies edge pixels
 * unchanged.
 */
package com.ellanix.ImageTransform;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/** Simple filter for blurring that blurs evenly on all sides.
 */
public class ConeBlur {

  public static ConvolveOp getConeBlur(int size) {
    return(new ConvolveOp(makeKernel(size), ConvolveOp.EDGE_NO_OP, null));
  }

  /** Cone-shaped kernel
   */
  private static Kernel makeKernel(int size) {
    int kernelRadius = size/2;
    int kernelSide = 2 * kernelRadius + 1;
    float[] data = new float[kernelSide*kernelSide];
    float sum = 0;


    for(int i=-kernelRadius; i<=kernelRadius; i++) {
      for(int j=-kernelRadius; j<=kernelRadius; j++) {
        float dist = (float) Math.sqrt(i*i+j*j);
        int idx = (i+kernelRadius) + (j+kernelRadius) * kernelSide;

        // Weight falls linearly with distance and reaches zero at radius + 1; size 5 gives radius
        // 2, a centre weight of 1, and corners at distance 2.83 clipped to 0. Even sizes round
        // down, so size 4 also gives radius 2.
        data[idx] = (float) (1.0 - dist / (kernelRadius + 1));
        if (data[idx] < 0) {
          data[idx] = 0;
        }
        sum += data[idx];
      }
    }
    // normalize
    for(int i=0; i<data.length; i++) {
      data[i] /= sum;
    }
    return new Kernel(kernelSide, kernelSide, data);
  }
}
