/*
 * Holds a rows-by-cols grid of complex numbers as interleaved real/imaginary pairs in row-major
 * order, and moves it between real space and frequency space with the in-place FFT in fourn. The
 * m_realSpace flag is the shared state: fourier() reads it to choose the transform direction,
 * padTo reads it to choose a padding routine, and multiplyComplex uses it to reject mixed
 * operands. The static filter methods chain these calls: pad the image to powers of two, build a
 * filter of the same size, transform both, multiply them pointwise, transform back, and crop to
 * the input size.
 */
package ZS;

public class F2D implements Cloneable {
  private int m_rows;
  private int m_cols;
  private double[] m_data;
  private boolean m_realSpace;
  
  /**
   * Indices past the midpoint wrap to negative offsets, so the filter's centre lands at index 0.
   * For rows=8, rows 0..4 give offsets 0..4 and rows 5..7 give -3..-1. Imaginary parts are zero.
   */
  public static F2D makeCenteredFilter(F2DFilter filt, int rows, int cols) {
    double [] f = new double[2 * rows * cols];
    int index = 0;
    for(int row = 0; row < rows; row++) {
      int yOffset = row > rows/2 ? row - rows : row;
      for(int col = 0; col < cols; col++) {
        int xOffset = col > cols/2 ? col - cols : col;
        f[index++] = filt.getValue(xOffset, yOffset);
        f[index++] = 0.0;
      }
    }
    
    return new F2D(f, rows, cols, true);
  }
  
  public boolean isRealSpace() {
    return m_realSpace;
  }
  /**
   * The forward pass uses isign 1 and is unscaled. The inverse pass uses isign -1 and divides by
   * rows*cols, so a forward pass followed by an inverse pass gives back the starting values.
   */
  public void fourier() {
    int [] nn = new int[2] ;
    nn[0] = m_rows;
    nn[1] = m_cols;
    if(!m_realSpace) {
      fourn(m_data, nn, 2, -1);
      long total = m_rows * m_cols;
      for(int index = 0; index < 2L * total; index++) {
        m_data[index] /= total;
      }
    } else {
      fourn(m_data, nn, 2, 1);
    }
    m_realSpace = !m_realSpace;
  }

  /**
   * Reads only the even slots, so imaginary parts are dropped. The result is row-major with length
   * rows*cols.
   */
  public double[] getReal() {
    double [] result = new double[m_rows * m_cols];
    for(int index = 0; index < result.length; index++) {
      result[index] = m_data[2*index];
    }
    return result;
  }

  public double[][] getReal2D() {
    double [][] result = new double[m_rows][];
    int index = 0;
    for(int row = 0; row < m_rows; row++) {
      result[row] = new double[m_cols];
      for(int col = 0; col < m_cols; col++) {
        result[row][col] = m_data[2*index];
        index++;
      }
    }
    return result;
  }

  public double[][][] getComplex2D() {
    double [][][] result = new double[m_rows][m_cols][2];
    int index = 0;
    for(int row = 0; row < m_rows; row++) {
      for(int col = 0; col < m_cols; col++) {
        result[row][col][0] = m_data[2*index];
        result[row][col][1] = m_data[2*index + 1];
        index++;
      }
    }
    return result;
  }

  /**
   * Returns the raw interleaved copy, with length 2*rows*cols.
   */
  public double[] getComplex() {
    return (double[]) m_data.clone(); // might want to do this per-row
  }
  
  /**
   * Forms (r1+i1 i)(r2+i2 i) in place on this object and leaves x unchanged. On two spectra this
   * gives the transform of their circular convolution.
   */
  public void multiplyComplex(F2D x) throws Exception {
    if(m_rows != x.m_rows || m_cols != x.m_cols) {
      throw new Exception("Sizes not compatible.");
    }
    if(m_realSpace != x.m_realSpace) {
      throw new Exception("Must multiply only realspace by realspace and Fourier space by Fourier space.");
    }
    for(int index = 0; index < 2 * m_rows * m_cols; index += 2) {
      double r1 = m_data[index];
      double i1 = m_data[index + 1];
      double r2 = x.m_data[index];
      double i2 = x.m_data[index+1];
      double r = r1 * r2 - i1 * i2;
      double i = r1 * i2 + i1 * r2;
      m_data[index] = r;
      m_data[index+1] = i;
    }
  }
  
