/*
 * Displays a BufferedImage magnified by an integer scale inside a fixed border, with overlay
 * images, drawable objects, colored marker points and one selected pixel painted on top. Mouse
 * clicks toggle the selected pixel and notify selection listeners, a press and release on
 * different pixels goes to drag listeners, and movement over the image reports pixel coordinates
 * to the parent frame. Each mouse handler turns panel coordinates into pixel coordinates by
 * subtracting BORDER and dividing by the scale, and fromImageCoords does the reverse. paint and
 * getRendered draw the same layers in the same order: base image, overlays, then drawables.
 */
package com.ellanix.ImageFrame;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JPanel;

public class ImagePanel extends JPanel implements MouseListener, MouseMotionListener
{
	/**
	 * Margin in panel pixels on every side of the image; every coordinate conversion and the
	 * component size include it.
	 */
	public static final int BORDER=5;
	private BufferedImage m_bimage;
	private ImageFrame m_parent;
	/**
	 * Each image pixel covers an m_scale by m_scale square of panel pixels; the constructor sets
	 * it to 1.
	 */
	private int m_scale;
	/**
	 * Read once from the first image in the constructor; setImage leaves them as they are, so
	 * sizing and hit tests keep using these values.
	 */
	private int m_width;
	private int m_height;
	private Dimension m_size;
	/**
	 * sx and sy keep their old values after deselection and are still sent in the DESELECTED
	 * event.
	 */
	private boolean pixelSelected = false;
	private int sx, sy;
	
	/**
	 * Pixel under the last mouse press, compared with the release pixel to detect a drag.
	 */
	private int mpx, mpy;

	/**
	 * Selection and drag listeners; the add methods keep out duplicates.
	 */
	private Vector sels = new Vector();
	private Vector dels = new Vector();

	private Vector showPoints = new Vector();
	private Vector drawables = new Vector();

	/**
	 * Applied to the image after the border offset and the scale.
	 */
	private AffineTransform m_at = new AffineTransform();

	public void setImage(BufferedImage bimage)
	{
		m_bimage = bimage;
	}
	
	public void setImageTransform(AffineTransform a)
	{
		// null resets to identity, so paint and getRendered always have a transform to clone.
		if (a!=null)
			m_at = a;
		else
			m_at = new AffineTransform();
	}
	
	public AffineTransform getImageTransform()
	{
		return m_at;
	}

	/**
	 * Draws into an offscreen RGB image of m_scale*m_width by m_scale*m_height, without the
	 * border, markers or selection square.
	 */
	BufferedImage getRendered()
	{
		BufferedImage b = new BufferedImage(m_scale*m_width, m_scale*m_height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)b.getGraphics();
		// This cancels the BORDER step in each transform, so the image lands at the buffer origin,
		// and drawables, which paint in panel coordinates, shift by the same amount.
		g.translate(-BORDER, -BORDER);	// the picture starts BORDER into the panel

		// Cloned so the translate and scale do not change the stored m_at. A pixel is scaled
		// first, then offset, then mapped by m_at: with identity m_at and scale 3, pixel (2,1)
		// maps to (11,8).
		AffineTransform at = (AffineTransform)m_at.clone();
		at.translate(BORDER, BORDER);
		at.scale(m_scale, m_scale);

		g.setComposite(AlphaComposite.SrcOver);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(m_bimage, at, null);

		Overlay ov;
		for (int i=0; i<overlays.size(); ++i)
		{
			ov = (Overlay)(overlays.elementAt(i));

			// Each overlay uses its own transform with the same border and scale, so overlay
			// positions are in image pixels.
			at = (AffineTransform)ov.getAffineTransform().clone();
			at.translate(BORDER, BORDER);
			at.scale(m_scale, m_scale);

			g.drawImage(ov.getImage(), at, null);
		}

		IDrawable d;
		for (int i=0; i<drawables.size(); ++i)
		{
			d = (IDrawable)(drawables.elementAt(i));
			d.paint(g);
		}

		return b;
	}

