/*
 * Supplies the 2D Poisson operator for a multigrid solver on a unit square whose spacing comes
 * from the grid size. relax performs one in-place sweep of the five-point stencil, so cells
 * updated earlier in the sweep feed later ones, and returns the largest change. residual evaluates
 * F minus the same stencil. Both clamp neighbour indices at the border, so an edge cell reuses
 * itself for the missing neighbour. main runs the operator over an image through
 * DenseUtil.relaxPic.
 */
package ZS.Grid;

import GR.grfArrUtil;

//an example relaxation operator for the Poisson equation (the 2D Laplacian)
public class PoissonOp implements LinearMultiGrid.foperator
{
  final int verbose;
  public float relax(float[][] D, float[][] U, float[][] F, float nullvalue)
  {
    //again being lazy, just assume that x 0->1 and y 0->1
    //we would need to figure out a real jacobian/levi-civita if it is more general
    //in such a case we would at each node compute the surrounding node spacings
    //get the y and x resolutions from U
    int yres = U.length, xres = U[0].length;
    if (D != null)
      grfArrUtil.assertCongruent(U, D);
    if (F != null)
      grfArrUtil.assertCongruent(U, F);
    // For a 64 by 64 grid h2 is 1/4096, so h2o4 scales the source term by 1/16384 in each update.
    float h2 /*delta squared*/ = 1.0f/xres * (1.0f/yres);
    float h2o4 /*delta squared over 4*/ = h2/4.0f;
    float maxchange = 0.0f;
    for(int iy = 0; iy < yres; iy++)
    {
      int iyp = iy - 1; if (iyp < 0) iyp = 0;
      int iyn = iy + 1; if (iyn >= yres) iyn = yres - 1;
      for(int ix = 0; ix < xres; ix++)
      {
	int ixp = ix - 1; if (ixp < 0) ixp = 0;
	int ixn = ix + 1; if (ixn >= xres) ixn = xres - 1;
	// With D given, cells holding data are copied from D and never counted in maxchange, while
	// null cells are relaxed using D for any neighbour that has data.
	if (D != null)
	{
	  if (D[iy][ix] == nullvalue)
	  {
	    float ut = U[iyp][ix]; if (D[iyp][ix] != nullvalue) ut = D[iyp][ix];
	    float ub = U[iyn][ix]; if (D[iyn][ix] != nullvalue) ub = D[iyn][ix];
	    float ul = U[iy][ixp]; if (D[iy][ixp] != nullvalue) ul = D[iy][ixp];
	    float ur = U[iy][ixn]; if (D[iy][ixn] != nullvalue) ur = D[iy][ixn];
	    float u0 = U[iy][ix];
	    float surroundo4 /*surround over four*/ = 0.25f * (ut + ub + ur + ul);
	    float f = (F==null)?0.0f:F[iy][ix];
	    // Solving (sum of neighbours - 4u)/h2 = f for u gives the neighbour average minus h2/4
	    // times f; with F null this is plain averaging.
	    float unew = (surroundo4 - h2o4*f);
	    U[iy][ix] = unew;
	    float change = (unew - u0);
	    if (change < 0.0f) change = -change;
	    if (change > maxchange) maxchange = change;
	  }
	  else
	  {
	    U[iy][ix] = D[iy][ix];
	  }
	}
	else
	{
	  float ut = U[iyp][ix];
	  float ub = U[iyn][ix];
	  float ul = U[iy][ixp];
	  float ur = U[iy][ixn];
	  float u0 = U[iy][ix];
	  float surroundo4 /*surround over four*/ = 0.25f * (ut + ub + ur + ul);
	  float f = (F==null)?0.0f:F[iy][ix];
	  float unew = (surroundo4 - h2o4*f);
	  U[iy][ix] = unew;
	  float change = (unew - u0);
	  if (change < 0.0f) change = -change;
	  if (change > maxchange) maxchange = change;
	}
      }
    }
    // Largest absolute update in this sweep; 0 when every cell is data or none moved.
    return maxchange;
  }

  // compute residual F - Lu
  public void residual(float[][] U, float[][] F, float[][] R)
  {
    int yres = U.length, xres = U[0].length;
    grfArrUtil.assertCongruent(U, R);
    if (F != null)
      grfArrUtil.assertCongruent(U, F);
    // 1/h2 with h2 = 1/(xres*yres), matching the spacing relax uses, so R is zero where relax
    // would leave a cell unchanged.
    float ooh2 /*one over delta squared*/ = xres*yres;
    for(int iy = 0; iy < yres; iy++)
    {
      int iyp = iy - 1; if (iyp < 0) iyp = 0;
      int iyn = iy + 1; if (iyn >= yres) iyn = yres - 1;
      for(int ix = 0; ix < xres; ix++)
      {
	int ixp = ix - 1; if (ixp < 0) ixp = 0;
	int ixn = ix + 1; if (ixn >= xres) ixn = xres - 1;
	float ut = U[iyp][ix];
	float ub = U[iyn][ix];
	float ul = U[iy][ixp];
	float ur = U[iy][ixn];
	float u0 = U[iy][ix];
	float surround = (ut + ub + ul + ur);
	float f = 0.0f;
	if (F != null)
	  f = F[iy][ix];
	R[iy][ix] = (f - ooh2 * (surround - 4.0f * u0));
      }
    }
  }

  private static final void prresidual(int r, int c, float [][] image, float[][] source, float h2i)
  {
    float resi = 0.0f;
    if (source != null)
    {
      resi = (-h2i * ( (image[r + 1][c]) + (image[r - 1][c])
					       + (image[r][c + 1]) + (image[r][c - 1])
					       -4*(image[r][c])
					       + (source[r][c])));
      System.out.println("resid " + r + "/" + c + " "+(-h2i)+"* ("+image[r + 1][c]+" " + image[r - 1][c]+" "
			 + image[r][c + 1]+" " + image[r][c - 1]+" "
			 + "-4*" + image[r][c]
			 + " + src:" + source[r][c] +") --> "+resi);
    }
    else
    {
      resi = (-h2i * ( (image[r + 1][c]) + (image[r - 1][c])
				  + (image[r][c + 1]) + (image[r][c - 1])
				  -4*(image[r][c])
				  ));
      System.out.println("resid " + r + "/" + c + " "+(-h2i)+"* ("+image[r + 1][c]+" " + image[r - 1][c]+" "
			 + image[r][c + 1]+" " + image[r][c - 1]+" "
			 + "-4*" + image[r][c]
			 + " + src:" +") --> "+resi);
    }
  }

  public static void main(String[] cmdline)
  {
    try
    {
      gnu.Args args = new gnu.Args(cmdline);
      // Three required positional arguments: input image path, output image path and iteration
      // count; any failure prints the exception and exits with status 1.
      args.parse("+:str:inpic.pnm:+:str:outpic.pnm:+:int:iterations:");
      String inpath = args.getRequiredString(0);
      String outpath = args.getRequiredString(1);
      int niter = args.getRequiredInteger(2);
      LinearMultiGrid.foperator pop = new PoissonOp();
      DenseUtil.relaxPic(inpath, outpath, pop, niter);
    }
    catch(Exception x)
    {
      x.printStackTrace();
      System.out.println(x);
      System.exit(1);
    }
  }

  public PoissonOp()
  {
    verbose = 0;
  }
}
