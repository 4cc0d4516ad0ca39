/*
 * Holds a two-dimensional complex image as one interleaved real/imaginary array and moves it
 * between real space and Fourier space with an in-place radix-2 FFT (fourn). The usual path, as in
 * filter, runs like this: build an F2D from real samples, pad it to power-of-two dimensions, and
 * build a same-size kernel with makeCenteredFilter. Then call fourier() on both, multiplyComplex,
 * and fourier() again to return to real space, and finally read and crop the real parts. The
 * m_realSpace flag is the shared state: every transform toggles it, and padding and multiplication
 * consult it.
 */
package com.ellanix.ImageFrame;

public class F2D implements Cloneable
{
    /**
     * Samples filt on an h×w grid whose origin sits at index 0 and whose negative offsets wrap to
     * the far end, so convolving with it does not shift the image. For h=8, rows 0..4 get cy 0..4
     * and rows 5..7 get cy -3..-1; the middle row h/2 stays positive. The array is already
     * interleaved, so the constructor copies it as it is.
     */
    public static F2D makeCenteredFilter(F2DFilter filt, int h, int w)
    {
        double[] real = new double[h*2*w];
        int i=0;
        for(int y=0;y<h;y++)
        {
            int cy = y>h/2?y-h:y;
            for(int x=0;x<w;x++)
            {
                int cx = x>w/2?x-w:x;
                real[i++] = filt.getValue(cx,cy);
                real[i++] = 0.0;
            }
        }
        return new F2D(real,h,w,true);
    }

    public boolean isRealSpace()
    {
        return m_realSpace;
    }

    /**
     * True while m_data holds image samples, false while it holds a spectrum; fourier() flips it,
     * and padTo and multiplyComplex read it.
     */
    private boolean m_realSpace;

    /**
     * Do the fourier transform.  Either take the Fourier transform
     * of this image, or, if it is already in Fourier space, take the
     * inverse transform.
     */
    public void fourier()
    {
        // fourn treats the last dimension as the fastest-varying, so dims[1] must be the column
        // count to match the row-major layout.
        int dims[] = new int[2];
        dims[0] = m_rows;
        dims[1] = m_cols;
        if (!m_realSpace)
        {
            // The inverse from fourn is unnormalised, so every real and imaginary value is divided
            // by rows*cols; a forward then inverse pass returns the original samples.
            fourn(m_data,dims,2,-1);
            long n = m_rows*m_cols;
            for(int i=0;i<2*n;i++)
                m_data[i]/=n;
        }
        else
            fourn(m_data,dims,2,1);
        // The flag is flipped after the transform so it always names the domain the data is now
        // in.
        m_realSpace = !m_realSpace;
    }

    /**
     * Returns only the real slots (even indices) at the current, possibly padded, size; imaginary
     * parts are dropped.
     */
    public double[] getReal()
    {
        double[] real = new double[m_rows*m_cols];
        for (int i=0;i<real.length;i++)
        {
            real[i] = m_data[2*i];
        }
        return real;
    }

    public double[][] getReal2D()
    {
        double[][] real = new double[m_rows][];
        int p=0;
        for(int r=0;r<m_rows;r++)
        {
            real[r]=new double[m_cols];
            for(int c=0;c<m_cols;c++)
                real[r][c] = m_data[2*p++];
        }
        return real;
    }

    public double[][][] getComplex2D()
    {
        // Unpacks into [row][col][0 = real, 1 = imaginary], a fresh array not tied to m_data.
        double[][][] real = new double[m_rows][m_cols][2];
        int p=0;
        for(int r=0;r<m_rows;r++)
        {
            for(int c=0;c<m_cols;c++)
            {
                real[r][c][0] = m_data[2*p];
                real[r][c][1] = m_data[2*p+1];
                p++;
            }
        }
        return real;
    }

    public double[] getComplex()
    {
        // Returns a copy of the interleaved array, so callers cannot alter this image through it.
        return (double[])m_data.clone();
    }

