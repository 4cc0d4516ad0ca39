/*
 * A mask held as an ARGB BufferedImage, whose per-pixel value in the range 0 to 1 is read from the
 * lowest 8 bits (blue) of each pixel. New masks can be made by copying, by thresholding an image
 * to black and white, by scaling or by blurring. The methods that make new masks always produce
 * new images.
 */
package com.ellanix.ImageTransform;

import com.ellanix.AlphaMask;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;

public final class Mask extends AlphaMask {
	/**
	 * Gets a scaled version of the mask.  Fast and quality looking but not fastest
	 * or best optimized.
	 */
	public Mask getScaled(double scale) {
		// The new size is rounded to the nearest pixel. For example, a width of 101 at scale 0.5
		// gives 51.
		int w1 = (int)(w * scale + .5);
		int h1 = (int)(h * scale + .5);
		BufferedImage bi1 = new BufferedImage(w1, h1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi1.createGraphics();
		setupGraphics(g);
		g.transform(AffineTransform.getScaleInstance(scale, scale));
		g.drawImage(bi, null, null);
		g.dispose();
		return new Mask(bi1);
	}
	private static void setupGraphics(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}
	public Mask getBlurred(ConvolveOp op) {
		return new Mask(op.filter(bi, null));
	}
	private BufferedImage bi;
	public BufferedImage getBI() {return bi;}
	/**
	 * Returns 0 outside the mask. Inside, the blue byte is divided by 255, so 0xFF gives 1.0.
	 */
	public float getAlpha(int x, int y) {
		if (!contains(x, y)) return 0.f;
		return ((float)(bi.getRGB(x, y) & 0xFF)) / 255.f;
	}
	/**
	 * Reads all pixels at once in row-major order, so the value for (x, y) is at index y*w + x.
	 */
	public float[] getAlpha() {
		int[] t = new int[w * h];
		float[] pixels = new float[t.length];
		bi.getRGB(0, 0, w, h, t, 0, w);
		for (int i = 0; i < t.length; i++) {
			pixels[i] = ((float)(t[i] & 0xFF)) / 255.f;
		}
		return pixels;
	}
	public Mask(int w, int h) {
		super(0, 0, w, h);
		bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}
	/**
	 * Copies the pixels through getRGB into a new ARGB image, so the source can be of any type and
	 * is not shared.
	 */
	public Mask(BufferedImage bi) {
		super(0, 0, bi.getWidth(), bi.getHeight());
		this.bi = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int[] t = new int[w * h];
		bi.getRGB(0, 0, w, h, t, 0, w);
		this.bi.setRGB(0, 0, w, h, t, 0, w);
	}
	// Pixels whose red, green and blue are all at or below the threshold become black, the rest white.
	public Mask(BufferedImage bi, int binaryThreshold) {
		super(0, 0, bi.getWidth(), bi.getHeight());
		this.bi = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int[] t = new int[w * h];
		bi.getRGB(0, 0, w, h, t, 0, w);
		for (int i = 0; i < t.length; i++) {
			// Each channel is compared in its own bit position. For example, with a threshold of
			// 10, an RGB of (5, 5, 12) becomes white because blue exceeds 10.
			if ((t[i] & 0xFF0000) <= binaryThreshold << 16 && (t[i] & 0xFF00) <= binaryThreshold << 8 && (t[i] & 0xFF) <= binaryThreshold) {
				t[i] = 0xFF000000;
			} else t[i] = 0xFFFFFFFF;
		}
		this.bi.setRGB(0, 0, w, h, t, 0, w);
	}
}
