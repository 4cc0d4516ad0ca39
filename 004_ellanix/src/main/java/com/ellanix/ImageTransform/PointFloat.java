/*
 * A mutable 2D point with float coordinates, plus static helpers that scan an array of points for
 * its smallest or largest x or y.
 */
package com.ellanix.ImageTransform;

public class PointFloat {
    /** x coordinate of point */
    public float x;
    /** y coordinate of point */
    public float y;

    /**
     * Starts from the first element, so the array must hold at least one point; an empty array
     * throws ArrayIndexOutOfBoundsException. If points[0].x is NaN, every comparison fails and NaN
     * is returned.
     */
    public static float findMinX(PointFloat[] points) {
    	float smallestX = points[0].x;
    	for (int i=1; i<points.length; i++) {
    		if (points[i].x<smallestX) {
    			smallestX = points[i].x;
    		}
    	}
    	return smallestX;
    }
    public static float findMinY(PointFloat[] points) {
    	float smallestY = points[0].y;
    	for (int i=1; i<points.length; i++) {
    		if (points[i].y<smallestY) {
    			smallestY = points[i].y;
    		}
    	}
    	return smallestY;
    }
    
    public static float findMaxX(PointFloat[] points) {
    	float biggestX = points[0].x;
    	for (int i=1; i<points.length; i++) {
    		if (points[i].x>biggestX) {
    			biggestX = points[i].x;
    		}
    	}
    	return biggestX;
    }
    public static float findMaxY(PointFloat[] points) {
    	float biggestY = points[0].y;
    	for (int i=1; i<points.length; i++) {
    		if (points[i].y>biggestY) {
    			biggestY = points[i].y;
    		}
    	}
    	return biggestY;
    }
    
    /** Constructor. Build point at location (0,0) */
    public PointFloat() {
        x = 0;
        y = 0;
    }

    /** Constructor. Build point at location (x,y) */
    public PointFloat(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Constructor. Build point at location (x,y) */
    public PointFloat(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