	/**
	 * Draws the same layers as getRendered, then the marker points and finally the red square for
	 * the selected pixel, so the selection is always on top.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		Graphics2D g2 = (Graphics2D)g;

		AffineTransform at = (AffineTransform)m_at.clone();
		at.translate(BORDER, BORDER);
		at.scale(m_scale, m_scale);

		g2.setComposite(AlphaComposite.SrcOver);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2.drawImage(m_bimage, at, null);

		Overlay ov;
		for (int i=0; i<overlays.size(); ++i)
		{
			ov = (Overlay)(overlays.elementAt(i));

			at = (AffineTransform)ov.getAffineTransform().clone();
			at.translate(BORDER, BORDER);
			at.scale(m_scale, m_scale);

			g2.drawImage(ov.getImage(), at, null);
		}

		IDrawable d;
		for (int i=0; i<drawables.size(); ++i)
		{
			d = (IDrawable)(drawables.elementAt(i));
			d.paint(g);
		}
				
		ImagePoint p;
		for (int i=0; i<showPoints.size(); ++i)
		{
			p = (ImagePoint)(showPoints.elementAt(i));

			g.setColor(p.m_color);
			// With scale 4, a marker at pixel (2,3) fills the 4 by 4 square starting at (13,17).
			g.fillRect(BORDER+m_scale*p.m_x, BORDER+m_scale*p.m_y, m_scale, m_scale);
		}

		if (pixelSelected)
		{
			g.setColor(Color.red);

			g.fillRect(BORDER+m_scale*sx, BORDER+m_scale*sy,
				m_scale, m_scale);
		}
	}

	/**
	 * Preferred, minimum and maximum size are all this one Dimension. invalidate only marks the
	 * layout stale, so the container must revalidate to apply it. A 100 by 50 image at scale 2
	 * gives 210 by 110.
	 */
	public void setImageScale(int scale)
	{
		m_scale = scale;

		m_size = new Dimension(2*BORDER+m_scale*m_width, 2*BORDER+m_scale*m_height);
		invalidate();
	}

	public Dimension getPreferredSize()
	{
		return m_size;
	}

	public Dimension getMaximumSize()
	{
		return m_size;
	}

	public Dimension getMinimumSize()
	{
		return m_size;
	}

	public void addDrawable(IDrawable d)
	{
		if (!drawables.contains(d))
			drawables.addElement(d);
	}

	public boolean removeDrawable(IDrawable d)
	{
		return drawables.removeElement(d);
	}

	public boolean isPixelSelected()
	{
		return pixelSelected;
	}

	/**
	 * Returns a new array {x, y}, or null when nothing is selected.
	 */
	public int [] getSelectedPixel()
	{
		if (!pixelSelected)
			return null;

		int X[] = new int[2];

		X[0] = sx;
		X[1] = sy;

		return X;
	}

	/**
	 * Coordinates outside the image are ignored and any earlier selection stays. Unlike a click,
	 * this sends no selection event.
	 */
	public void selectPixel(int x, int y)
	{
		if ((x>=0) && (x<m_width) && (y>=0) && (y<m_height))
		{
			pixelSelected = true;
			sx = x;
			sy = y;
			repaint();
		}
	}

	public void deselectPixel()
	{
		if (pixelSelected)
		{
			pixelSelected = false;
			repaint();
		}
	}

	/**
	 * Duplicates are allowed; removeImagePoint removes only the first marker at the same location,
	 * whatever its color.
	 */
	public void addImagePoint(ImagePoint p)
	{
		showPoints.addElement(p);
		repaint();
	}

	public void removeImagePoint(ImagePoint p)
	{
		ImagePoint q;

		for (int i=0; i<showPoints.size(); ++i)
		{
			q = (ImagePoint)(showPoints.elementAt(i));

			if (p.sameLocation(q))
			{
				showPoints.removeElementAt(i);
				repaint();
				return;
			}
		}
	}

	public void removeImagePoints()
	{
		showPoints.removeAllElements();
		repaint();
	}

	/**
	 * With a selection, a click on the same pixel or outside the image deselects and a click on
	 * another pixel moves the selection. Without one, a click inside selects. Each change sends an
	 * event and repaints. At scale 4, a click at (14,9) gives pixel (2,1).
	 */
	public void mouseClicked(MouseEvent e)
	{
		int cx = e.getX();
		int cy = e.getY();

		int ix = (cx - BORDER)/m_scale;
		int iy = (cy - BORDER)/m_scale;
		
		if (pixelSelected)
		{
			if ((ix>=0)&&(ix<m_width)&&(iy>=0)&&(iy<m_height))
			{
				if ((ix==sx) && (iy==sy))
				{	
					// click on selected pixel deselects
	
					pixelSelected = false;
					sendSelectionEvent();
					repaint();
				}
				else
				{
					// click elsewhere if already selected selects new pixel
	
					sx = ix; 
					sy = iy;
	
					pixelSelected = true;
					sendSelectionEvent();
					repaint();
				}	
			}
			else
			{
				// click outside of image deselects

				pixelSelected = false;
				sendSelectionEvent();
				repaint();
			}
		}
		else
		{
			// A click outside the image with nothing selected does nothing.
			if ((ix>=0)&&(ix<m_width)&&(iy>=0)&&(iy<m_height))
			{
				// click if nothing selected selects pixel

				pixelSelected = true;
				sx = ix; 
				sy = iy;
				sendSelectionEvent();
				repaint();
			}
		}
	}

