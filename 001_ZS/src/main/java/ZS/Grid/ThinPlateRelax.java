package ZS.Grid;

import GR.grf;
import GR.grfUtil;

import gnu.Args;

import zlib.zliberror;

/**
 * Fills and smooths a grid by explicit gradient descent on a data term plus a thin-plate term. The
 * constructor always sets all four fields, so the defaults below never survive.
 */
public final class ThinPlateRelax implements ScatterInterpDense2 {

  float _D = 0.7f;         // weight of data term g(u)           \int g(u)
  float _L = 1.0f;         // thin-plate smoothing operator lambda.    \int u_xx ^2 + u_xy^2 + u_yy^2 dx 
  float _eDescent = 0.2f;  // gradient descent step size

  int _niter = 100;

  // Implement the ScatterInterpDense2 interface.

  public final void interp(grf gd, grf gu, float nullvalue)
  {

    for(int it=0; it<_niter; it++) {

      // Every 500th iteration, including the first, logs the error and range and writes
      // _tmp_u.<it>.ppm; a failed write ends the program. Single-iteration runs skip this.
      if (_niter > 1 && (it % 500) == 0 ) {
	DenseUtil.maxError("iteration "+it+" ", gd, gu, nullvalue);
	grfUtil.stats("u min/max", gu, null);
	try { grfUtil.saveppm(gu, "_tmp_u."+it+".ppm");
	} catch (Exception x) { zliberror.die(x); }
      }

      interp1(gd, gu, nullvalue);
    }
  }

  public final void residual(grf gd, grf gu, grf resid, float nullvalue)
  {
    zliberror.assert_(false);  // Not Implemented.
  } 

  public final void interp1(grf dataGrid, grf uGrid, float nullvalue)
  {
    int yres = dataGrid.yres();
    int xres = dataGrid.xres();
    int xresm1 = xres-1, yresm1 = yres-1;  // convenience constants
    int xresm2 = xres-2, yresm2 = yres-2;

    float ooh2 = 1F;
    // ooh2 is fixed at 1, so sscale is 2*_L and the stencil uses unit spacing, unlike ThinPlateOp.
    float sscale = 2 * _L / ooh2;

    // i'm doing a forward euler on u_t = -L(delta P u) - g(u)
    // L(u) is thin plate operator. g(u)= D*(u-data)

    for(int iy=0; iy<yres; iy++) {
      int iyp = iy-1;  if (iyp < 0)   iyp =    0 ;
      int iyn = iy+1;  if (iyn >= yres) iyn = yres-1;
      int iyp2 = iy-2; if (iyp2 < 0)  iyp2 =   0 ;
      int iyn2 = iy+2; if (iyn2 >= yres) iyn2 = yres-1;

      for(int ix=0; ix<xres; ix++) {

	int ixp = ix-1;  if (ixp < 0)   ixp =    0 ;
	int ixn = ix+1;  if (ixn >= xres) ixn = xresm1;
	int ixp2 = ix-2; if (ixp2 < 0)  ixp2 =   0 ;
	int ixn2 = ix+2; if (ixn2 >= xres) ixn2 = xresm1;

	float tt =   uGrid.rd(ix, iyp2);        // no steady-state boundary effects
	float lt = 2*uGrid.rd(ixp, iyp);        // when using interior bdry condit'ns
	float t  =-8*uGrid.rd(ix, iyp);
	float rt = 2*uGrid.rd(ixn, iyp);
	float ll =   uGrid.rd(ixp2, iy);
	float l  =-8*uGrid.rd(ixp, iy);
	float c  =20*uGrid.rd(ix, iy);
	float r  =-8*uGrid.rd(ixn, iy);
	float rr =   uGrid.rd(ixn2, iy);
	float ld = 2*uGrid.rd(ixp, iyn);
	float d  =-8*uGrid.rd(ix, iyn);
	float rd = 2*uGrid.rd(ixn, iyn);
	float dd =   uGrid.rd(ix, iyn2);

	// compute sscale * dS / du

	float dSdu = sscale * (1.0f/20) * (tt + lt + t + rt +
				    ll +  l + c + r + rr +
				   ld +  d + rd +
				   dd);

	// dD / du = u - data

	float dDdu = 0;
	// Cells without data feel only the smoothing force; this is how gaps get filled.
	if (dataGrid.rd(ix, iy)!=nullvalue) {
	  dDdu = _D * (uGrid.rd(ix, iy) - dataGrid.rd(ix, iy));
	}

	float uc = uGrid.rd(ix, iy);
	uc -= _eDescent * (dDdu + dSdu);

	// Written in place, so later cells in the same sweep already see this value.
	uGrid.wr(ix, iy, uc);
      }
    }

  }

  public final static void main(String[] cmdline)
    {

      try {

	Args args = new Args(cmdline);
	args.parse("+:str:inpic.pnm:"+      // 0: input picture file
		   "+:str:outpic.pnm:"+     // 1: output picture file
		   "+:int:iterations:"+     // 2  iterations
		    "+:flt:smoothing lambda:");   // 3

	String inpath = args.getRequiredString(0);
	String outpath= args.getRequiredString(1);
	int niter=args.getRequiredInteger(2);
	float smooth=args.getRequiredFloat(3);

	// Data weight 0.9 and step 0.2 are fixed; only the smoothing lambda comes from the command
	// line.
	ScatterInterpDense2 interp = new ThinPlateRelax(0.9f, smooth, 0.2f, niter);
	DenseUtil.relaxPic(inpath, outpath, interp);

      } catch (Exception x) {
	x.printStackTrace();
	System.out.println(x);
	System.exit(1);
      }
    }

  public ThinPlateRelax(float dataWeight, float smoothing, float step, int niter)
    {
      System.out.println("ThinPlateRelax data="+dataWeight+", E_L="+smoothing+", niter="+niter);
      _D = dataWeight;
      _L = smoothing;
      _eDescent = step;
      _niter = niter;
    }
}