    /**
     * Multiplies pointwise as complex numbers, in place; in Fourier space this is circular
     * convolution of the two images. For a = 1+2i and b = 3+4i the result is (3-8) + (4+6)i =
     * -5+10i. Both images must match in size and domain, or an Exception is thrown before anything
     * changes.
     */
    public void multiplyComplex(F2D otherImage) throws Exception
    {
        if (m_rows != otherImage.m_rows || m_cols != otherImage.m_cols)
            throw new Exception("Sizes not compatible.");
        if (m_realSpace != otherImage.m_realSpace)
            throw new Exception("Must multiply only realspace by realspace and Fourier space by Fourier space.");
        for(int i =0 ;i<2*m_rows*m_cols;i+=2)
        {
            double aReal = m_data[i];
            double aImag = m_data[i+1];
            double bReal = otherImage.m_data[i];
            double bImag = otherImage.m_data[i+1];

            double prodReal = aReal*bReal-aImag*bImag;
            double prodImag = aReal*bImag+aImag*bReal;

            m_data[i] = prodReal;
            m_data[i+1] = prodImag;

        }
    }

    /**
     * Multiplies only the real slots pairwise. The imaginary parts of this image keep their
     * values, and only the sizes are compared, not the domain flags.
     */
    public void multiplyReal(F2D otherImage) throws Exception
    {
        if (m_rows != otherImage.m_rows || m_cols != otherImage.m_cols)
            throw new Exception("Sizes not compatible.");
        for(int i =0 ;i<2*m_rows*m_cols;i+=2)
        {
            m_data[i] *= otherImage.m_data[i];
        }
    }

    /**
     * Grows each dimension to the next power of two, the size fourn's bit reversal needs; for
     * example, 5×12 becomes 8×16. padTo only throws on shrinking, which cannot happen here, but
     * any exception ends the process.
     */
    public void padToPowerOfTwo()
    {
        int newRows = findNextHigherPowerOfTwo(m_rows);
        int newCols = findNextHigherPowerOfTwo(m_cols);
        if (m_rows == newRows && m_cols == newCols)
            return;
        try
        {
            this.padTo(newRows,newCols);
        }
        catch (Exception e)
        {
            System.err.println(e);
            System.exit(1);
        }
    }

    /**
     * Grows the image in whichever domain it is in: real-space data is zero-padded at the bottom
     * and right, while Fourier data is spread over a larger spectrum. Shrinking throws, and an
     * equal size leaves the data untouched.
     */
    public void padTo(int newRows, int newCols) throws Exception
    {
        if (newRows < m_rows || newCols < m_cols)
            throw new Exception("New image size must be larger than old.");
        if (newRows == m_rows && newCols == m_cols)
            return;
        if (m_realSpace)
            padRealTo(newRows,newCols);
        else
            padFourierTo(newRows,newCols);
    }

