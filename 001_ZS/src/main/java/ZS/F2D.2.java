package ZS;

/**
 * A 2D FFT class for 2D filtering etc. The data is kept either in real
 * space or in Fourier space; each call to fourier() switches between them.
 */
public class F2D implements Cloneable {
   private int m_rows, m_cols;
   private double m_data[];
   private boolean m_realSpace;

/**
 * Creates a Fourier space filter for multiplying by a real-space
 * entity. Is re-centered around 0,0.
 * @param width transform width (i.e. number of columns)
 * @param height transform height (i.e. number of rows)
 */
public static F2D makeCenteredFilter(F2DFilter filter, int height, int width) {
   double data[] = new double[2*height*width];
   int idx = 0;
   for (int row = 0; row < height; row++) {
      int trow = (row > height/2 ? row - height : row);
      for (int col = 0; col < width; col++) {
         int tcol = (col > width/2 ? col - width : col);
         data[idx++] = filter.getValue(tcol,trow);
         data[idx++] = 0;
      }
   }
   return new F2D(data, height, width, true);
} //makeCenteredFilter()

public boolean isRealSpace() {return m_realSpace;}

public void fourier() {
   int nn[] = new int[2]; nn[0]=m_rows; nn[1]=m_cols;
   if (!m_realSpace) {
      fourn(m_data, nn, 2, -1);
      long sz = m_rows*m_cols;
      for (long k=0; k<2*sz; k++) m_data[(int)k] /= sz;
   }
   else fourn(m_data, nn, 2, 1);
   m_realSpace = !m_realSpace;
} //fourier()

public double[] getReal() {
   double re[] = new double[m_rows*m_cols];
   for (int k=0; k<re.length; k++) re[k] = m_data[2*k];
   return re;
} //getReal()

public double[][] getReal2D() {
   double re[][] = new double[m_rows][];
   int idx = 0;
   for (int row=0; row<m_rows; row++) {
      re[row] = new double[m_cols];
      for (int col=0; col<m_cols; col++)
         re[row][col] = m_data[2*idx++];
   }
   return re;
} //getReal2D()

public double[][][] getComplex2D() {
   double re[][][] = new double[m_rows][m_cols][2];
   int idx = 0;
   for (int row=0; row<m_rows; row++)
      for (int col=0; col<m_cols; col++) {
         re[row][col][0] = m_data[2*idx];
         re[row][col][1] = m_data[2*idx+1];
         idx++;
      }
   return re;
} //getComplex2D()

public double[] getComplex() {return (double[]) m_data.clone();}

public void multiplyComplex(F2D t2) throws Exception {
   if (m_rows!=t2.m_rows || m_cols!=t2.m_cols)
      throw new Exception("Sizes not compatible.");
   if (m_realSpace != t2.m_realSpace)
      throw new Exception("Must multiply only realspace by realspace "+
                          "and Fourier space by Fourier space.");
   for (int k=0; k<2*m_rows*m_cols; k+=2) {
      double p1 = m_data[k];
      double q1 = m_data[k+1];
      double p2 = t2.m_data[k];
      double q2 = t2.m_data[k+1];
      double prod_re = p1*p2-q1*q2;
      double prod_im = p1*q2+q1*p2;
      m_data[k] = prod_re;
      m_data[k+1] = prod_im;
   }
} //multiplyComplex()

public void multiplyReal(F2D t2) throws Exception {
   if (m_rows!=t2.m_rows || m_cols!=t2.m_cols)
      throw new Exception("Sizes not compatible.");
   for (int k=0; k<2*m_rows*m_cols; k+=2)
      m_data[k] *= t2.m_data[k];
} //multiplyReal()

public void padToPowerOfTwo() {
   int r2 = findNextHigherPowerOfTwo(m_rows);
   int c2 = findNextHigherPowerOfTwo(m_cols);
   if (m_rows == r2 && m_cols == c2) return;
   try {padTo(r2, c2);} catch (Exception e) {
      System.err.println(e); System.exit(1);
   }
} //padToPowerOfTwo()

public void padTo(int rows, int cols) throws Exception {
   if (rows < m_rows || cols < m_cols)
      throw new Exception("New image size must be larger than old.");
   if (rows == m_rows && cols == m_cols) return;
   if (m_realSpace) padRealTo(rows, cols);
   else padFourierTo(rows, cols);
} //padTo()

private void padFourierTo(int newRows, int newCols) {
   int multiplier = (newRows/m_rows)*(newCols/m_cols);
   double padData[] = new double[2*newRows*newCols];

   //center pixel at (0,0)
   //positive frequencies:    0<=row<=(rows/2-1), 0<=col<=(cols/2-1)
   //negative frequencies:    (rows/2+1)<=row<=(rows-1)  & same for cols
   //                         conjugates of positive frequencies.

   for (int lin_col=-(newRows/2-1) ; lin_col<=(newRows/2) ; lin_col++) {
      int rowa = (lin_col>=0 ? lin_col : newRows+lin_col);

      //zero out all new rows
      if (lin_col<-m_rows/2 || lin_col>m_rows/2) {
         for (int x=0; x<newCols; x++) {
            int a = rowa*newCols+x;
            padData[2*a] = 0; padData[2*a+1] = 0;
         }
      }
      else if (lin_col>=0) {
         int rowb = (lin_col>=0 ? lin_col : m_rows+lin_col);
         int rowd = (rowa==0 ? 0 : newRows-rowa);

         //zero out all new columns
         for (int lin_row=-(newCols/2-1) ; lin_row<=(newCols/2) ; lin_row++) {
            int cola = (lin_row>=0 ? lin_row : newCols+lin_row);
            if (lin_row<-m_cols/2 || lin_row>m_cols/2) {
               int a = rowa*newCols + cola;
               padData[2*a] = 0; padData[2*a+1] = 0;
               int b = rowd*newCols + cola;
               padData[2*b] = 0; padData[2*b+1] = 0;
               continue;
            }

            //copy each unconjugated element
            if (lin_row>-m_cols/2) {
               int colb = (lin_row>=0 ? lin_row : m_cols+lin_row);
               int oldIdx = rowb*m_cols + colb;
               double re = m_data[2*oldIdx]*multiplier;
               double im = m_data[2*oldIdx+1]*multiplier;
               boolean selfConj = false;

               //Nyquist components are split between both sides of the padded array
               if (lin_row==m_cols/2 || lin_col==m_rows/2) {
                  double scale;
                  if (lin_row==lin_col) {scale = 0.25; selfConj = true;}
                  else scale = 0.5;
                  re *= scale;
                  im *= scale;
               }

               int idx = rowa*newCols + cola;
               padData[2*idx] = re;
               padData[2*idx+1] = im;

               int cold = (cola==0 ? 0 : newCols-cola);
               idx = rowd*newCols + cold;
               padData[2*idx] = re;     //complex conjugates
               padData[2*idx+1] = -im;

               if (selfConj) {
                  idx = rowd*newCols + cola;
                  padData[2*idx] = re;
                  padData[2*idx+1] = im;
                  idx = rowa*newCols + cold;
                  padData[2*idx] = re;
                  padData[2*idx+1] = im;
               }
            } //lin_row in bounds
            else if (lin_row==-m_cols/2 && lin_col==m_rows/2-1) {
               //take the mirrored element, halved and conjugated
               int srcCol = -lin_row;
               int srcRow = -lin_col;
               int colb = (srcCol>=0 ? srcCol : m_cols+srcCol);
               int oldIdx = (srcRow>=0 ? srcRow : m_rows+srcRow)*m_cols + colb;
               double re = m_data[2*oldIdx];
               double im = m_data[2*oldIdx+1];
               double hre = re*(multiplier/2.0);
               double him = im*(multiplier/2.0);
               int idx = rowa*newCols + cola;
               padData[2*idx] = hre;
               padData[2*idx+1] = -him;
               idx = rowd*newCols + (cola==0 ? 0 : newCols-cola);
               padData[2*idx] = hre;
               padData[2*idx+1] = him;
            }
         } //for (int lin_row...
      } //m_rows in bounds
   } //for (int lin_col...
   m_data = padData; //keep old fourier coeffs
   m_rows = newRows;
   m_cols = newCols;
} //padFourierTo()

private void padRealTo(int newRows, int newCols) {
   double padData[] = new double[2*newRows*newCols];
   int newIdx=0, oldIdx=0;
   for (int rowb=0; rowb<newRows; rowb++) {
      if (rowb>=m_rows) {
         for (int colb=0; colb<newCols; colb++) {
            padData[2*newIdx+1] = padData[2*newIdx] = 0;
            newIdx++;
         }
      }
      else {
         for (int colb=0; colb<newCols; colb++) {
            if (colb>=m_cols) {
               padData[2*newIdx+1] = padData[2*newIdx] = 0;
               newIdx++;
            }
            else {
               padData[2*newIdx] = m_data[2*oldIdx];
               padData[2*newIdx+1] = m_data[2*oldIdx+1];
               newIdx++; oldIdx++;
            }
         }
      }
   } //for (int rowb...
   m_data = padData; //keep old real values
   m_cols = newCols;
   m_rows = newRows;
} //padRealTo()

public int getRows() {return m_rows;}
public int getCols() {return m_cols;}
public int getHeight() {return getRows();}
public int getWidth() {return getCols();}

private static int findNextHigherPowerOfTwo(int per) {
   int p;
   for (p=1; p<per; p <<= 1);
   return p;
} //findNextHigherPowerOfTwo()

public static double[] fourier(double data[],
                               int rows, int cols) {
   double id[] = new double[2*rows*cols];
   int i=0;
   for (int r=0; r<rows; r++)
      for (int j=0; j<cols; j++) {
         id[2*i] = data[i];
         id[2*i+1] = 0;
         i++;
      }
   int nn[] = new int[2]; nn[0]=rows; nn[1]=cols;
   fourn(id, nn, 2, 1);
   return id;
} //fourier()

public static double[] fourierInverse(double data[],
                                      int rows, int cols,
                                      boolean overwriteInput) {
   int nn[] = new int[2]; nn[0]=rows; nn[1]=cols;
   double tf[];
   if (overwriteInput) tf = data;
   else tf = (double [])data.clone();
   fourn(tf, nn, 2, -1);
   double id[] = new double[rows*cols];
   for (int k=0; k<rows*cols; k++) {
      int j=2*k;
      id[k] = tf[j];
   }
   return id;
} //fourierInverse()

public static double[] fourierInverse(double data[],
                                      int rows, int cols) {
   return fourierInverse(data, rows, cols, false);
} //fourierInverse()

/**
 * Filters one image according to filter in frequency space.
 * @param data the input data
 * @param height image dimensions in pixels
 * @param width image dimensions in pixels
 * @param filter filter to be applied, centered at frequency 0,0
 */
public static double[] filter(double[] data, int height,
                 int width, F2DFilter filter) throws Exception {
   F2D d = new F2D(data, height, width, true);
   F2D f = makeCenteredFilter(filter, height, width);
   d.fourier();
   f.fourier();
   d.multiplyComplex(f);
   d.fourier();
   return d.getReal();
} //filter()

public static double[][] filter(double[][] data, F2DFilter filter)
   throws Exception {
   F2D d = new F2D(data);
   F2D f = makeCenteredFilter(filter, d.getRows(), d.getCols());
   d.fourier();
   f.fourier();
   d.multiplyComplex(f);
   d.fourier();
   return d.getReal2D();
} //filter()

public Object clone() {
   return new F2D(m_data, m_rows, m_cols, m_realSpace);
}

/**
 * Replaces data by its ndim-dimensional discrete Fourier transform, if isign
 * is input as 1; or replaces data by its inverse discrete Fourier transform
 * times the product of the dimension lengths, if isign is input as -1.
 * data is a complex array of length
 * nn<sub>1</sub>nn<sub>2</sub>...nn<sub>ndim</sub> stored in a real array of
 * length 2*nn<sub>1</sub>nn<sub>2</sub>...nn<sub>ndim</sub> with each
 * complex element stored as two consecutive real numbers. nn is a one-
 * dimensional array consisting of the ndim integers giving each
 * dimension's length. All lengths must be powers of two.
 *
 * Results are unscaled, i.e. differences from theoretical results must
 * be divided by nn1*nn2...
 */
public static void fourn(double data[], int nn[], int ndim, int isign) {
   int i1, i2, i3, i2rev, i3rev,
   ip1, ip2, ip3, ibit,
   k1, k2, n, ntot, nprev, nrem,
   ifp1, ifp2;
   double theta, wr, wi, wpr, wpi,
          wtemp, tempr, tempi;

    ntot=1;
    for (int idim=1 ; idim <= ndim ; ++idim) {
       ntot *= nn[idim-1];
    }

    nprev=1;
    for (int idim=ndim; idim>=1; --idim) {
       n=nn[idim-1];
       nrem=ntot/(n*nprev);
       ip1=nprev<<1;
       ip2=ip1*n;
       ip3=ip2*nrem;
       i2rev=1;
       i2=1;
       //bit-reversal reordering
       while (i2<=ip2) {
          if (i2<i2rev) {
             for (i1=i2; i1<=(i2+ip1-2); i1+=2) {
                for (i3=i1; i3<=ip3; i3+=ip2) {
                   i3rev=i2rev+i3-i2;
                   swap(data, i3-1, i3rev-1);
                   swap(data, i3, i3rev);
                }
             }
          }
          ibit=(ip2 >> 1);
          while (ibit>=ip1 && i2rev>ibit) {
             i2rev -= ibit; ibit >>= 1;
          }
          i2rev += ibit;
          i2 += ip1;
       }

       //Danielson-Lanczos butterflies
       ifp1=ip1;
       while (ifp1 < ip2) {
          ifp2=ifp1<<1;
          theta=isign*6.28318530717959/(ifp2/ip1);
          wtemp=Math.sin(0.5*theta);
          wpr = -2.0*wtemp*wtemp;
          wpi=Math.sin(theta);
          wr=1.0;
          wi=0.0;
          for (i3=1; i3<=ifp1; i3+=ip1) {
             for (i1=i3; i1<=i3+ip1-2; i1+=2) {
                for (i2=i1; i2<=ip3; i2+=ifp2) {
                   k1=i2;
                   k2=k1+ifp1;
                   tempr=wr*data[k2-1] - wi*data[k2];
                   tempi=wr*data[k2] + wi*data[k2-1];
                   data[k2-1] = data[k1-1] - tempr;
                   data[k2] = data[k1] - tempi;
                   data[k1-1] += tempr;
                   data[k1] += tempi;
                }
             }
             wtemp=wr;
             wr += wr*wpr-wi*wpi;
             wi += wi*wpr+wtemp*wpi;
          }
          ifp1=ifp2;
       }
       nprev *= n;
    }
 }

