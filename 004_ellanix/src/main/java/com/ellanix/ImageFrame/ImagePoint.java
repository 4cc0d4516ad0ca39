/*
 * Marker with a pixel location and a color, which the panel paints as one scaled square.
 */
package com.ellanix.ImageFrame;

import java.awt.Color;

public class ImagePoint
{
	public int m_x;
	public int m_y;
	public Color m_color;

	public boolean sameLocation(ImagePoint p)
	{
		if ((m_x == p.m_x) && (m_y == p.m_y))
			return true;
		return false;
	}

	/**
	 * Also requires the same Color object, compared by reference.
	 */
	public boolean equals(ImagePoint p)
	{
		if ((m_x == p.m_x) && (m_y == p.m_y) && (m_color == p.m_color))
			return true;
		return false;
	}

	public ImagePoint(int x, int y, Color color)
	{
		m_x = x;
		m_y = y;
		m_color = color;
	}
}