    /**
     * Embeds the old spectrum in a larger one by signed frequency and zeroes the frequencies the
     * old grid lacked. Each value is scaled by factor, the ratio of new to old element counts,
     * because fourier() divides by the larger count on the way back; 8×4 to 16×8 gives factor 4.
     */
    private void padFourierTo(int newRows, int newCols)
    {
        int factor = (newRows/m_rows)*(newCols/m_cols);
        double[] newdata = new double[2*newRows*newCols];
        // ys runs over the signed row frequencies -newRows/2+1 .. newRows/2, and y is its wrapped
        // index; for 16 rows, ys=-3 lands at y=13.
        for(int ys=-newRows/2+1;ys<=newRows/2;ys++)
        {
            int y = (ys>=0?ys:newRows+ys);
            // Rows outside the old frequency range are all zero; for 8 old rows that means |ys| >
            // 4.
            if (ys < -m_rows/2 || ys > m_rows/2)
            {
                for(int cx=0;cx<newCols;cx++)
                {
                    newdata[2*(y*newCols+cx)] = 0.0;
                    newdata[2*(y*newCols+cx)+1]=0.0;
                }
                continue;
            }
            // Negative rows inside the old range are not read here. The positive row of the same
            // magnitude writes their conjugates through ty, so the result keeps the conjugate
            // symmetry of a real image's spectrum.
            if (ys<0)
                continue;
            int ay = (ys>=0?ys:m_rows+ys);
            // ty and tx are the wrapped indices of -ys and -xs; index 0 maps to itself.
            int ty = (y==0?0:newRows-y);
            for(int xs=-newCols/2+1;xs<=newCols/2;xs++)
            {
                int x = (xs>=0?xs:newCols+xs);
                // Columns outside the old range are zeroed both in this row and in its mirror row
                // ty.
                if (xs < -m_cols/2 || xs > m_cols/2)
                {
                    newdata[2*(y*newCols+x)] = 0.0;
                    newdata[2*(y*newCols+x)+1]=0.0;
                    newdata[2*(ty*newCols+x)] = 0.0;
                    newdata[2*(ty*newCols+x)+1]=0.0;
                    continue;
                }
                // Only xs == -m_cols/2 gets past the check above. Its value comes from the
                // positive Nyquist entry at (-xs, -ys), takes half the weight, and is written as a
                // conjugate pair. This splits the old Nyquist column between the new positive and
                // negative positions, while the corner with ys == m_rows/2 is left to the branch
                // below.
                if (xs <= -m_cols/2)
                {
                    // Nyquist column: take the value from the mirrored position
                    if (xs == -m_cols/2 && ys < m_rows/2)
                    {
                        int mx = -xs;
                        int my = -ys;
                        int amx = (mx>=0?mx:m_cols+mx);
                        int amy = (my>=0?my:m_rows+my);
                        double real = m_data[2*(amy*m_cols+amx)];
                        double imag = m_data[2*(amy*m_cols+amx)+1];
                        double halfReal = real*(factor/2.0);
                        double halfImag = imag*(factor/2.0);
                        newdata[2*(y*newCols+x)] = halfReal;
                        newdata[2*(y*newCols+x)+1] = -halfImag;
                        int tx = (x==0?0:newCols-x);
                        newdata[2*(ty*newCols+tx)] = halfReal;
                        newdata[2*(ty*newCols+tx)+1] = halfImag;
                    }
                    continue;
                }
                int ax = (xs>=0?xs:m_cols+xs);
                int tx = (x==0?0:newCols-x);
                double real = m_data[2*(ay*m_cols+ax)];
                double imag = m_data[2*(ay*m_cols+ax)+1];
                real*=factor;
                imag*=factor;
                // Entries where xs or ys equals the old half size are shared between two new
                // signed positions, so they get half the weight. The corner where both are equal
                // gets a quarter and is written to all four sign combinations through multiplier.
                int multiplier = 0;
                if (xs==m_cols/2 || ys==m_rows/2)
                {
                    if (xs == m_cols/2 && ys == m_rows/2)
                    {
                        real*=.25;
                        imag*=.25;
                        multiplier = 1;
                    }
                    else
                    {
                        real*=.5;
                        imag*=.5;
                    }
                }
                // Each value is stored at (y,x) and its conjugate at (ty,tx), the mirrored
                // position.
                newdata[2*(y*newCols+x)] = real;
                newdata[2*(y*newCols+x)+1] = imag;
                newdata[2*(ty*newCols+tx)] = real;
                newdata[2*(ty*newCols+tx)+1] = -imag;
                if (multiplier==1)
                {
                    newdata[2*(ty*newCols+x)] = real;
                    newdata[2*(ty*newCols+x)+1] = imag;
                    newdata[2*(y*newCols+tx)] = real;
                    newdata[2*(y*newCols+tx)+1] = imag;
                }
            }
        }
        // The data and sizes are replaced only at the end, so the loops above read the old sizes
        // throughout.
        m_data = newdata;
        m_rows = newRows;
        m_cols = newCols;
    }