  /**
   * Scales only the real slots of this object and leaves its imaginary parts as they were. Unlike
   * multiplyComplex, it does not check the space flag.
   */
  public void multiplyReal(F2D x) throws Exception {
    if(m_rows != x.m_rows || m_cols != x.m_cols) {
      throw new Exception("Sizes not compatible.");
    }
    for(int index = 0; index < 2 * m_rows * m_cols; index += 2) {
      m_data[index] *=  x.m_data[index];
    }
  }
  
  /**
   * Each side grows to the next power of two, for example 5x8 becomes 8x8.
   */
  public void padToPowerOfTwo() {
    int p2rows = findNextHigherPowerOfTwo(m_rows);
    int p2cols = findNextHigherPowerOfTwo(m_cols);
    if(m_rows == p2rows && m_cols == p2cols) {
      return;
    }
    try {
      padTo(p2rows, p2cols);
    } catch(Exception e) {
      System.err.println(e);
      System.exit(1);
    }
  }

  /**
   * Throws if either side would shrink, and does nothing if the size is unchanged.
   */
  public void padTo(int newRows, int newCols) throws Exception {
    if(newRows < m_rows || newCols < m_cols)  {
      throw new Exception("New image size must be larger than old.");
    }
    if(newRows == m_rows && newCols == m_cols) {
      return;
    }
    if(m_realSpace) {
      padRealTo(newRows, newCols);
    } else {
      padFourierTo(newRows, newCols);
    }
  }
  /**
   * The spectrum is scaled by the integer size ratio, for example 8x4 to 16x8 gives factor 4. This
   * makes the inverse transform, which divides by the new total, keep the original amplitudes.
   * Frequencies are walked as signed indices, and any outside the old range stay zero.
   */
  private final void padFourierTo(int newRows, int newCols) {
    int factor = newRows / m_rows * (newCols / m_cols);
    double [] d = new double[2 * newRows * newCols];
    for(int kj = -newRows/2 + 1; kj <= newRows/2; kj++) {
      int row = kj >= 0 ? kj : newRows + kj;
      if(kj < -m_rows/2 || kj > m_rows/2) {
        for(int col = 0; col < newCols; col++) {
          int index = row * newCols + col;
          d[2*index] = 0;
          d[2*index+1] = 0;
        }
      } else if (kj >= 0) {
        int fromRow = (kj >= 0) ? kj : m_rows + kj; // can kj ever be < 0? I guess not; kj <= m_rows/2
        int cRow = row == 0 ? 0 : newRows - row;
        for(int ki = -newCols/2 + 1; ki <= newCols/2; ki++) {
          int col = ki >= 0 ? ki : newCols + ki;
          if(ki < -m_cols/2 || ki > m_cols/2) {
            int index = row * newCols + col;
            d[2*index] = 0;
            d[2*index+1] = 0;
            index = cRow * newCols + col;
            d[2*index] = 0;
            d[2*index+1] = 0;
          } else if(ki > -m_cols/2) {
            int fromCol = ki >= 0 ? ki : m_cols + ki;
            int fromIndex = fromRow * m_cols + fromCol;
            double r = m_data[2*fromIndex] * factor;
            double i = m_data[2*fromIndex+1] * factor;
            boolean foursies = false;
            // An old Nyquist bin is split between the +N/2 and -N/2 positions of the larger grid,
            // so it is halved. At the corner where both indices are Nyquist, it is shared four
            // ways and quartered.
            if(ki == m_cols / 2 || kj == m_rows / 2) {
              double f;
              if(ki == m_cols / 2 && kj == m_rows / 2) {
                f = 0.25; foursies = true;
              } else {
                f = 0.5;
              }
              r *= f;
              i *= f;
            }
            int index = row * newCols + col;
            d[2*index] = r;
            d[2*index+1] = i;
            int cCol = col == 0 ? 0 : newCols - col;
            index = cRow * newCols + cCol;
            d[2*index] = r;
            d[2*index+1] = -i;
            if(foursies) {
              index = cRow * newCols + col;
              d[2*index] = r;
              d[2*index+1] = i;
              
              index = row * newCols + cCol;
              d[2*index] = r;
              d[2*index+1] = i;
            }
          } else if(ki == -m_cols/2 && kj < m_rows/2) { // multiplied by factor/2 and reverse conjugated
            int qi = -ki; // a bit paranoid, but easier to:
            int qj = -kj; // to reverse conjugate A to a, and:
            int fc  = qi >= 0 ? qi : m_cols + qi; // so that we can use symmetry across midpoint,
            int fr  = qj >= 0 ? qj : m_rows + qj; // and then hurry up and do the factor/2 thing
            int fromIndex = fr * m_cols + fc;
            double r = m_data[2*fromIndex];
            double i = m_data[2*fromIndex+1];
            r *= factor / 2.0;
            i *= factor / 2.0;
            int index = row * newCols + col;
            d[2*index] = r;
            d[2*index+1] = -i;
            int cCol = col == 0 ? 0 : newCols - col;
            index = cRow * newCols + cCol;
            d[2*index] = r;
            d[2*index+1] = i;
          }
        }
      }
    }
    // no normalization required for Fourier transform
    m_data = d;
    m_rows = newRows;
    m_cols = newCols;
  }
  /**
   * Old rows are copied into the top-left corner. Columns to the right and rows below are left as
   * zeros. fromIndex advances only on copied cells.
   */
  private final void padRealTo(int newRows, int newCols) {
    double [] d = new double[2*newRows*newCols];
    int toIndex = 0;
    int fromIndex = 0;
    for(int row = 0; row < newRows; row++) {
      if(row >= m_rows) {
        for(int col = 0; col < newCols; col++) {
          d[2*toIndex + 1] = 0;
          d[2*toIndex] = 0;
          toIndex++;
        }
      } else {
        for(int col = 0; col < newCols; col++) {
          if(col >= m_cols) {
            d[2*toIndex + 1] = 0;
            d[2*toIndex] = 0;
            toIndex++;
          } else {
            d[2*toIndex] = m_data[2*fromIndex];
            d[2*toIndex + 1] = m_data[2*fromIndex+1];
            toIndex++;
            fromIndex++;
          }
        }
      }
    }
    m_data = d;
    m_cols = newCols;
    m_rows = newRows;
  }
  public int getRows() {
    return m_rows;
  }
  public int getCols() {
    return m_cols;
  }
  public int getHeight() {
    return getRows();
  }
  public int getWidth() {
    return getCols();
  }
  /**
   * Returns the smallest power of two that is at least n. For example 5 gives 8, 8 gives 8, and
   * n<=1 gives 1.
   */
  private static final int findNextHigherPowerOfTwo(int n) {
    for(int m = 1;;m <<= 1) {
      if(m >= n) return m;
    }
  }
  // fourier and inverse transform
  // in general rows, cols should be powers of 2
  public static double [] fourier(double [] array, int rows, int cols) {
    // The input is copied with zero imaginary parts, so the caller's array is not changed. The
    // spectrum is returned unscaled.
    double [] data = new double[2 * rows * cols];
    int index = 0;
    for(int row = 0; row < rows; row++) {
      for(int col = 0; col < cols; col++) {
          data[2 * index] = array[index];
          data[2 * index + 1] = 0;
          index++;
        }
      }
    int [] nn= new int[2] ;
    nn[0] = rows;
    nn[1] = cols;
    fourn(data, nn, 2, 1);
    return data;
  }
  