	public void mousePressed(MouseEvent e)
	{
		int cx = e.getX();
		int cy = e.getY();

		mpx = (cx - BORDER)/m_scale;
		mpy = (cy - BORDER)/m_scale;
	}

	public void mouseReleased(MouseEvent e)
	{
		int cx = e.getX();
		int cy = e.getY();

		int ix = (cx - BORDER)/m_scale;
		int iy = (cy - BORDER)/m_scale;

		// A release on the press pixel is not a drag, so plain clicks never produce drag events.
		if ((ix==mpx)&&(iy==mpy))
			return;

		if (dels.size()==0)
			return;

		// Neither end is range-checked, so either pixel may lie outside the image.
		DragEvent de = new DragEvent(mpx, mpy, ix, iy, this);
		DragEventListener del;

		int i;

		for (i=0; i<dels.size(); ++i)
		{
			del = (DragEventListener)(dels.elementAt(i));
			del.mouseDragged(de);
		}		
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	private void sendSelectionEvent()
	{
		// A DESELECTED event still carries the last selected coordinates.
		SelectionEvent se = new SelectionEvent(pixelSelected ? SelectionEvent.SELECTED : SelectionEvent.DESELECTED, sx, sy, this);

		for (int i=0; i<sels.size(); ++i)
		{
			SelectionEventListener sel = (SelectionEventListener)(sels.elementAt(i));
			sel.selectionEvent(se);
		}
	}

	public void addSelectionEventListener(SelectionEventListener sel)
	{
		if (!sels.contains(sel))
			sels.addElement(sel);
	}

	public void removeSelectionEventListener(SelectionEventListener sel)
	{
		sels.removeElement(sel);
	}

	public void addDragEventListener(DragEventListener del)
	{
		if (!dels.contains(del))
			dels.addElement(del);
	}

	public void removeDragEventListener(DragEventListener del)
	{
		dels.removeElement(del);
	}

	public void mouseDragged(MouseEvent e) 
	{
		mouseMoved(e);
	}

	public void mouseMoved(MouseEvent e)
	{
		int cx = e.getX();
		int cy = e.getY();

		int ix = (cx - BORDER)/m_scale;
		int iy = (cy - BORDER)/m_scale;

		// Only positions over the image reach the parent frame.
		if ((ix>=0)&&(ix<m_width)&&(iy>=0)&&(iy<m_height))
			m_parent.mouseMoved(ix, iy);
	}

	/**
	 * No range check. At scale 2, (5,5) gives (0,0) and (8,6) gives (1,0).
	 */
	public int [] toImageCoords(int cx, int cy)
	{
		int [] ret = new int [2];

		ret[0] = (cx - BORDER)/m_scale;
		ret[1] = (cy - BORDER)/m_scale;

		return ret;
	}

	public int [] toImageCoords(MouseEvent e)
	{
		return toImageCoords(e.getX(), e.getY());
	}

	/**
	 * Returns the top-left corner of the pixel's square in panel coordinates.
	 */
	public int [] fromImageCoords(int ix, int iy)
	{
		int ret[] = new int[2];
		ret[0] = ix*m_scale + BORDER;
		ret[1] = iy*m_scale + BORDER;
		return ret;
	}

	/**
	 * Painted in index order, so later overlays lie on top. Callers change the list directly and
	 * must repaint afterwards.
	 */
	public Vector overlays = new Vector();


	public ImagePanel(BufferedImage bimage, ImageFrame parent)
	{
		m_bimage = bimage;
		m_parent = parent;
		
		m_width = m_bimage.getWidth(null);
		m_height = m_bimage.getHeight(null);
		
		// Sets the size before the listeners are registered.
		setImageScale(1);

		addMouseListener(this);
		addMouseMotionListener(this);
	}
}
