/*
 * Fixed record of a pixel selection change: its type, its pixel coordinates and the panel that
 * sent it.
 */
package com.ellanix.ImageFrame;

public class SelectionEvent
{
	/**
	 * Values returned by getType.
	 */
	public static final int SELECTED = 0;
	public static final int DESELECTED = 1;

	private int m_x;
	private int m_y;
	private int m_type;
	private Object m_source;

	public int getX()
	{
		return m_x;
	}

	public int getY()
	{
		return m_y;
	}

	public int getType()
	{
		return m_type;
	}
	
	public Object getSource()
	{
		return m_source;
	}

	SelectionEvent(int type, int ix, int iy, Object source)
	{
		m_x = ix;
		m_y = iy;
		m_type = type;
		m_source = source;
	}
}
