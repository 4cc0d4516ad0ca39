package ZS.Grid;

import GR.grfArrUtil;

import gnu.Args;

/****************************************************************************************
 *
 * Solve Thin-Plate Pde
 *
 ****************************************************************************************/
public final class ThinPlateOp implements LinearMultiGrid.foperator
{
  /**
   * One Gauss-Seidel sweep of the 13-point thin-plate stencil: center 20, side neighbors -8,
   * diagonals 2, two-away cells 1. Cells where known differs from nullvalue are pinned to that
   * value. The return is the largest absolute change among the other cells.
   */
  public final float relax(float[][] known, float[][] grid, float[][] rhs, float nullvalue)
  {
    int yres = grid.length;
    int xres = grid[0].length;
    int xresm1 = xres-1, yresm1 = yres-1;  // convenience constants
  int xresm2 = xres-2, yresm2 = yres-2;

    if (known != null) {
      grfArrUtil.assertCongruent(grid, known);
    }
    if (rhs != null) {
      grfArrUtil.assertCongruent(grid, rhs);
    }

    // h2 is 1/(xres*yres), so a 64x64 grid gives h2 = 1/4096 and h4 = 1/16777216. residual uses
    // the reciprocals, so the two must change together.
    float h2 = (1F/(float) xres) * (1F/(float) yres);
    float h4 = h2*h2;
    float oo20 = 1/20F;

    // perform a Gauss-Seidel pass over each point, one row at a time, and return
    // the maximum (abs) change in grid values created during the pass

    float maxchange = 0F;

    for(int iy=0; iy<yres; iy++) {

      // Indices outside the grid are clamped to the edge, so border cells reuse edge values
      // instead of reading outside the array.
      int iyp = iy-1; if (iyp < 0) iyp = 0;
      int iyn = iy+1; if (iyn >= yres) iyn = yresm1;
      int iyp2 = iy-2;  if (iyp2 < 0)  iyp2 = 0 ;
      int iyn2 = iy+2;  if (iyn2 >= yres) iyn2 = yresm1;

      // Rows are read straight from grid, so cells already updated in this sweep (rows above, and
      // cells to the left in this row) feed the new value.
      float[] Uc  = grid[iy];
      float[] Up  = grid[iyp];
      float[] Un  = grid[iyn];
      float[] Up2 = grid[iyp2];
      float[] Un2 = grid[iyn2];


      for(int ix=0; ix<xres; ix++) {

	// pull masked (known) grid points if necessary

	if (known != null && known[iy][ix] != nullvalue) {
	  // Pinned cells are copied into grid and skipped, so they never count toward maxchange.
	  Uc[ix] = known[iy][ix];
	  continue;
	}

	int ixp = ix-1; if (ixp < 0) ixp = 0;
	int ixn = ix+1; if (ixn >= xres) ixn = xresm1;
	int ixp2 = ix-2;  if (ixp2 < 0) ixp2 = 0 ;
	int ixn2 = ix+2;  if (ixn2 >= xres) ixn2 = xresm1;

	float tt = Up2[ix];              // the 13 stencil neighbors
	float lt = Up [ixp];
	float t  = Up [ix];
	float rt = Up [ixn];
	float ll = Uc [ixp2];
	float l  = Uc [ixp ];
	float c  = Uc [ix  ];
	float r  = Uc [ixn ];
	float rr = Uc [ixn2];
	float ld = Un [ixp];
	float d  = Un [ix];
	float rd = Un [ixn];
	float dd = Un2[ix];

	float uorg = Uc[ix];

	// check for additional masked neighbors

	if (known != null && known[iy][ix] == nullvalue) {

	  float d_ = 0;

	  // Known neighbors override the grid copy, so pinned values take effect even where the sweep
	  // has not reached them yet.
	  d_ = known[iyp2][  ix]; if (d_ != nullvalue) tt = d_;

	  d_ = known[iyp ][ixp]; if (d_ != nullvalue) lt = d_;
	  d_ = known[iyp ][ ix]; if (d_ != nullvalue)  t = d_;
	  d_ = known[iyp ][ixn]; if (d_ != nullvalue) rt = d_;

	  d_ = known[iy  ][ixp2]; if (d_ != nullvalue) ll = d_;
	  d_ = known[iy  ][ixp ]; if (d_ != nullvalue)  l = d_;
	  // c is replaced too but never enters surround; uorg is used only to measure the change.
	  d_ = known[iy  ][ ix ]; if (d_ != nullvalue)  c = d_;
	  d_ = known[iy  ][ixn ]; if (d_ != nullvalue)  r = d_;
	  d_ = known[iy  ][ixn2]; if (d_ != nullvalue) rr = d_;

	  d_ = known[iyn ][ixp]; if (d_ != nullvalue) ld = d_;
	  d_ = known[iyn ][ ix]; if (d_ != nullvalue)  d = d_;
	  d_ = known[iyn ][ixn]; if (d_ != nullvalue) rd = d_;

	  d_ = known[iyn2][ ix]; if (d_ != nullvalue) dd = d_;
	}

	lt *= 2;     // pre-multiply by constant
	t  *= -8; rt *= 2;
	l  *= -8; c  *= 20; r  *= -8;
	ld *= 2; d *= -8 ; rd *= 2;

	float f = rhs == null ? 0 : rhs[iy][ix];

	float unew = 0;

	// the center term is left out of the off-diagonal sum
	float surround = tt + lt + t + rt +
               	         ll +  l + 0 + r + rr +
	                      ld +  d + rd +
                               dd ;

	// Solves 20*u + surround = h4*f for u.
	unew = oo20 * (h4*f - surround); // directly use iterative eqn

	Uc[ix] = unew;   // replace value in L

	float change = unew - uorg;
	if (change < 0) change = -change;
	if (change > maxchange) maxchange = change;
      }
    }

    return maxchange;

  }

// store the residual rhs - lhs(grid) in resid.  if rhs is NULL it is
// treated as zero.