    /**
     * Copies the old samples into the top-left corner row by row, with zeros to the right and
     * below. p walks the new array and op the old one, and op advances only on copied samples. A
     * 3×2 image padded to 4×4 keeps its values in columns 0–1 of rows 0–2.
     */
    private void padRealTo(int newRows, int newCols)
    {
        double[] newdata = new double[2*newRows*newCols];
        int p = 0;
        int op = 0;
        for(int i = 0; i < newRows; i++)
        {
            if (i >= m_rows)
            {
                for(int j = 0; j < newCols;j++)
                {
                    newdata[2*p+1] = 0.0;
                    newdata[2*p] = 0.0;
                    p++;
                }
            }
            else
            {
                for(int j = 0;j<newCols;j++)
                {
                    if (j >= m_cols)
                    {
                        newdata[2*p+1] = 0.0;
                        newdata[2*p] = 0.0;
                        p++;
                    }
                    else
                    {
                        newdata[2*p] = m_data[2*op];
                        newdata[2*p+1] = m_data[2*op+1];
                        p++;
                        op++;
                    }
                }
            }
        }
        m_data = newdata;
        m_cols = newCols;
        m_rows = newRows;
    }

    public int getRows()
    {
        return m_rows;
    }

    public int getCols()
    {
        return m_cols;
    }

    public int getHeight()
    {
        return getRows();
    }

    public int getWidth()
    {
        return getCols();
    }

    /**
     * Returns the smallest power of two not less than z: 5 gives 8, 8 gives 8, and any z of 1 or
     * less gives 1.
     */
    private static int findNextHigherPowerOfTwo(int z)
    {
        int zz=1;
        while(zz<z)
            zz<<=1;
        return zz;
    }


    /**
     * Forward transform of a row-major real h×w array into a new interleaved complex array,
     * leaving the input unchanged. No padding is done, so h and w must already be powers of two.
     */
    public static double[] fourier(double[] real, int h, int w)
    {
        double[] data = new double[2*h*w];
        int p = 0;
        for(int r=0;r<h;r++)
        {
            for(int c=0;c<w;c++)
            {
                data[2*p] = real[p];
                data[2*p+1] = 0;
                p++;
            }
        }
        int dims[] = new int[2];
        dims[0] = h;
        dims[1] = w;
        fourn(data,dims,2,1);
        return data;
    }

    /**
     * Inverse-transforms interleaved data and returns only the real parts, each divided by h*w.
     * With overwrite true, the caller's array is transformed in place and afterwards holds the
     * unnormalised result; otherwise a copy is used.
     */
    public static double[] fourierInverse(double[] complex, int h, int w, boolean overwrite)
    {
        int dims[] = new int[2];
        dims[0] = h;
        dims[1] = w;
        double[] in = null;
        if (overwrite)
            in=complex;
        else
            in=(double[])complex.clone();
        fourn(in,dims,2,-1);
        double[] out = new double[h*w];
        for(int i=0;i<h*w;i++)
        {
            out[i] = in[2*i] / (h*w);
        }
        return out;
    }

    public static double[] fourierInverse(double[] complex, int h, int w)
    {
        return fourierInverse(complex, h, w, false);
    }

    /**
     * Convolves a row-major h×w image with filt centred at the origin. Zero padding lets part of
     * the circular wrap-around of FFT convolution fall into the added border. The top-left h×w
     * block is then copied out from the wider padded stride: for h=5 and w=6 the padded width is
     * 8, so row r starts at 8r in real and at 6r in out.
     */
    public static double[] filter(double[] data, int h, int w, F2DFilter filt) throws Exception
    {
        F2D image = new F2D(data,h,w,true);
        image.padToPowerOfTwo();
        F2D filter = F2D.makeCenteredFilter(filt,image.getRows(),image.getCols());
        image.fourier();
        filter.fourier();
        image.multiplyComplex(filter);
        image.fourier();
        double[] real = image.getReal();
        double[] out = new double[h*w];
        for(int r=0;r<h;r++)
            System.arraycopy(real,r*image.getCols(),out,r*w,w);
        return out;
    }

