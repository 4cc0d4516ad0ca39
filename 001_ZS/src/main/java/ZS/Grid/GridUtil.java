/*
 * Moves image and mask data between raster images and a MultiGrid whose dimensions are of the form
 * 2^n+1. The setImage variants resample an image of any size onto the next such grid. The
 * setImage11 variants accept only inputs that already have those sizes and throw otherwise. Each
 * of these builds a float image, a 0/1 byte mask from a threshold of 100 and an all-zero source
 * array, then passes all three to setAllData. getImageGRF goes the other way, bilinearly
 * resampling the grid image to a requested size, with nextPowerOf2 fixing the grid size and the
 * two bilerp overloads doing the edge-clamped sampling.
 */
package ZS.Grid;

import GR.grFloat;
import GR.grf;

import com.ellanix.BasicPixelProviderShort;

import zlib.zliberror;

public class GridUtil{
    private static final int verbose=1;
    /**
     * Samples image and mask bilinearly at evenly spread points, so the first and last grid rows
     * and columns land exactly on the first and last source pixels; both inputs must be grFloat of
     * equal size, or the casts or assertions fail.
     */
    public static void setImage(MultiGrid sg, grf img, grf msk) {
        System.out.println("setImage..");
        int xres=img.xres();
        int yres=img.yres();

        //scaled up or down
        float imgData[]=((grFloat)img).getData();
        float mskData[]=((grFloat)msk).getData();

        zliberror.assert_(msk.xres()==img.xres());
        zliberror.assert_(msk.yres()==img.yres());

        System.out.println("x,yres = "+xres+" "+yres);

        // For xres=300, log2(299) is about 8.22, ceil gives 9, so the grid has 513 columns; an
        // xres already of the form 2^n+1, such as 257, keeps its size.
        int tcoldim=(int)Math.pow(2.0,Math.ceil(Math.log(img.xres()-1)/Math.log(2.0)))+1; //pow 1==>3;2==>5 
        int trowdim=(int)Math.pow(2.0,Math.ceil(Math.log(img.yres()-1)/Math.log(2.0)))+1;
        /*
	  For a 2^n + 1 matrix, we have the equation 2^n = N - 1;

	  N = number of columns
	  Then, n = log2(N - 1);
	  Then, do ceiling(n) to get the next power of 2 of the matrix;
	  Then, the new dimension of the matrix is [2^(ceil n) + 1].
	*/
	int coldim=(1<<nextPowerOf2(img.xres()-1))+1;
	int rowdim=(1<<nextPowerOf2(img.yres()-1))+1;
	System.out.println("coldim "+ coldim+" "+tcoldim);
	System.out.println("rowdim "+ rowdim+" "+trowdim);
        // The log-based size and the integer nextPowerOf2 size must agree, or the assertion stops
        // here.
        zliberror.assert_(coldim==tcoldim);
        zliberror.assert_(rowdim==trowdim);
	
        float[][] image=new float[rowdim][coldim];

        // With yres=300 and rowdim=513, yscale is 299/512, so grid row 512 samples y=299, the last
        // source row.
        float yscale=(float)(yres-1)/(rowdim-1);
        float xscale=(float)(xres-1)/(coldim-1);
        // The same factor scales image and mask; getImageGRF multiplies by 4.0029325, and the
        // product of the two is about 1.
        float scale=0.24981685f;
        for(int r=0;r<rowdim;r++){
            float fy=(r*yscale);
            for(int c=0;c<coldim;c++){
                float fx=(c*xscale);
                // xres is passed as the stride, so row y starts at y*xres in the flat array.
                float z=scale*bilerp(imgData,xres,xres,yres,fx,fy);
                image[r][c]=z;
	    }
        }

        float[][] source=new float[rowdim][coldim];
        byte[][] mask=new byte[rowdim][coldim];
        for(int r=0;r<rowdim;r++){
            float fy=(r*yscale);
            for(int c=0;c<coldim;c++){
                float fx=(c*xscale);
                float z=scale*bilerp(mskData,xres,xres,yres,fx,fy);
                // The threshold applies after scaling, so a raw mask value must exceed about 400.3
                // to set the cell.
                if(z>100.0f) mask[r][c]=1;
                else mask[r][c]=0;
	    }
        }
        sg.setAllData(image,source,mask);
    }
    /**
     * Instead of interpolating, this truncates each coordinate to the pixel at or before it, and
     * adds the provider's getCol/getRow origin to address its pixels.
     */
    public static void setImage(MultiGrid sg, 
				BasicPixelProviderShort img,
				BasicPixelProviderShort msk){
	int coldim=(1<<nextPowerOf2(img.getW()-1))+1;
	int rowdim=(1<<nextPowerOf2(img.getH()-1))+1;
        float[][] image=new float[rowdim][coldim];
        float yscale=(float)(img.getH()-1)/(rowdim-1);
        float xscale=(float)(img.getW()-1)/(coldim-1);
        float scale=0.24981685f;
        for(int r=0;r<rowdim;r++){
            float fy=(r*yscale);
            for(int c=0;c<coldim;c++){
                float fx=(c*xscale);
                float z=img.getPixelNoCheck((int)fx+img.getCol(),(int)fy+img.getRow());
                image[r][c]=scale*z;
	    }
        }
        float[][] source=new float[rowdim][coldim];//undefined
        byte[][] mask=new byte[rowdim][coldim];
        for(int r=0;r<rowdim;r++){
            float fy=(r*yscale);
            for(int c=0;c<coldim;c++){
                float fx=(c*xscale);
                float z=msk.getPixelNoCheck((int)fx+msk.getCol(),(int)fy+msk.getRow());
		z*=scale;
                if(z>100.0f) mask[r][c]=1;
                else mask[r][c]=0;
	    }
        }
        sg.setAllData(image,source,mask);
    }

