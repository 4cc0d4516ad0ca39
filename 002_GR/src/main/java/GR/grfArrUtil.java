/*
 * Static helpers for 2D float grids indexed [row][column], used as grayscale images: raw-float and
 * PGM file output, element-wise arithmetic, statistics, and resampling between resolutions. Every
 * method takes the width from the first row's length and the height from the row count, so it
 * assumes a non-empty rectangular array. stats supplies the minimum and maximum that saveppm and
 * fscaleinto use to pick a scale and offset automatically. restrict, restrict1, upres, upresOpen
 * and upresClosed move data between grid sizes, and the upres variants interpolate with bilerp. A
 * closed mapping aligns the first and last samples of both grids, while an open mapping scales
 * indices by the plain size ratio.
 */
package GR;

import IF.imageUtil;

import ZS.rnd;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import zlib.zlib_2;
import zlib.zliberror;

public final class grfArrUtil
{

// save grayscale float image in GR raw format
public static final void	save(float g[][], String file)
throws IOException
{
	DataOutputStream	dout;
	dout = new DataOutputStream( new BufferedOutputStream(new FileOutputStream(file)) );

	// Header order is magic, width, height and a component count of 1; load reads the fields back
	// in exactly this order and checks the first and last.
	dout.writeInt(grfUtil.GRFMAGIC);
	dout.writeInt(g[0].length);
	dout.writeInt(g.length);
	dout.writeInt(1);

	// Samples follow the header row by row as big-endian floats, so a 3x2 image takes 16 header
	// bytes plus 24 data bytes.
	int xres=g[0].length;
	int yres=g.length;
	for(int iy=0;iy<yres;iy++)
	{
		float r[] = g[iy];
		for(int ix=0;ix<xres;ix++)
			dout.writeFloat(r[ix]);
	}
	dout.close();
}

// load prev saved grayscale
public static final grFloatArr	load(String file)
throws IOException
{
	DataInputStream	din;
	din = new DataInputStream( new BufferedInputStream(new FileInputStream(file)) );

	int m1 = din.readInt();
	zliberror.assert_(m1 == grfUtil.GRFMAGIC);

	int xres = din.readInt();
	int yres = din.readInt();
	int ncomp = din.readInt();
	// Only single-component data is accepted, matching the 1 that save writes.
	zliberror.assert_(ncomp == 1);

	grFloatArr g=new grFloatArr(file,xres,yres);
	float[][] data=g.getData();
	// Reads the floats in the same row-major order that save writes them.
	for(int iy=0;iy<yres;iy++)
		for(int ix=0;ix<xres;ix++)
		{
			float f=din.readFloat();
			data[iy][ix]=f;
		}
		
	din.close();
	return g;
}


// save grayscale float image in PGM, get the scale right
public static final void saveppm(float g[][], String file)
throws IOException
{
	int yres=g.length;
	int xres=g[0].length;
	float[] minmax=new float[2];
	stats(null, g,minmax);
	float scale=1f;
	// Maps the minimum to 0 and the maximum to 255; for min 2 and max 4 the scale is 127.5, so a
	// sample of 3 becomes int(.5+127.5) = 128. A constant image keeps scale 1 and writes every
	// pixel as 0.
	if (minmax[1]>minmax[0]) scale=255f/(minmax[1]-minmax[0]);
	float off=minmax[0];
	saveppm(g,file,scale,off);
}

// save grayscale float image in PGM
public static final void saveppm(float g[][], String file, float scale, float off)
throws IOException
{
	int yres=g.length;
	int xres=g[0].length;
	BufferedOutputStream f;
	f = new BufferedOutputStream( new FileOutputStream(file) );
	// One reusable row buffer; only its first xres bytes are written per row.
	byte[] buf=new byte[Math.max(xres,64)];

	// Binary PGM header: P5 magic, a comment line, the width and height, and a maximum gray value
	// of 255.
	zlib_2.writeString(f,new String("P5\n"));
	zlib_2.writeString(f,new String("# grfArrUtil pgm\n"));
	String s=""+xres+" "+yres+"\n";
	zlib_2.writeString(f,s);
	zlib_2.writeString(f,new String("255\n"));

	for(int y=0;y<yres;y++)
	{
		float[] grow=g[y];
		for(int x=0;x<xres;x++)
		{
			// Adding .5 before the int cast rounds non-negative products to the nearest integer.
			// Shifting values above 127 down by 256 (200 becomes -56) keeps the same byte bits,
			// 0xC8, when narrowed.
			int v=(int)(.5f + scale*(grow[x]-off));
			// write unsign byte
			if (v>127) v-=256;
			buf[x]=(byte)v;
		}
		f.write(buf,0,xres);
	}
	f.close();
}


// exactly the same size
public static final void fcopy(float[][] f1, float[][] f2)
{
	int yres = f1.length;
	// Only the row count and the first row's length are compared; later rows are assumed to match.
	zliberror.assert_(f2.length==yres, "fcopy.yres");
	int xres = f1[0].length;
	zliberror.assert_(f2[0].length==xres, "fcopy.xres");
	for(int iy=0;iy<yres;iy++)
	{
		float[] f1row = f1[iy];
		float[] f2row = f2[iy];
		for(int ix=0;ix<xres;ix++)
			f2row[ix] = f1row[ix];
	}
}

public static final float[][] copyof(float[][] f)
{
	// Allocates fresh rows, so the copy shares no row arrays with f.
	float[][] c=new float[f.length][f[0].length];
	fcopy(f,c);
	return c;
}

public static final void fzero(float[][] f)
{
	int yres = f.length;
	int xres = f[0].length;
	for(int iy=0;iy<yres;iy++)
	{
		float[] row = f[iy];
		for(int ix=0;ix<xres;ix++)
			row[ix] = 0f;
	}
}

public static final void fset(float[][] f, float val)
{
	int yres = f.length;
	int xres = f[0].length;
	for(int iy=0;iy<yres;iy++)
	{
		float[] row = f[iy];
		for(int ix=0;ix<xres;ix++)
			row[ix] = val;
	}
}

public static final void	frnd(float[][] f2)
{
	int yres = f2.length;
	int xres = f2[0].length;
	for(int iy=0;iy<yres;iy++)
	{
		float[] row = f2[iy];
		for(int ix=0;ix<xres;ix++)
			row[ix] = rnd.rndf11();
	}
}

public static final void	fadd(float[][] f1, float[][] f2, float[][] fr)
{
	// Each result element is written after both inputs at the same index are read, so fr may be
	// the same array as f1 or f2.
	assertCongruent(f1,f2,fr);
	int yres = f1.length;
	int xres = f1[0].length;
	for(int iy=0;iy<yres;iy++)
	{
		float[] f1row = f1[iy];
		float[] f2row = f2[iy];
		float[] frrow = fr[iy];
		for(int ix=0;ix<xres;ix++)
			frrow[ix] = f1row[ix] + f2row[ix];
	}
}

public static final void	fsub(float[][] f1, float[][] f2, float[][] fr)
{
	assertCongruent(f1,f2,fr);
	int yres = f1.length;
	int xres = f1[0].length;
	for(int iy=0;iy<yres;iy++)
	{
		float[] f1row = f1[iy];
		float[] f2row = f2[iy];
		float[] frrow = fr[iy];
		for(int ix=0;ix<xres;ix++)
			frrow[ix] = f1row[ix] - f2row[ix];
	}
}

public static final void	fscale(grf[] f, float scale)
{
	// Each entry must actually be a grFloatArr, otherwise the cast throws ClassCastException.
	for(int ic=0;ic<f.length;ic++) fscale((((grFloatArr)f[ic])).getData(),scale);
}

public static final void	fscale(float[][] f, float scale)
{
	int yres = f.length;
	int xres = f[0].length;
	for(int iy=0;iy<yres;iy++)
	{
		float[] frow = f[iy];
		for(int ix=0;ix<xres;ix++)
			frow[ix] *= scale;
	}
}

public static final void	fscaleinto(float[][] f, float tomin, float tomax)
{
	float[] minmax=new float[2];
	stats(null,f,minmax);
	float scale=1f;
	// Maps the current range onto tomin..tomax; values 0..10 into -1..1 give scale 0.2, so 5
	// becomes 5*0.2-1 = 0. A constant array keeps scale 1 and every element becomes tomin.
	if (minmax[1]>minmax[0]) scale=(tomax-tomin)/(minmax[1]-minmax[0]);
	float off=minmax[0];

	int yres = f.length;
	int xres = f[0].length;
	for(int iy=0;iy<yres;iy++)
		{
			float[] frow = f[iy];
			for(int ix=0;ix<xres;ix++)
				frow[ix]=(frow[ix]-off)*scale + tomin;
		}
}

public static final void	fcompare(float[][] f1, float[][] f2, float diff[])
{
	assertCongruent(f1,f2);
	int yres = f1.length;
	int xres = f1[0].length;
	float mindiff=Float.POSITIVE_INFINITY;
	float maxdiff=Float.NEGATIVE_INFINITY;
	for(int iy=0;iy<yres;iy++)
	{
		for(int ix=0;ix<xres;ix++)
		{
			// The difference is f2 minus f1, so a positive maxdiff means f2 exceeds f1 somewhere.
			float d = f2[iy][ix] - f1[iy][ix];
			if (d<mindiff) mindiff=d;
			if (d>maxdiff) maxdiff=d;
			// Without a diff array, every element whose difference exceeds .001 in magnitude is
			// printed, followed by the overall range.
			if (diff==null)
				if (Math.abs(d)>.001)
					System.out.println("["+iy+","+ix+"]: "+f2[iy][ix]+"   vs   "+f1[iy][ix]);
		}
	}
	if (diff!=null)
	{
		diff[0]=mindiff;
		diff[1]=maxdiff;
	}
	else
		System.out.println("mindiff="+mindiff+", maxdiff="+maxdiff);
}


// bilinear interpolation on float arr
public static final float	bilerp(float[][] ia, int xres, int yres, float xs, float ys)
{
	// The int cast truncates toward zero, which acts as floor only for non-negative coordinates.
	// Callers must keep xs in 0..xres-1 and ys in 0..yres-1.
	int ixs = (int)xs;
	int iys = (int)ys;
	float xfrac = xs-ixs;
	float yfrac = ys-iys;
	int iys1 = iys+1;
	int ixs1 = ixs+1;
	// On the last row or column the neighbour collapses onto the sample itself, so coordinates up
	// to the edge stay in bounds.
	if (iys1==yres) iys1 = yres-1;
	if (ixs1==xres) ixs1 = xres-1;
	float p00 = ia[iys][ixs];
	float p01 = ia[iys][ixs1];
	float p10 = ia[iys1][ixs];
	float p11 = ia[iys1][ixs1];
	// p01 is the x+1 neighbour and p10 the y+1 neighbour; for xs=1.25, ys=0 the result is p00 +
	// .25*(p01-p00).
	float rbot = p00 + xfrac*(p01-p00)	;		// X pass
	float rtop = p10 + xfrac*(p11-p10);			// X pass
	float r = rbot + yfrac*(rtop-rbot)	;		// Y pass
	
	return r;
}

// half resolution, 3x3 weighted average
public static final float[][] restrict(float[][] p0, boolean closed)
{
	int xres2=p0[0].length;
	int yres2=p0.length;
	// Integer halving, so 5 fine samples give 2 and 6 give 3.
	int yres=yres2/2;
	int xres=xres2/2;
	float[][] p1=new float[yres][xres];

	restrict(p0,p1,closed);
	return p1;
}

// 3x3 weighted average of the fine samples
// 	closed:	0 1 2 3 4	(res=5)
//	open:	0 1 ...		(res=2)
public static final void restrict(float[][] p0, float[][] p1, boolean closed)
{
	int xres=p1[0].length;
	int yres=p1.length;
	int xres2=p0[0].length;
	int yres2=p0.length;
	int xres2m1=xres2-1;
	// Closed mapping aligns end samples: 5 fine to 3 coarse gives scale 2, mapping coarse 0,1,2 to
	// fine 0,2,4. The open mapping below uses the plain ratio instead, so 4 to 2 maps coarse 0,1
	// to fine 0,2.
	float yscale=(float)(yres2-1)/(yres-1);
	float xscale=(float)(xres2-1)/(xres-1);
	if (!closed)
	{
		yscale=(float)yres2/yres;
		xscale=(float)xres2/xres;
	}
	// Tent weights 1/16, 1/8 and 1/4 over the 3x3 neighbourhood sum to 1, so a constant image
	// stays constant.
	float oo16=.0625f;
	float oo8=.125f;
	float oo4=.25f;
	for(int iy=0;iy<yres;iy++)
	{
		int fy = (int)(.5f + iy * yscale);
		// clamp the neighbours at the borders
		int fyp=fy-1; if (fyp<0) fyp=0;
		int fyn=fy+1; if (fyn>=yres2) fyn=yres2-1;
		for(int ix=0;ix<xres;ix++)
		{
			int fx = (int)(.5f + ix * xscale);
			int fxp=fx-1; if (fxp<0)		fxp=0;
			int fxn=fx+1; if (fxn>xres2m1)	fxn=xres2m1;
			
			float f1 = oo16*p0[fyp][fxp] + oo8*p0[fyp][fx] + oo16*p0[fyp][fxn];
			float f2 = oo8*p0[fy][fxp]	+ oo4*p0[fy][fx]  + oo8*p0[fy][fxn];
			float f3 = oo16*p0[fyn][fxp] + oo8*p0[fyn][fx] + oo16*p0[fyn][fxn];
			p1[iy][ix] = f1+f2+f3;
		}
	}
}

public static final void restrict1(float[][] p0, float[][] p1, boolean closed)
{
	int xres=p1[0].length;
	int yres=p1.length;
	int xres2=p0[0].length;
	int yres2=p0.length;
	float yscale=(float)(yres2-1)/(yres-1);
	float xscale=(float)(xres2-1)/(xres-1);
	if (!closed)
	{
		yscale=(float)yres2/yres;
		xscale=(float)xres2/xres;
	}
	for(int iy=0;iy<yres;iy++)
	{
		// Point sampling: each coarse sample takes the nearest mapped fine sample without any
		// averaging.
		int fy = (int)(.5f + iy * yscale);
		for(int ix=0;ix<xres;ix++)
		{
			int fx = (int)(.5f + ix * xscale);
			p1[iy][ix] = p0[fy][fx];
		}
	}
}

public static final void upres(float[][] v1, float[][] v2, float scale)
{
	int xres = v1[0].length;
	int yres = v1.length;
	int xres2 = v2[0].length;
	int yres2 = v2.length;

	// v1 is "before"
	// v2 is the "finer".  Both could be non-square.
	float yscale = 1f/scale;
	float xscale = 1f/scale;
	for(int y=0;y<yres2;y++)					// iterate over fine, to fill intermediate values
	{
		float yf = yscale * y;
		for(int x=0;x<xres2;x++)
		{
			float xf = xscale * x;
			v2[y][x] = bilerp(v1,xres,yres, xf,yf);
		}
	}
}

public static final void upresOpen(float[][] v1, float[][] v2)
{
	int xres = v1[0].length;
	int yres = v1.length;
	int xres2 = v2[0].length;
	int yres2 = v2.length;
	// Open ratio: 5 coarse to 10 fine gives .5, so fine 9 reads coarse 4.5, which bilerp clamps to
	// the last column.
	float yscale = (float)yres/(float)yres2;
	float xscale = (float)xres/(float)xres2;
	for(int y=0;y<yres2;y++)					// iterate over fine, to fill intermediate values
	{
		float yf = yscale * y;
		for(int x=0;x<xres2;x++)
		{
			float xf = xscale * x;
			v2[y][x] = bilerp(v1,xres,yres, xf,yf);
		}
	}
}

public static final void upresClosed(float[][] v1, float[][] v2)
{
	int xres = v1[0].length;
	int yres = v1.length;
	int xres2 = v2[0].length;
	int yres2 = v2.length;

	// v1 is "before"
	// v2 is the "finer".  Both could be non-square.
	float yscale = (yres-1f)/(yres2-1f);	//	-- so that it's "closed"
	float xscale = (xres-1f)/(xres2-1f);
	for(int y=0;y<yres2;y++)					// iterate over fine, to fill intermediate values
	{
		float yf = yscale * y;
		for(int x=0;x<xres2;x++)
		{
			float xf = xscale * x;
			v2[y][x] = bilerp(v1,xres,yres, xf,yf);
		}
	}
}


// simple and fast 2x upsampling
public static final void	interpolate2(float[][] v1, float[][] v2)
{
	// v2 must be exactly twice v1's size in both directions.
	int	yres = v1.length * 2;
	int	xres = v1[0].length * 2;
	zliberror.assert_(v2.length == yres);
	zliberror.assert_(v2[0].length == xres);

	int yresm1=yres-1;
	int xresm1=xres-1;
	int r,c;

	for(r=0;r<yres;r+=2)
		for(c=0;c<xres;c+=2)
			v2[r][c]= v1[r/2][c/2];

	// Fills the odd rows at the even columns from the rows above and below. This pass must come
	// before the column pass, which reads these values. The last row is odd and has no row below,
	// so it is skipped here.
	for(r=1;r<yresm1;r+=2)
		for(c=0;c<xres;c+=2)
			v2[r][c]= (v2[r+1][c]+v2[r-1][c])/2f;

	// Odd columns in every row are averaged from their left and right neighbours; for example, v1
	// row [2,4] becomes [2,3,4,4].
	for(r=0;r<yres;r++)
		for(c=1;c<xresm1;c+=2)
			v2[r][c]= (v2[r][c+1]+v2[r][c-1])/2f;

	// the last column and row are boundary, copied from the previous one

	for(r=0;r<yres;r++)
		v2[r][xresm1]= v2[r][xres-2];

	// The last row copies the row above after the last column was set, so the corner also comes
	// from the second-to-last row and column.
	for(c=0;c<xres;c++)
		v2[yresm1][c]= v2[yres-2][c];

}

public static final float[][]	interpolate2(float[][] v1)
{
	int	yres = v1.length * 2;
	int	xres = v1[0].length * 2;
	float[][] v2 = new float[yres][xres];
	interpolate2(v1,v2);
	return v2;
}

private static final void testInterp()
{
// Compares interpolate2 with upresOpen on random 5x5 data and prints any element that differs by
// more than .001, then the difference range.
int xres=5;
int yres=5;
float[][] r=new float[yres][xres];
frnd(r);

float[][] r2=interpolate2(r);

float[][] r3=new float[yres*2][xres*2];
upresOpen(r, r3);
fcompare(r2,r3,null);
}

public static final void	assertCongruent(float[][] f1, float[][] f2)
{
	int yres = f1.length;
	int xres = f1[0].length;
	// Checks only the row count and the first row's length.
	zliberror.assert_(f2.length == yres);
	zliberror.assert_(f2[0].length == xres);
}

public static final void	assertCongruent(float[][] f1, float[][] f2, float[][] f3)
{
	int yres = f1.length;
	int xres = f1[0].length;
	zliberror.assert_(f2.length == yres);
	zliberror.assert_(f2[0].length == xres);
	zliberror.assert_(f3.length == yres);
	zliberror.assert_(f3[0].length == xres);
}

public static final grFloatArr  makeCongruent(String name, grFloatArr f)
{
	// Copies only the dimensions, not the sample values.
	return new grFloatArr(name, f.xres(),f.yres());
}

public static final float[][] makeCongruent(float[][] f)
{
	int xres = f[0].length;
	int yres = f.length;
	// Java zero-fills the new array.
	return new float[yres][xres];
}


public static final float min(float[][] f)
{
	// Comparisons with NaN are false, so NaN samples are never chosen. An empty first row returns
	// positive infinity.
	float min=Float.POSITIVE_INFINITY;
	int yres = f.length;
	int xres = f[0].length;
	for(int y=0;y<yres;y++)
	{
		float[] row = f[y];
		for(int x=0;x<xres;x++)
			if (row[x]<min) min=row[x];
	}
	return min;
}

public static final float max(float[][] f)
{
	float max=Float.NEGATIVE_INFINITY;
	int yres = f.length;
	int xres = f[0].length;
	for(int y=0;y<yres;y++)
	{
		float[] row = f[y];
		for(int x=0;x<xres;x++)
			if (row[x]>max) max=row[x];
	}
	return max;
}



// min/max of arr, optionally stored in minmax and printed with msg
public static final void	stats(String msg, float[][] arr, float[] minmax)
{
	float min=Float.POSITIVE_INFINITY;
	float max=Float.NEGATIVE_INFINITY;
	// Every row is scanned to the first row's width.
	int xres = arr[0].length;
	for(int iy=0;iy<arr.length;iy++)
		for(int ix=0;ix<xres;ix++)
		{
			float z = arr[iy][ix];
			if (z>max) max=z;
			if (z<min) min=z;
		}
	if (minmax!=null)
	{
		minmax[0]=min;
		minmax[1]=max;
	}
	if (msg!=null)
		System.out.println("                "+msg+" "+min+" ... "+max);
}


public static final void dbgdraw(float[][] g, float scale, float voff, Graphics gawt, String msg, ImageObserver o)
{
	System.out.println("dbgdraw "+msg+" scale="+scale+", off="+voff);
	int yres=g.length;
	int xres=g[0].length;
	int[] pixels=new int[xres*yres];

	int v;
	int poff=0;
int badmax=0;
	for(int y=0;y<yres;y++)
		for(int x=0;x<xres;x++)
		{
			// The offset is added before scaling, unlike saveppm, which subtracts it.
			v=(int)((voff+g[y][x]) * scale);
if (v<0 || v>255) 
{
	// badmax records the largest out-of-range magnitude, positive or negative, for the warning
	// printed after the loop.
	if (v>badmax) badmax=v;
	else if (-v>badmax) badmax=-v;
}
			// Packs v into red, green and blue with full alpha to form an opaque gray pixel.
			pixels[poff++]=0xff000000 | (v<<16) | (v<<8) | v;
		}
	if (badmax>0) System.out.println("warning grf dbgdraw2 WRONG SCALE: "+badmax);

	Image img=imageUtil.create(pixels,xres,yres);

	System.out.println(msg);
	// The clip set here stays on gawt, so later drawing through it is also limited to the image
	// area.
	gawt.setClip(0,0,img.getWidth(null),img.getHeight(null) );
	gawt.drawImage(img,0,0,Color.green,o);
}



public static final void	main(String[] cmdline)
{
	testInterp();
}

}