    /**
     * Runs the same pipeline on a 2-D array of data.length rows and data[0].length columns. The
     * padded result is trimmed first along each row, then to the original row count.
     */
    public static double[][] filter(double[][] data, F2DFilter filt) throws Exception
    {
        F2D image = new F2D(data);
        image.padToPowerOfTwo();
        F2D filter = F2D.makeCenteredFilter(filt,image.getRows(),image.getCols());
        image.fourier();
        filter.fourier();
        image.multiplyComplex(filter);
        image.fourier();
        double[][] real = image.getReal2D();
        for(int r=0;r<data.length;r++)
            real[r] = java.util.Arrays.copyOf(real[r],data[0].length);
        return java.util.Arrays.copyOf(real,data.length);
    }

    /**
     * Interleaved complex samples in row-major order: element (r,c) has its real part at
     * 2*(r*m_cols+c) and its imaginary part right after, so the length is 2*m_rows*m_cols.
     */
    private double[] m_data;

    private int m_rows;
    private int m_cols;

    /**
     * The array's length is 2*rows*cols, not rows*cols, so the constructor takes its copy path and
     * the clone does not share data with this image.
     */
    public Object clone()
    {
        return new F2D(m_data,m_rows,m_cols,m_realSpace);
    }

    /**
     * The length alone decides how data is read. Plain real samples of length rows*cols get zero
     * imaginary parts, and an array of any other length is copied as already interleaved.
     */
    public F2D(double[] data, int rows, int cols, boolean realSpace)
    {
        m_rows = rows;
        m_cols = cols;
        m_realSpace = realSpace;
        if (data.length == m_rows * m_cols)
        {
            m_data = new double[2*m_rows*m_cols];
            for(int i=0;i<m_rows*m_cols;i++)
            {
                m_data[2*i] = data[i];
                m_data[2*i+1] = 0.0;
            }
        }
        else
            m_data = (double[])data.clone();
    }

    /**
     * Reads a 2-D array into real space, taking the width from the first row, so every row must be
     * at least that long.
     */
    public F2D(double[][] data)
    {
        m_rows = data.length;
        m_cols = data[0].length;
        m_realSpace = true;

        m_data = new double[2*m_rows*m_cols];
        int p=0;
        for(int r=0;r<m_rows;r++)
        {
            for(int c=0;c<m_cols;c++)
            {
                m_data[2*p] = data[r][c];
                m_data[2*p+1] = 0.0;
                p++;
            }
        }
    }