  public static double [] fourierInverse(double [] data, int rows, int cols, boolean inPlace) {
    int [] nn = new int[2] ;
    nn[0] = rows;
    nn[1] = cols;
    double [] dataToUse = null;
    // With inPlace true, the caller's array is overwritten by the transform output.
    if(inPlace) {
      dataToUse = data;
    } else {
      dataToUse = (double[]) data.clone();
    }
    fourn(dataToUse, nn, 2, -1);
    double [] result = new double[rows * cols];
    for(int index = 0; index < rows*cols; index++) {
        // Only real parts are kept, and each is divided by rows*cols to undo the unscaled forward
        // pass.
        result[index] = dataToUse[2*index] / (rows * cols);
    }
    return result;
  }

  public static double [] fourierInverse(double [] data, int rows, int cols) {
    return fourierInverse(data, rows, cols, false);
  }
  
  public static double [] filter(double [] image, int rows, int cols, F2DFilter filt) throws Exception {
    F2D im = new F2D(image, rows, cols, true);
    im.padToPowerOfTwo();
    F2D f = makeCenteredFilter(filt, im.getRows(), im.getCols());
    im.fourier();
    f.fourier();
    im.multiplyComplex(f);
    im.fourier();
    double [] real = im.getReal();
    double [] result = new double[rows * cols];
    // The padded result has row stride im.getCols(). Copying cols values from each of the first
    // rows rows crops it back to the input size.
    for(int row = 0; row < rows; row++) {
      System.arraycopy(real, row * im.getCols(), result, row * cols, cols);
    }
    return result;
  }

