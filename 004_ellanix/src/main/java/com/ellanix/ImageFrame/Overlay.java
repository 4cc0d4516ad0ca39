/*
 * Pairs an image with its own transform, in image-pixel units, for the panel to draw over the base
 * image. Constructors without a transform use identity, and those taking an ImageProducer build
 * the image through the default Toolkit.
 */
package com.ellanix.ImageFrame;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageProducer;

public class Overlay
{
	private Image m_im;
	private AffineTransform m_at;

	public Image getImage()
	{
		return m_im;
	}

	public AffineTransform getAffineTransform()
	{
		return m_at;
	}
	
	Overlay(Image im, AffineTransform at)
	{
		m_im = im;
		m_at = at;
	}
	
	Overlay(Image im)
	{
		m_im = im;
		m_at = new AffineTransform();
	}

	Overlay(ImageProducer ip, AffineTransform at)
	{
		Toolkit t = Toolkit.getDefaultToolkit();
		m_im = t.createImage(ip);
		m_at = at;
	}
	
	Overlay(ImageProducer ip)
	{
		Toolkit t = Toolkit.getDefaultToolkit();
		m_im = t.createImage(ip);
		m_at = new AffineTransform();
	}
}
