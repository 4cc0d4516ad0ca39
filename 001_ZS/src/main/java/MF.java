/*
 * Builds 400 points on a patch of the unit sphere and writes them to orig.out. For each point it
 * finds its three nearest neighbours and solves for weights that sum to one. These weights, with
 * -1 on the diagonal, fill one row of a square matrix Q. It then takes the SVD of Q and writes two
 * rows of the transposed V to new.out as 2-D coordinates for the same points.
 */
import VisualNumerics.math.DoubleMatrix;
import VisualNumerics.math.DoubleSVD;
import VisualNumerics.math.MathException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class MF {
    public static void main(String[] args) throws MathException{
	// create some test data on the surface of a globe
	int ns = 20;
	int nt = 20;
	int ndata = ns*nt;
	double[][] data = new double[ndata][3];
	Random r = new Random();

	int n = 0;
	// theta runs from pi/4 and phi from -pi/4; for i=0, j=0 this gives the point (0.5, -0.5,
	// 0.707).
	for(int i=0;i<ns;i++){
	    double a = i/((double) ns);
	    double theta=Math.PI/2 * (1+a-0.5); 
	    double z = a;
	    for(int j=0;j<nt;j++){
		double b = j/((double) nt);
		double angle=3/2.0 * Math.PI * (b - 0.5);
		double phi = Math.PI/2 * (b - 0.5);
		data[n][0] = Math.cos(phi)*Math.sin(theta);
		data[n][1] = Math.sin(phi)*Math.sin(theta);
		data[n][2] = Math.cos(theta);
		n++;
	    }
	}
	writeData(data,"orig.out");
	
	double[][] Q = new double[ndata][ndata];
	int nn = 3;
	
	System.out.println("Generating Q");
	for(int i=0;i<ndata;i++){
	    if(i%50==0) System.out.println(i);
	    // find the neighbors of this point
	    int[] neighbors = findNeighbors(data,i,nn);
	    double w[] = getW(data,i,neighbors);
	    for(int j=0;j<nn;j++){
		Q[i][neighbors[j]] = w[j];
	    }
	    // With -1 on the diagonal, row i of Q times the data gives the weighted neighbour sum
	    // minus point i itself.
	    Q[i][i] = -1;
	}

	for(int i=0;i<ndata;i++){
	    System.out.println(Q[50][i]);
	}
	System.out.println("SVD");
	DoubleSVD svd = new DoubleSVD(Q);
	double[] S = svd.S();
	// Prints the last ten singular values, starting from the final entry.
	for(n=0;n<10;n++){
	    System.out.println(S[S.length-n-1]);
	}
	double[][] V = DoubleMatrix.transpose(svd.V());
	double[][] newData = new double[ndata][2];
	for(int i=0;i<ndata;i++){
	    // Uses rows ndata-3 and ndata-2 of the transposed V, that is, columns of V, as the new
	    // coordinates.
	    newData[i][0]=V[ndata-3][i];
	    newData[i][1]=V[ndata-2][i];
	}

	writeData(newData,"new.out");
    }

    public static void writeData(double[][] data,String filename){
	writeData(data,data.length,filename);
    }
    /**
     * Writes the first n rows, one per line, with values separated by spaces. Any IOException ends
     * the program.
     */
    public static void writeData(double[][] data,int n,String filename){
	try {
	    PrintWriter pw = new PrintWriter(new FileOutputStream(filename));
	    for(int i=0;i<n;i++){
		for(int j=0;j<data[i].length;j++){
		    pw.print(data[i][j]+" ");
		}
		pw.println();
	    }
	    pw.close();
	} catch(IOException e){
	    e.printStackTrace();
	    System.exit(1);
	}
    
    }
    /**
     * Returns w = C^-1 (v + lambda), with lambda chosen so that the weights sum to 1.
     */
    public static double[] getW(double[][] data,int index,int[] neighbors)
      throws MathException {
	int nn = neighbors.length;
	
	// C_ij = y_i . y_j (Gram matrix of the neighbors)
	double[][] C = new double[nn][nn];
	for(int i=0;i<nn;i++){
	    for(int j=0;j<=i;j++){
		double d = dot(data[neighbors[i]], data[neighbors[j]]);
		C[i][j] = C[j][i] = d;
	    }
	}

	// v_i = y_0 . y_i
	double[] v = new double[nn];
	for(int i=0;i<nn;i++){
	    v[i] = dot(data[index],data[neighbors[i]]);
	}

	double[][] D1 = null;
	try {
	    D1 = DoubleMatrix.inverse(C);
	} catch(MathException e){
	    for(int i=0;i<nn;i++){
		for(int j=0;j<data[neighbors[i]].length;j++){
		    System.out.print(data[neighbors[i]][j]+" ");
		}
		System.out.println();
	    }
	    throw e;
	}

	double alpha = 0;
	double beta = 0;
	
	for(int i=0;i<nn;i++){
	    for(int j=0;j<nn;j++){
		alpha -= D1[i][j] * v[j];
		beta += D1[i][j];
	    }
	}
	// alpha is now 1 - sum(C^-1 v), and beta is the sum of all entries of C^-1.
	alpha+=1;
	double lambda = alpha/beta;
	double[] w = new double[nn];
	for(int i=0;i<nn;i++){
	    for(int j=0;j<nn;j++){
		w[i] += D1[i][j] * (v[j] + lambda);
	    }
	}
	return w;
    }
    public static double dot(double[] x,double[] y){
	double sum = 0;
	for(int i=0;i<x.length;i++){
	    sum += x[i]*y[i];
	}
	return sum;
    }
    /**
     * Sorts all other points by Euclidean distance and returns the indices of the n closest. n
     * must not exceed data.length-1.
     */
    public static int[] findNeighbors(double[][] data,int index,int n){
	ArrayList al = new ArrayList();
	double[] datum = data[index];
	for(int i=0;i<data.length;i++){
	    if(i==index) continue;
	    DD dd = new DD(i,dist(data[i],datum));
	    al.add(dd);
	}
	Collections.sort(al);
	int[] result = new int[n];
	for(int i=0;i<n;i++){
	    DD r = (DD) al.get(i);
	    result[i] = r.index;
	}
	return result;
    }
    public static double dist(double[] x, double[] y){
	double result = 0;
	for(int i=0;i<x.length;i++){
	    result += (x[i]-y[i])*(x[i]-y[i]);
	}
	return Math.sqrt(result);
    }
}