  public final void residual(float[][] grid, float[][] rhs, float[][] resid)
  {
    int yres = grid.length;
    int xres = grid[0].length;
    int xresm1 = xres-1, yresm1 = yres-1;  // convenience constants
  int xresm2 = xres-2, yresm2 = yres-2;

    grfArrUtil.assertCongruent(grid, resid);
    if (rhs != null) {
      grfArrUtil.assertCongruent(grid, rhs);
    }

    // ooh2 = xres*yres, e.g. 4096 for 64x64. Scaling the stencil sum by ooh4 puts it on the scale
    // of rhs, matching the h4 factor in relax.
    float ooh2 = (float) xres * (float) yres;
    float ooh4 = ooh2*ooh2;

    // compute the residual using the 13-point thin-plate stencil.
    // this operation multiplies out the h*h normalization factors as much
    // of the time as possible for efficient use during multigrid operations

    for(int iy=0; iy<yres; iy++) {

      int iyp = iy-1;  if (iyp < 0)   iyp =    0 ;
      int iyn = iy+1;  if (iyn >= yres) iyn = yres-1;
      int iyp2 = iy-2; if (iyp2 < 0)  iyp2 =   0 ;
      int iyn2 = iy+2;  if (iyn2 >= yres) iyn2 = yres-1;

      for(int ix=0; ix<xres; ix++) {

	int ixp = ix-1;  if (ixp < 0)   ixp =    0 ;
	int ixn = ix+1;  if (ixn >= xres) ixn = xres-1;
	int ixp2 = ix-2; if (ixp2 < 0)  ixp2 =   0 ;
	int ixn2 = ix+2;  if (ixn2 >= xres) ixn2 = xresm1;

	float tt =   grid[iyp2][ ix ];        // no steady-state boundary effects
	float lt = 2*grid[iyp ][ ixp];        // when using interior bdry condit'ns
	float t  =-8*grid[iyp ][ ix ];
	float rt = 2*grid[iyp ][ ixn];
	float ll =   grid[iy  ][ ixp2];
	float l  =-8*grid[iy  ][ ixp];
	float c  =20*grid[iy  ][ ix ];
	float r  =-8*grid[iy  ][ ixn];
	float rr =   grid[iy  ][ ixn2];
	float ld = 2*grid[iyn ][ ixp];
	float d  =-8*grid[iyn ][ ix ];
	float rd = 2*grid[iyn ][ ixn];
	float dd =   grid[iyn2][ ix ];

	float f = 0; if (rhs != null) f = rhs[iy][ix];

	float maskvalue =           tt + 
	                      lt +  t + rt +
		         ll +  l +  c +  r + rr +
		              ld +  d + rd +
		                   dd;

	// Zero at an unpinned cell once relax has settled there. No mask is applied here, so pinned
	// cells can still show a nonzero residual.
	resid[iy][ix] = f - ooh4 * maskvalue;   // note f - Dz (not f + b4*Dz)
      } 
    } 
  }


  /**
   * Runs relaxPic with this operator for the given number of iterations; any failure prints the
   * error and exits with status 1.
   */
  public final static void main(String[] cmdline)
    {

      try {

	Args args = new Args(cmdline);
	args.parse("+:str:inpic.pnm:"+      // 0: input picture file
		   "+:str:outpic.pnm:"+     // 1: output picture file
		   "+:int:iterations:");     // 2: iterations

	String inpath = args.getRequiredString(0);
	String outpath= args.getRequiredString(1);
	int niter=args.getRequiredInteger(2);

	LinearMultiGrid.foperator op = new ThinPlateOp();
	DenseUtil.relaxPic(inpath, outpath, op, niter);

      } catch (Exception x) {
	x.printStackTrace();
	System.out.println(x);
	System.exit(1);
      }
    }
}