    /**
     * Copies each grid cell, truncated to short, into the pixel at the same offset from the new
     * provider's origin; xres and yres only size the provider.
     */
    public static BasicPixelProviderShort getImageBPP(MultiGrid sg, int xres, int yres){
        BasicPixelProviderShort newImage=new BasicPixelProviderShort(0,0,xres,yres);
        float[][] image=sg.image;

	System.out.println("scaling is wrong here");
	zliberror.assert_(false);
        for( int c=0;c<image[0].length;c++){
            for( int r=0;r<image.length;r++){
                newImage.setPixel(c+newImage.getCol(),r+newImage.getRow(),(short)image[r][c]);
            }
        }
        return newImage;
    }
    /**
     * Output pixel c maps to grid column c*(gxres-1)/(xres-1), so output corners land on grid
     * corners; 513 grid columns resampled to 300 gives xscale 512/299. The result is stored
     * row-major at r*xres+c.
     */
    public static grf getImageGRF(MultiGrid sg, int xres, int yres){
        grf newImage=new grFloat("multigrid",xres, yres, -1);
        float[][] image=sg.image;
        int gxres=image[0].length;
        int gyres=image.length;
        float yscale=(float)(gyres-1)/(yres-1);
        float xscale=(float)(gxres-1)/(xres-1);
        float[] newImage_=((grFloat)newImage).getData();
        float scale=4.0029325f;
        for( int r=0;r<yres;r++){
            float y=(r*yscale);
            for(int c=0;c<xres;c++){
                float x=(c*xscale);
                float z=scale*bilerp(image,gxres, gyres, x, y);
                newImage_[r*xres+c]=z;
            }
        }
        return newImage;
    }
    /**
     * Inputs must already be 2^n+1 in each dimension, so bilerp is called at integer c,r with zero
     * fractions and returns the exact pixel, making the result a scaled copy.
     */
    public static void setImage11(MultiGrid sg, grf img, grf msk, BasicPixelProviderShort imgjunk) throws Exception{

        int coldim=(int)Math.pow(2.0,Math.ceil(Math.log(img.xres()-1)/Math.log(2.0)))+1; //pow 1==>3;2==>5 
        int rowdim=(int)Math.pow(2.0,Math.ceil(Math.log(img.yres()-1)/Math.log(2.0)))+1;
        if(coldim!=img.xres()) throw new Exception("The column dimension of the input image is not power of 2 plus 1");
        if(rowdim!=img.yres()) throw new Exception("The row dimension of the input image is not power of 2 plus 1");

        int xres=img.xres();
        int yres=img.yres();

        float imgData[]=((grFloat)img).getData();
        float mskData[]=((grFloat)msk).getData();

        float[][] image=new float[rowdim][coldim];
        float scale=0.24981685f;
        for(int r=0;r<rowdim;r++){
            for(int c=0;c<coldim;c++){
                image[r][c]=scale*bilerp(imgData,xres,xres,yres,c,r);
	    }
        }

        float[][] source=new float[rowdim][coldim];//undefined
        byte[][] mask=new byte[rowdim][coldim];
        for(int r=0;r<rowdim;r++){
            for(int c=0;c<coldim;c++){
                float d=scale*bilerp(mskData,xres,xres,yres,c,r);
                if(d>100.0f) mask[r][c]=1;
                else mask[r][c]=0;
            }
        }
        sg.setAllData(image,source,mask);
    }
    /**
     * Copies raw pixel values without the scale factor used by the other variants, and thresholds
     * the mask at 100 on unscaled values read through getPixel.
     */
    public static void setImage11(MultiGrid sg,
				  BasicPixelProviderShort img,
				  BasicPixelProviderShort msk) throws Exception{
        int coldim=(int)Math.pow(2.0,Math.ceil(Math.log(img.getW()-1)/Math.log(2.0)))+1; //pow 1==>3;2==>5 
        int rowdim=(int)Math.pow(2.0,Math.ceil(Math.log(img.getH()-1)/Math.log(2.0)))+1;
        if(coldim!=img.getW()) throw new Exception("The column dimension of the input image is not power of 2 plus 1");
        if(rowdim!=img.getH()) throw new Exception("The row dimension of the input image is not power of 2 plus 1");
        float[][] image=new float[rowdim][coldim];
        for(int r=0;r<rowdim;r++){
            for(int c=0;c<coldim;c++){
                image[r][c]=img.getPixelNoCheck(c+img.getCol(),r+img.getRow());
	    }
        }
        float[][] source=new float[rowdim][coldim];//undefined
        byte[][] mask=new byte[rowdim][coldim];
        for(int r=0;r<rowdim;r++){
            for(int c=0;c<coldim;c++){
                float d=msk.getPixel(c+msk.getCol(),r+msk.getRow());
                if(d>100.0f) mask[r][c]=1;
                else mask[r][c]=0;
            }
        }
        sg.setAllData(image,source,mask);
    }
    
