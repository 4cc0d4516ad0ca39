package com.ellanix.ImageFrame;

/**
 * An F2DFilter is just a function R2 to R1 which takes as arguments an x-value
 * and a y-value to return a double that is the filter's value at that position.
 * See also the static method @link F2D.makeCenteredFilter.
 *
 */
public interface F2DFilter
{
    /**
     * makeCenteredFilter passes signed offsets, e.g. -3..4 for size 8.
     */
    public double getValue(double x, double y);
}