  public static double [][] filter(double [][] image, F2DFilter filt) throws Exception {
    // The image must be rectangular: the crop uses the length of image[0] for every row.
    F2D im = new F2D(image);
    im.padToPowerOfTwo();
    F2D f = makeCenteredFilter(filt, im.getRows(), im.getCols());
    im.fourier();
    f.fourier();
    im.multiplyComplex(f);
    im.fourier();
    double [][] real = im.getReal2D();
    for(int row = 0; row < image.length; row++) {
      real[row] = java.util.Arrays.copyOf(real[row], image[0].length);
    }
    return java.util.Arrays.copyOf(real, image.length);
  }
  
  public Object clone() {
    // m_data has length 2*rows*cols, so the constructor takes its clone branch and the copy does
    // not share storage.
    return new F2D(m_data, m_rows, m_cols, m_realSpace);
  }
  
  /**
   * Transforms the interleaved complex array in place along every dimension listed in nn, with the
   * last dimension varying fastest. Indices run from 1, and the accesses subtract 1. The sign of
   * isign sets the sign of the exponent, and the output is never scaled.
   */
  public static void fourn(double data[],int nn[],int ndim,int isign)
  {
    int i1,i2,i3,i2rev,i3rev,ip1,ip2,ip3,ifp1,ifp2;
    int ibit,k1,k2,n,nprev,nrem,ntot;
    double tempi,tempr;
    double theta,wi,wpi,wpr,wr,wtemp;
    
      ntot=1;
      for (int idim=1;idim<=ndim;idim++)
        ntot *= nn[idim-1];
      nprev=1;
      for (int idim=ndim;idim>=1;idim--) {
        n=nn[idim-1];
        // ip1 is the distance in doubles between neighbours along this dimension. ip2 spans one
        // full run of n elements, and ip3 spans the whole array.
        nrem=ntot/(n*nprev);
        ip1=nprev<<1;
        ip2=ip1*n;
        ip3=ip2*nrem;
        // This loop first reorders the elements into bit-reversed order, and the butterfly loop
        // below relies on that order. The counter update assumes n is a power of two.
        i2rev=1;
        for (i2=1;i2<=ip2;i2+=ip1) {
          if (i2 < i2rev) {
            for (i1=i2;i1<=i2+ip1-2;i1+=2) {
              for (i3=i1;i3<=ip3;i3+=ip2) {
                i3rev=i2rev+i3-i2;
                swap(data,i3-1,i3rev-1);
                swap(data,i3,i3rev);
              }
            }
          }
          ibit=ip2 >> 1;
          while (ibit >= ip1 && i2rev > ibit) {
            i2rev -= ibit;
            ibit >>= 1;
          }
          i2rev += ibit;
        }
        ifp1=ip1;
        // Each pass doubles the butterfly span ifp1 until it covers all n elements of the
        // dimension.
        while (ifp1 < ip2) {
          ifp2=ifp1 << 1;
          // wpr is cos(theta)-1 written as -2sin²(theta/2), which loses less precision for small
          // angles.
          theta=isign*6.28318530717959/(ifp2/ip1); // Initialize for the trig. recurrence.
          wtemp=Math.sin(0.5*theta);
          wpr = -2.0*wtemp*wtemp;
          wpi=Math.sin(theta);
          wr=1.0;
          wi=0.0;
          for (i3=1;i3<=ifp1;i3+=ip1) {
            for (i1=i3;i1<=i3+ip1-2;i1+=2) {
              for (i2=i1;i2<=ip3;i2+=ifp2) {
                k1=i2; // Danielson-Lanczos formula
                k2=k1+ifp1;
                tempr=wr*data[k2-1]-wi*data[k2];
                tempi=wr*data[k2]+wi*data[k2-1];
                data[k2-1]=data[k1-1]-tempr;
                data[k2]=data[k1]-tempi;
                data[k1-1] += tempr;
                data[k1] += tempi;
                }
            }
            // This advances w to the next power of the base twiddle factor without calling sin or
            // cos again.
            wtemp=wr; // Trigonometric recurrence.
            wr += wr*wpr-wi*wpi;
            wi += wi*wpr+wtemp*wpi;
          }
          ifp1=ifp2;
        }
        nprev *= n;
      }
  }
  private static final void swap(double [] arry, int i1, int i2) {
    double temp = arry[i1];
    arry[i1] = arry[i2];
    arry[i2] = temp;
  }
  /**
   * Transforms an 8x4 ramp, prints the spectrum, then pads it in Fourier space to 16x8 and prints
   * it again.
   */
  public static void main(String [] args) throws Exception {
    int xsize = 4;
    int ysize = 8;
    double [][] arry = new double[8][4];
    for(int i = 0; i < 8; i++) {
      for(int j = 0; j < 4; j++) {
        arry[i][j] = i - 3 * j;
      }
    }
    F2D f = new F2D(arry);
    f.fourier();
    printMatrix(f.getComplex2D());
    f.padTo(16,8);
    printMatrix(f.getComplex2D());
  }
  