    /**
     * Static routine for doing an n-dimensional FFT in place.
     * @param data the array to be transformed (interleaved real and imaginary parts)
     * @param nn the dimensions of the data
     * @param ndim the number of dimensions
     * @param isign 1 for transform to Fourier space, -1 for inverse
     */
    public static void fourn(double[] data, int nn[], int ndim, int isign)
    {
        int n,nprev,nrem,ntot,ip1,ip2,ip3,ifp1,ifp2;
        int idim,i1,i2,i3,i2rev,i3rev,ibit,k1,k2;
        double tempi,tempr;
        double theta,wi,wpi,wpr,wr,wtemp;

        // ntot is the total count of complex elements. Each dimension is transformed in turn from
        // last to first, with 1-based indices where data[i-1] is a real part and data[i] its
        // imaginary part.
        for(ntot=1,i1=1;i1<=ndim;i1++)
            ntot *= nn[i1-1];
        nprev=1;
        for(idim=ndim;idim>=1;idim--) {
            n=nn[idim-1];
            nrem=ntot/(n*nprev);
            ip1=nprev << 1;
            ip2=ip1*n;
            ip3=ip2*nrem;
            // This pass reorders elements along the current dimension into bit-reversed order and
            // swaps each pair once, only when i2 < i2rev. It holds only when every dimension is a
            // power of two.
            i2rev=1;
            for(i2=1;i2<=ip2;i2+=ip1) {
                if (i2 < i2rev) {
                    for(i3=i2;i3<=i2+ip1-2;i3+=2) {
                        for(i1=i3;i1<=ip3;i1+=ip2) {
                            i3rev=i2rev+i1-i2;
                            swap(data, i1-1,i3rev-1);
                            swap(data, i1  ,i3rev  );
                        }
                    }
                }
                ibit=ip2 >> 1;
                while(ibit >= ip1 && i2rev > ibit)
                {
                    i2rev -= ibit;
                    ibit >>= 1;
                }
                i2rev += ibit;
            }
            // Danielson-Lanczos butterflies follow, with the span ifp1 doubling each stage until
            // it covers the whole dimension.
            ifp1=ip1;
            while(ifp1 < ip2) {
                ifp2=ifp1 << 1;
                // theta is ±2π over the point count of this stage, which is π for the first stage,
                // where the ratio is 2. wpr = cos θ - 1 and wpi = sin θ let the twiddle w be
                // advanced by a complex multiply below, without calling sin and cos on each step.
                theta=isign*6.28318530717959/(ifp2/ip1);
                wtemp=Math.sin(0.5*theta);
                wpr = -2.0*wtemp*wtemp;
                wpi=Math.sin(theta);
                wr=1.0;
                wi=0.0;
                for(i3=1;i3<=ifp1;i3+=ip1) {
                    for(i2=i3;i2<=i3+ip1-2;i2+=2) {
                        for(i1=i2;i1<=ip3;i1+=ifp2) {
                            k1=i1;
                            k2=k1+ifp1;
                            // Butterfly: t = w·data[k2], then data[k2] = data[k1] - t and data[k1]
                            // = data[k1] + t.
                            tempr=wr*data[k2-1]-wi*data[k2  ];
                            tempi=wr*data[k2  ]+wi*data[k2-1];
                            data[k2-1]=data[k1-1]-tempr;
                            data[k2  ]=data[k1  ]-tempi;
                            data[k1-1] += tempr;
                            data[k1  ] += tempi;
                        }
                    }
                    wr=(wtemp=wr)*wpr-wi*wpi+wr;
                    wi=wi*wpr+wtemp*wpi+wi;
                }
                ifp1=ifp2;
            }
            // nprev accumulates the sizes of the dimensions already done, which sets the stride
            // for the next one.
            nprev *= n;
        }
    }

    private static void swap(double[] data, int x, int y)
    {
        double t = data[x];
        data[x] = data[y];
        data[y] = t;
    }

    /**
     * Demo: transforms an 8×4 ramp with values r - 3c, prints its spectrum, then grows it in
     * Fourier space to 16×8 and prints it again.
     */
    public static void main(String[] args) throws Exception
    {
        int h=4;
        int w=8;
        double data[][] = new double[8][4];
        for(int r=0;r<8;r++)
            for(int c=0;c<4;c++)
                data[r][c]=r-3*c;
        F2D image = new F2D(data);
        image.fourier();
        printMatrix(image.getComplex2D());
        image.padTo(16,8);
        printMatrix(image.getComplex2D());
    }

    private static void printMatrix(double[][] data)
    {
        printMatrix(data,1);
    }

    /**
     * Prints every scale-th row and column, cast to float so the output has fewer digits.
     */
    private static void printMatrix(double[][] data, int scale)
    {
        int h=data.length;
        int w=data[0].length;
        for(int r=0;r<h;r+=scale)
        {
            for(int c=0;c<w;c+=scale)
                System.out.print(toFloat(data[r][c]) + " ");
            System.out.println();
        }
        System.out.println();
    }

    private static void printMatrix(double[][][] data)
    {
        printMatrix(data,1);
    }

    private static void printMatrix(double[][][] data, int scale)
    {
        int h=data.length;
        int w=data[0].length;
        for(int r=0;r<h;r+=scale)
        {
            for(int c=0;c<w;c+=scale)
                System.out.print("(" + toFloat(data[r][c][0]) + "," + toFloat(data[r][c][1]) + ") ");
            System.out.println();
        }
        System.out.println();
    }

    private static float toFloat(double d)
    {
        return (float)d;
    }

}
