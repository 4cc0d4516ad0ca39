/*
 * Tracks the largest value passed to newValue; the first value always replaces the initial 0, so
 * all-negative inputs still work.
 */
package com.ellanix.ImageTransform;

class DoubleMaximizer {
  
  double max = 0;
  boolean firstTime = true;

  public void newValue(double d) {
    if (firstTime) {
      firstTime = false;
      max = d;
    }
    else {
      if (max < d) {
        max = d;
      }
    }
  }

}