  private static final void printMatrix(double [][] M) {
    printMatrix(M, 1);
  }

  /**
   * The stride by prints every by-th row and column.
   */
  private static final void printMatrix(double [][] M, int by) {
    int rows = M.length;
    int cols = M[0].length;
    for(int row = 0; row < rows; row+=by) {
      for(int col = 0; col < cols; col+=by) {
        System.out.print(toFloat(M[row][col]) + " ");
      }
      System.out.println();
    }
    System.out.println();
  }

  private static final void printMatrix(double [][][] M) {
    printMatrix(M, 1);
  }

  private static final void printMatrix(double [][][] M, int by) {
    int rows = M.length;
    int cols = M[0].length;
    for(int row = 0; row < rows; row+=by) {
      for(int col = 0; col < cols; col+=by) {
        System.out.print("(" + toFloat(M[row][col][0]) + "," + toFloat(M[row][col][1]) + ") ");
      }
      System.out.println();
    }
    System.out.println();
  }

  /**
   * Converting to float shortens the printed digits.
   */
  private static final float toFloat(double x) {
    return (float) x;
  }
	/**
	 * An array of length rows*cols is read as real values with zero imaginary parts. Any other
	 * length is copied as already interleaved. For 2x3, a length of 6 is read as real values and a
	 * length of 12 as interleaved pairs.
	 */
	public F2D(double[] data, int rows, int cols, boolean realSpace) {
		m_rows = rows;
		m_cols = cols;
		m_realSpace = realSpace;
		if(data.length == m_rows * m_cols) {
	      m_data = new double[2 * m_rows * m_cols];
	      for(int index = 0; index < m_rows * m_cols; index++) {
	        m_data[2*index] = data[index];
	        m_data[2*index+1] = 0;
	      }
		} else {
			m_data = (double[]) data.clone();
		}
	}

  /**
   * The column count comes from the first row only.
   */
  public F2D(double[][] array) {
    m_rows = array.length;
    m_cols = array[0].length;
    m_realSpace = true;
    m_data = new double[2 * m_rows * m_cols];
    int index = 0;
    for(int row = 0; row < m_rows; row++) {
      for(int col = 0; col < m_cols; col++) {
        m_data[2 * index] = array[row][col];
        m_data[2 * index + 1] = 0;
        index++;
      }
    }
  }

}
