/*
 * An axis-aligned rectangle with float bounds that can be mapped through a general Transform or a
 * QuadTransform, each time yielding the axis-aligned box that encloses the result. Integer pixel
 * geometry (col, row, w, h) is derived from the float bounds by flooring the minimum and taking
 * the ceiling of the maximum.
 */
package com.ellanix;

import com.ellanix.ImageTransform.PointFloat;
import com.ellanix.ImageTransform.QuadTransform;
import com.ellanix.ImageTransform.QuadTransformable;
import com.ellanix.ImageTransform.Transform;
import com.ellanix.ImageTransform.Transformable;

public class Rectangle implements Cloneable, Transformable, QuadTransformable
	{
	public float minx, miny;
	public float maxx, maxy;

	public String toString()
		{
		return "Rectangle: (" 	+ minx + ", " + miny + ") " + (maxx-minx) +"x"+(maxy-miny);
		}

	/**
	 * Mutates this rectangle: the four corners are mapped and replaced by the bounding box of
	 * their images.
	 */
	public void transform(Transform xform)
		{
		PointFloat[] points = new PointFloat[4];
		points[0] = new PointFloat(minx, miny);
		points[1] = new PointFloat(minx, maxy);
		points[2] = new PointFloat(maxx, miny);
		points[3] = new PointFloat(maxx, maxy);

		for(int i=0; i<points.length; ++i)
			points[i] = xform.transform(points[i]);

		minx = PointFloat.findMinX(points);
		miny = PointFloat.findMinY(points);
		maxx = PointFloat.findMaxX(points);
		maxy = PointFloat.findMaxY(points);	
		}

	/**
	 * Works on a clone, so this rectangle is left unchanged.
	 */
	public final Object getTransformed(Transform xform)
		{
		Rectangle ret = (Rectangle)clone();
		ret.transform(xform);
		return ret;
		}

	/**
	 * This method finds a rectangle (with axes parallel to those of the original
	 * rectangle) which encloses all of the transformed rectangle.  In some cases
	 * it may be bigger than necessary, but it will never be too small.
	**/
	public final Object getQuadTransformed(QuadTransform tran, QuadTransform inv)
		{
		SingleQuad quadX = new SingleQuad(tran.getCoefficient(0, QuadTransform.getIndex(2,2)),
										   tran.getCoefficient(0, QuadTransform.getIndex(2,1)),
										   tran.getCoefficient(0, QuadTransform.getIndex(2,0)),

										   tran.getCoefficient(0, QuadTransform.getIndex(1,1)),
										   tran.getCoefficient(0, QuadTransform.getIndex(1,0)),
										   tran.getCoefficient(0, QuadTransform.getIndex(0,0)));

		SingleQuad quadY = new SingleQuad(tran.getCoefficient(1, QuadTransform.getIndex(2,2)),
										   tran.getCoefficient(1, QuadTransform.getIndex(2,1)),
										   tran.getCoefficient(1, QuadTransform.getIndex(2,0)),

										   tran.getCoefficient(1, QuadTransform.getIndex(1,1)),
										   tran.getCoefficient(1, QuadTransform.getIndex(1,0)),
										   tran.getCoefficient(1, QuadTransform.getIndex(0,0)));
		// The x and y outputs are bounded independently, each from its own SingleQuad built from
		// that output's six coefficients.
		float[] extremesX = getExtremes(quadX);
		float[] extremesY = getExtremes(quadY);

		return new Rectangle(extremesX[0], extremesX[1], extremesY[0], extremesY[1]);
		}

	/**
	 * The candidates for the extremes are the interior critical point (checked only when getD() is
	 * not positive), the critical point along each of the four edges when it falls strictly inside
	 * that edge, and the four corners. The corners are fed unconditionally, so min and max are
	 * always set.
	 */
	private float[] getExtremes(SingleQuad quad)
		{
		Extreme extreme = new Extreme();
		float value;

		// Is there a critical point?
		if(quad.getD() <= 0.0f)
			{
			float cpx = quad.getCriticalX();
			float cpy = quad.getCriticalY();
			if(cpx > minx && cpx < maxx && cpy > miny && cpy < maxy)
				{
				value = quad.getValue(cpx, cpy);
				extreme.data(value);
				}
			}

		// Top and bottom
		value = quad.getCriticalX(miny);
		if(value > minx && value < maxx)
			{
			extreme.data(quad.getValue(value, miny));
			}

		value = quad.getCriticalX(maxy);
		if(value > minx && value < maxx)
			{
			extreme.data(quad.getValue(value, maxy));
			}

		// Left and right
		value = quad.getCriticalY(minx);
		if(value > miny && value < maxy)
			{
			extreme.data(quad.getValue(minx, value));
			}

		value = quad.getCriticalY(maxx);
		if(value > miny && value < maxy)
			{
			extreme.data(quad.getValue(maxx, value));
			}

		// And the four corners
		extreme.data(quad.getValue(minx, miny));
		extreme.data(quad.getValue(minx, maxy));
		extreme.data(quad.getValue(maxx, miny));
		extreme.data(quad.getValue(maxx, maxy));

		return new float[] {extreme.min, extreme.max};
		}


	public final int getCol() { return (int)Math.floor(minx); }
	public final int getRow() { return (int)Math.floor(miny); }

	/**
	 * Width counts the pixels touched: minx 2.3 and maxx 7.6 give col 2 and ceiling 8, so w = 8 -
	 * 2 + 1 = 7.
	 */
	public final int getW() { return (int)Math.ceil(maxx) - getCol() + 1; }
	public final int getH() { return (int)Math.ceil(maxy) - getRow() + 1; }

	/**
	 * The constructor order is (minx, maxx, miny, maxy), x pair first, unlike the order of the
	 * field declarations.
	 */
	public Object clone()
		{
		return new Rectangle(minx, maxx, miny, maxy);
		}

	/**
	 * Returns the smallest rectangle covering both inputs; neither input is modified.
	 */
	public static final Rectangle merge(Rectangle r0, Rectangle r1)
		{
		return new Rectangle(
			Math.min(r0.minx, r1.minx),
			Math.max(r0.maxx, r1.maxx),
			Math.min(r0.miny, r1.miny),
			Math.max(r0.maxy, r1.maxy));
		}

	public Rectangle(float minx, float maxx, float miny, float maxy)
		{
		this.minx = minx;
		this.miny = miny;
		this.maxx = maxx;
		this.maxy = maxy;
		}
	/**
	 * Stores the far edges as x + w and y + h.
	 */
	public Rectangle(int x, int y, int w, int h)
		{
		this.minx = x;
		this.maxx = x + w;
		this.miny = y;
		this.maxy = y + h;
		}
	}
