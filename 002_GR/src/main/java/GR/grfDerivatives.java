package GR;

// numeric derivatives (scaled)
public class grfDerivatives
{
/**
 * Central difference; on a ramp I[x]=3x it yields exactly 3, since the weighted offsets sum to
 * 12/12.
 */
static float[] ker_ddx={1f/12f, -8f/12f,0f, 8f/12f, -1f/12f};


// Ix(I) is 5-tap FIR
// ker=(1 -8 0 8 -1)/12
public static void Ix(grf[] I, grf[] Ix)
{
	int ncomp=I.length;
	for(int ic=0;ic<ncomp;ic++) Ix(I[ic],Ix[ic]);
}

public static void Ix(grf I, grf Ix)
{
	grfUtil.assertCongruent(I,Ix);
	int yres=I.yres();
	int xres=I.xres();
	float[] Ibuf, Ixbuf;
	Ibuf=I.allocrow();
	Ixbuf=Ix.allocrow();
	
	// 	left:	dst= srcp1 - src
	// 	left+1	dst= .5*(srcp1 - srcm1)
	// 	right-1	dst= .5*(srcp1 - srcm1)
	// 	right:	dst= src - srcm1

	float[] ker=ker_ddx;
	for(int iy=0;iy<yres;iy++)
	{
		I.rdblk(0,iy,xres-1,iy,Ibuf);
		
		int xresm2=xres-2;
		// Columns 2..xres-3 get the full 5-tap kernel; the two columns at each edge use one-sided
		// and 3-point differences below. This needs xres of at least 3.
		for(int ix=2;ix<xresm2;ix++)
		{
			float sum=0;
			sum+=ker[0]*Ibuf[ix-2];
			sum+=ker[1]*Ibuf[ix-1];
			sum+=ker[2]*Ibuf[ix];
			sum+=ker[3]*Ibuf[ix+1];
			sum+=ker[4]*Ibuf[ix+2];
			// Results are rounded and narrowed through short before being stored as float, so
			// fractions are dropped.
			Ixbuf[ix]=(short)Math.round(sum);
		}
		
		// left and right edges
		Ixbuf[0]=(short)(Ibuf[1]-Ibuf[0]);
		Ixbuf[1]=(short)(.5f*(Ibuf[2]-Ibuf[0]));
		Ixbuf[xres-1]=(short)(Ibuf[xres-1]-Ibuf[xres-2]);
		Ixbuf[xres-2]=(short)(.5f*(Ibuf[xres-1]-Ibuf[xres-3]));
		Ix.wrblk(0,iy,xres-1,iy,Ixbuf);

	}
}
	
// as above but along Y 
public static void Iy(grf[] I, grf[] Iy)
{
	int ncomp=I.length;
	for(int ic=0;ic<ncomp;ic++) Iy(I[ic],Iy[ic]);
}

public static void Iy(grf I, grf Iy)
{
	// 	top:	dst= srcp1 - src
	// 	top+1	dst= .5*(srcp1 - srcm1)
	// 	bottom-1 dst= .5*(srcp1 - srcm1)
	// 	bottom:	dst= src - srcm1

	grfUtil.assertCongruent(I,Iy);
	int yres=I.yres();
	int xres=I.xres();
	
	// 5-row window
	float[] Ibufm2=I.allocrow();
	float[] Ibufm1=I.allocrow();
	float[] Ibuf=I.allocrow();
	float[] Ibufp1=I.allocrow();
	float[] Ibufp2=I.allocrow();
	float[] Iybuf=Iy.allocrow();
	// Rows 0..3 are preloaded; each pass loads row iy+2 into the free buffer, then rotates so the
	// oldest buffer is reused. This needs yres of at least 4.
	I.rdblk(0,0,		xres-1,0,Ibufm2);	// preload
	I.rdblk(0,1,		xres-1,1,Ibufm1);	// preload
	I.rdblk(0,2,		xres-1,2,Ibuf);		// preload
	I.rdblk(0,3,		xres-1,3,Ibufp1);	// preload
	
	float[] ker=ker_ddx;
	// Only rows 2..yres-3 are filled here; rows 0, 1, yres-2 and yres-1 are written after the loop
	// from freshly reread rows.
	for(int iy=2;iy<yres-2;iy++)
	{
		I.rdblk(0,iy+2,		xres-1,iy+2,Ibufp2);		// load 1 more
		for(int ix=0;ix<xres;ix++)
		{
			float sum=0;
			sum+=ker[0]*Ibufm2[ix];
			sum+=ker[1]*Ibufm1[ix];
			sum+=ker[2]*Ibuf[ix];
			sum+=ker[3]*Ibufp1[ix];
			sum+=ker[4]*Ibufp2[ix];
			Iybuf[ix]=(short)Math.round(sum);
		}
		Iy.wrblk(0,iy,xres-1,iy,Iybuf);

		// recycle
		float[] tmp=Ibufm2;
		Ibufm2=Ibufm1;
		Ibufm1=Ibuf;
		Ibuf=Ibufp1;
		Ibufp1=Ibufp2;
		Ibufp2=tmp;
	}

	// for the top: [-1 1]
	// and for bottom: [-1 1]

	// reload first 3
	I.rdblk(0,0,		xres-1,0,Ibufm2);	
	I.rdblk(0,1,		xres-1,1,Ibufm1);	
	I.rdblk(0,2,		xres-1,2,Ibuf);		

	// 2-row difference
	for(int ix=0;ix<xres;ix++)
		Iybuf[ix]=(short)(Ibufm1[ix] - Ibufm2[ix]);
	Iy.wrblk(0,0,xres-1,0,Iybuf);

	for(int ix=0;ix<xres;ix++)
		Iybuf[ix]=(short)(.5f + 0.5f*(Ibuf[ix] - Ibufm2[ix]));
	Iy.wrblk(0,1,xres-1,1,Iybuf);

	// to bottom
	I.rdblk(0,yres-3,			xres-1,yres-3,Ibufm2);	
	I.rdblk(0,yres-2,			xres-1,yres-2,Ibufm1);	
	I.rdblk(0,yres-1,			xres-1,yres-1,Ibuf);		

	// 2-row difference
	for(int ix=0;ix<xres;ix++)
		Iybuf[ix]=(short)(Ibuf[ix] - Ibufm1[ix]);
	Iy.wrblk(0,yres-1,xres-1,yres-1,Iybuf);

	for(int ix=0;ix<xres;ix++)
		Iybuf[ix]=(short)(.5f + 0.5f*(Ibuf[ix] - Ibufm2[ix]));
	Iy.wrblk(0,yres-2,xres-1,yres-2,Iybuf);
}

// corner detection by eigenvalue; only reads the resolution so far
public static void cornersByEigvalue(grf[] Ix, grf[] Iy, grf cor)
{
	int yres=Ix[0].yres();
	int xres=Ix[0].xres();
}
	
}
