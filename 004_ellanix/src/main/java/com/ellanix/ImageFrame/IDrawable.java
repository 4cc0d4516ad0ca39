/*
 * Single-method interface for objects that paint onto a java.awt.Graphics.
 */
package com.ellanix.ImageFrame;

import java.awt.Graphics;

public interface IDrawable
{
        void paint(Graphics g);
}