    /**
     * Interpolates in a flat row-major array. At the last column or row dx or dy stays 0, so the
     * neighbour read is the pixel itself and x=xres-1 or y=yres-1 can be sampled without reading
     * past the row or array. Example: x=2.25 gives ix=2, fx=0.25, top=i00+0.25*(i10-i00).
     */
    private final static float bilerp( float[] img, 
				       int stride,
				       int xres, int yres,
				       float x, float y){
	int ix=(int)x;
	int iy=(int)y;
	float fx=x-ix;
	float fy=y-iy;
	
	int base=iy*stride;
	int off=base+ix;
	

	int dx=0;
	if(ix<xres-1) dx=1;
	int dy=0;
	if(iy<yres-1) dy=stride;
	
	
	
	float i00=img[off];
	float i10=img[off+dx];
	float i01=img[off+dy];
	float i11=img[off+dy+dx];
	
	
	
	float top=i00+fx*(i10-i00);
	float bot=i01+fx*(i11-i01);
	
	
	
	return top+fy*(bot-top);
    }

    /**
     * Same interpolation on a [row][column] array, clamping the +1 neighbour to the last index
     * when it reaches xres or yres.
     */
    private final static float bilerp( float[][] arr, 
				       int xres, int yres,
				       float xs, float ys){
	int ixs=(int)xs;
	int iys=(int)ys;
	float xfrac=xs-ixs;
	float yfrac=ys-iys;
	int iys1=iys+1;
	int ixs1=ixs+1;
	if(iys1==yres) iys1=yres-1;
	if(ixs1==xres) ixs1=xres-1;

	float p00=arr[iys][ixs];
	float p01=arr[iys][ixs1];
	float p10=arr[iys1][ixs];
	float p11=arr[iys1][ixs1];

	float rbot=p00+xfrac*(p01-p00);
	float rtop=p10+xfrac*(p11-p10);
	float r=rbot+yfrac*(rtop-rbot);
	return r;
    }

    /**
     * Returns the smallest p with 2^p >= len: len=299 doubles up to 512 and returns 9, len=256
     * returns 8, and len of 1 or less returns 0.
     */
    public final static int nextPowerOf2(int len){
	int plen=1;
	int ipow=0;
	while(len>plen){
	    plen*=2;
	    ipow++;
	}
	return ipow;
    }
    
}
