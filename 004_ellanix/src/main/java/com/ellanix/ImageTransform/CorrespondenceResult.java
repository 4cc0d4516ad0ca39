/*
 * Pairs an int array loc with a double matchError, as package-visible fields.
 */
package com.ellanix.ImageTransform;

class CorrespondenceResult {
  int[] loc;
  double matchError;
}
