/*
 * Fills the masked cells of a 2D grid by solving the discrete Laplace equation, so each filled
 * value is the average of its four neighbours. exec reads image, mask and the unknown count _nmax
 * from the SpotFill base. It builds a dense system in which each unknown's row has -4 on the
 * diagonal and 1 for each unknown neighbour, while known neighbour values move to the right-hand
 * side. The system is solved and the solved values are copied over the masked cells.
 */
package ZS.Grid;

import Jama.Matrix;

import VisualNumerics.math.DoubleMatrix;

import ZS.matrix;

public class LaplaceFill extends SpotFill
{
    /** 
     * <p>This method solves the Laplace equation for:</p>
     *     $$(\\nabla^2f)(i,j)=0$$
     * <p>at the masked points.</p>
     * @return data 2d array with the masked points filled in, or null if no data is set
     */
    public double[][] exec()
    {
        if (image==null || mask==null || _nmax==0) {
	    System.err.println("No data error:");
	    if (image==null) System.err.println("image not set");
	    if (mask==null) System.err.println("mask not set");
	    if (_nmax==0) System.err.println("mask not computed");
            return null;
        }

	int nx=mask[0].length;
	int ny=mask.length;

        double[][] C = new double[_nmax][_nmax];
        double[] g = new double[_nmax];

        for(int i=0; i<ny; i++) {
	    for(int j=0; j<nx; j++) {
		// mask holds each unknown cell's index into the system, or a negative value for a known
		// cell; every unknown reads all four neighbours, so none may lie on the outer border.
		int k = mask[i][j];
		if(k<0) {
		    continue;
		}
		// Example: one unknown whose known neighbours are 1, 2, 3 and 4 gives -4x = -10, so x=2.5,
		// their mean.
		C[k][k] = -4.0;
		if(mask[i+1][j]>=0) 
		    C[k][mask[i+1][j]] = 1.0;
		else {
		    g[k] -= image[i+1][j];
		}
		if(mask[i-1][j]>=0)
		    C[k][mask[i-1][j]] = 1.0;
		else {
		    g[k] -= image[i-1][j];
		}
		if(mask[i][j+1]>=0)
		    C[k][mask[i][j+1]] = 1.0;
		else {
		    g[k] -= image[i][j+1];
		}
		if(mask[i][j-1]>=0)
		    C[k][mask[i][j-1]] = 1.0;
		else {
		    g[k] -= image[i][j-1];
		}
	    }
	}
	
	// Solve the laplace equation
	long t0=System.currentTimeMillis();
	Matrix m_=null;
	try{
	    double[] m = DoubleMatrix.solve(C,g);
	    try{
		matrix.printFull("LaplaceFill m",m,"_tmp_laplace_m.dat");
	    }catch(Exception ex){
		System.err.println(ex);
	    }
	    // Wraps the solution as an _nmax-by-1 column, so row k holds the value of unknown k.
	    m_ = new Matrix(m,_nmax);
	}catch(Exception ex){
	    System.err.println(ex);
	}
	long t1=System.currentTimeMillis();
	
        double out[][] = new double[ny][nx];
        
        for(int i=0;i<ny;i++) {
	    for(int j=0;j<nx;j++) {
		try{
		    // Cells marked -1 keep their input value; the rest take their solved value.
		    if(mask[i][j]==-1) out[i][j]=image[i][j];
		    else out[i][j] = m_.get(mask[i][j], 0);
		}catch(ArrayIndexOutOfBoundsException e){
		    System.out.println(e.toString());
		    System.out.println(""+m_.getRowDimension()+" "
				       +m_.getColumnDimension()+" "+nx+" "+ny+" "+i+" "+j+" "+mask[i][j]);
		    System.exit(-1);
		}
	    }
	}
	
	return out;
    }
    
     public LaplaceFill()
     {
         super();
     }

    public LaplaceFill(double[][] image, int[][] mask)
    {
        super(image, mask);
    }

}
