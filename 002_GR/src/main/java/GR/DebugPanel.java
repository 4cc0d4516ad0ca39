/*
 * Draws labelled debug images straight onto a Swing panel through getGraphics, tiling successive
 * captionDrawOff calls in a grid of cells. The cell size and layout cursor are static, so every
 * panel shares them. Each tiled draw clears its cell, writes the caption just below the image
 * area, then passes the pixels to a gr, grf or float-array helper; the stats methods print value
 * ranges and feed the 0..255 scaling.
 */
package GR;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JPanel;

import zlib.zlib_2;

public class DebugPanel extends JPanel{
	/**
	 * Unlike the tiled variants, draws at the panel origin with the whole context scaled, and puts
	 * the caption just below the gr's yres rows.
	 */
	public void captionDraw(gr g,float scale,String msg){
		Graphics2D gawt=(Graphics2D)getGraphics();
		int xres=g.xres();
		int yres=g.yres();
		gawt.scale(scale,scale);
		gawt.setFont(_font);
		gawt.drawString(msg,0,yres+_fontmetrics.getHeight()/1);
		grUtil.dbgdraw(g,gawt,msg,this);
		gawt.dispose();
		zlib_2.more();
	}

	static int DEBUGXRES=430,DEBUGYRES=430;
	static int _dbgoff=0,_dbgxoff=0,_dbgyoff=0;
	static int _dbgxres,_dbgyres;
	static String _fontName="Dialog";
	static int FONTSIZE=8;
	static Font _font=new Font(_fontName,Font.PLAIN,FONTSIZE);
	static FontMetrics _fontmetrics;
	static{ _fontmetrics=Toolkit.getDefaultToolkit().getFontMetrics(_font);}
	/**
	 * Moves the cursor before drawing, so the first cell already starts one row down. With
	 * 100-pixel cells and fontarea 20, y goes 120, then 240; at 360, 360+120 exceeds 430, so x
	 * moves one cell right and y resets to 0.
	 */
	private final void dbgoffset(){
		int fontarea=20;
		_dbgyoff+=_dbgyres+fontarea;
		if(_dbgyoff+_dbgyres+fontarea>DEBUGYRES){
			_dbgxoff+=_dbgxres;
			_dbgyoff=0;
			if(_dbgxoff+_dbgxres>=DEBUGXRES){ _dbgxoff=0;}
		}
	}

	public void captionDrawOff(Image img,String msg){
		Graphics gawt=getGraphics();
		dbgoffset();
		gawt.translate(_dbgxoff,_dbgyoff);
		gawt.setFont(_font);
		gawt.clearRect(0,0,_dbgxres,_dbgyres+_fontmetrics.getHeight()/1);
		gawt.drawString(msg,0,_dbgyres+_fontmetrics.getHeight()/1);
		gawt.drawImage(img,0,0,Color.red,this);
		gawt.dispose();
		System.out.println(msg);
		zlib_2.more();
	}
	public void captionDrawOff(gr g,String msg){
		Graphics gawt=getGraphics();
		dbgoffset();
		gawt.translate(_dbgxoff,_dbgyoff);
		gawt.setFont(_font);
		gawt.clearRect(0,0,_dbgxres,_dbgyres+_fontmetrics.getHeight()/1);
		gawt.drawString(msg,0,_dbgyres+_fontmetrics.getHeight()/1);
		grUtil.dbgdraw(g,gawt,msg,this);
		gawt.dispose();
		zlib_2.more();
	}

	public void captionDrawOff(grf g,String msg,boolean scaleit){
		float scale=1.0f; float off=0.0f;
		float[] minmax=new float[2];
		grfUtil.stats(msg,g,minmax);
		// With scaleit, min..max maps onto 0..255: min 10 and max 60 give scale 5.1 and offset
		// -10. A flat image keeps scale 1.
		if(scaleit){
			if(minmax[1]!=minmax[0]) scale=255.0f/(minmax[1]-minmax[0]);
			off=-minmax[0];
		}else{
			scale=0.062271062f;
		}
		System.out.println("scale = "+scale);
		Graphics gawt=getGraphics();
		dbgoffset();
		gawt.translate(_dbgxoff,_dbgyoff);
		gawt.setFont(_font);
		gawt.clearRect(0,0,_dbgxres,_dbgyres+_fontmetrics.getHeight()/1);
		gawt.drawString(msg,0,_dbgyres+_fontmetrics.getHeight()/1);
		grfUtil.dbgdraw(g,scale,off,gawt,msg,this);
		gawt.dispose();
		zlib_2.more();
	}

	public void captionDrawOff(float[][] g,String msg,boolean scaleit){
		float scale=1.0f; float off=0.0f;
		float[] minmax=new float[2];
		stats(msg,g,minmax);
		if(scaleit){
			if(minmax[1]!=minmax[0]) scale=255.0f/(minmax[1]-minmax[0]);
			off=-minmax[0];
		}else{
			scale=0.062271062f;
		}
		Graphics gawt=getGraphics();
		dbgoffset();
		gawt.translate(_dbgxoff,_dbgyoff);
		gawt.setFont(_font);
		gawt.clearRect(0,0,_dbgxres,_dbgyres+_fontmetrics.getHeight()/1);
		gawt.drawString(msg,0,_dbgyres+_fontmetrics.getHeight()/1);
		grfArrUtil.dbgdraw(g,scale,off,gawt,msg,this);
		gawt.dispose();
		zlib_2.more();
	}
	/**
	 * g needs at least one row, and each row is read up to the width of row 0; minmax may be null.
	 */
	public static void stats(String msg,float[][] g,float[] minmax){
		float min=Float.POSITIVE_INFINITY;
		float max=Float.NEGATIVE_INFINITY;
		int yres=g.length;
		int xres=g[0].length;
		for(int y=0;y<yres;y++){ for(int x=0;x<xres;x++){
			if(g[y][x]>max) max=g[y][x];
			if(g[y][x]<min) min=g[y][x];
		}}
		if(minmax!=null){
			minmax[0]=min;
			minmax[1]=max;
		}
		System.out.println("                "+msg+" "+min+" ... "+max);
	}
	/**
	 * An empty buffer prints Integer.MAX_VALUE ... Integer.MIN_VALUE.
	 */
	public static void stats(String msg,short[] buf){
		int len=buf.length;
		int min=Integer.MAX_VALUE, max=Integer.MIN_VALUE;
		for(int i=0;i<len;i++){
			if(buf[i]>max) max=buf[i];
			if(buf[i]<min) min=buf[i];
		}
		System.out.println("                "+msg+" "+min+" ... "+max);
	}

	/**
	 * Overwrites the shared static cell size, which then applies to every DebugPanel.
	 */
	public DebugPanel(int xres,int yres,int dxres,int dyres){
		setSize(xres,yres);
		_dbgxres=dxres;
		_dbgyres=dyres;
	}
}