 private static void swap(double[] data, int i, int j) {
    double t=data[i]; data[i]=data[j]; data[j]=t;
 }

 public static void main(String[] args) throws Exception {
    int Ncol = 4;
    int Nrow = 8;
    double a[][] = new double[Nrow][Ncol];
    for (int row=0; row<Nrow; row++)
       for (int col=0; col<Ncol; col++)
          a[row][col] = row-3*col;
    F2D d = new F2D(a);
    d.fourier();
    printMatrix(d.getComplex2D());
    d.padTo(2*Nrow, 2*Ncol);
    printMatrix(d.getComplex2D());
 }

 private static void printMatrix(double a[][]) {
    printMatrix(a, 1);
 }

 private static void printMatrix(double a[][], int skip) {
    int Nrows = a.length;
    int Ncols = a[0].length;
    for (int r=0; r<Nrows; r+=skip) {
       for (int c=0; c<Ncols; c+=skip)
          System.out.print(toFloat(a[r][c])+" ");
       System.out.println("");
    }
    System.out.println("");
 }

 private static void printMatrix(double a[][][]) {
    printMatrix(a, 1);
 }

 private static void printMatrix(double a[][][], int skip) {
    int Nrows = a.length;
    int Ncols = a[0].length;
    for (int r=0; r<Nrows; r+=skip) {
       for (int c=0; c<Ncols; c+=skip)
          System.out.print("("+toFloat(a[r][c][0])+","+
                           toFloat(a[r][c][1])+") ");
       System.out.println("");
    }
    System.out.println("");
 }

 private static float toFloat(double a) {return (float) a;}

   /**
    * Constructs.
    * @param data the actual data
    * @param realSpace is the data in real space (false if Fourier space)
    */
   public F2D(double data[], int rows, int cols, boolean realSpace) {
      m_rows = rows;
      m_cols = cols;
      m_realSpace = realSpace;
      if (data.length == m_rows*m_cols) {
         m_data = new double[2*m_rows*m_cols];
         for (int i=0; i<m_rows*m_cols; i++) {
            m_data[2*i] = data[i];
            m_data[2*i+1] = 0;
         }
      }
      else {
         m_data = (double[]) data.clone();
      }
   } //F2D()

   public F2D(double data[][]) {
      m_rows = data.length;
      m_cols = data[0].length;
      m_realSpace = true;
      m_data = new double[2*m_rows*m_cols];
      int i=0;
      for (int row=0; row<m_rows; row++)
         for (int col=0; col<m_cols; col++) {
            m_data[2*i] = data[row][col];
            m_data[2*i+1] = 0;
            i++;
         }
   } //F2D()

} //class F2D
