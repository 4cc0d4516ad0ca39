/*
 * Fills the null cells of a dense grid by repeated in-place relaxation toward the average of each
 * cell's four neighbours, keeping data cells fixed. interp runs interp1 once per iteration,
 * writing a progress report and a snapshot every hundredth pass. residual measures how far each
 * cell is from its neighbour average. main reads the arguments and passes an instance to
 * DenseUtil.relaxPic.
 */
package ZS.Grid;

import GR.grf;
import GR.grfUtil;

import gnu.Args;

import zlib.zliberror;

public final 
class ZMembraneGS implements ScatterInterpDense2 {
	float _eDescent = 0.24f;
	int _niter=100;

  /**
   *	specify parameters during construction.
   */
  public ZMembraneGS(float step, int niter) {
	System.out.println("ZMembraneGS"+" niter="+niter);
	_eDescent = step;
	// The update keeps 1-4*step of the old value, so step must stay below 0.25 for that weight to
	// remain positive.
	zliberror.assert_(step < 0.25f);
	_niter = niter;
	}

  public final void interp(grf gd, grf gu, float nullvalue) {
	int it=0;
    for (it=0; it<_niter; it++) {
    	// Reports run at it = 0, 100, 200 and so on, and never when _niter is 1. Each snapshot is
    	// saved as _tmp_u.<it>.ppm.
    	if (_niter > 1 && it%100==0) {
    		System.out.println("iteration "+it);
    		DenseUtil.maxError(" ", gd, gu, nullvalue);
			grfUtil.stats("u min/max", gu, null);
			try { grfUtil.saveppm(gu, "_tmp_u."+it+".ppm"); } catch (Exception e) { zliberror.die(e); }
        }
		interp1(gd,gu,nullvalue);
	}
	}

  public final void residual(grf gd, grf gu, grf resid, float nullvalue) {
  	int yres = gd.yres();
    int xres = gd.xres();
    int xresm1 = xres - 1;
    float dp[] = gd.allocrow();
    float dc[] = gd.allocrow();
    float dn[] = gd.allocrow();
    float up[] = gu.allocrow();
    float uc[] = gu.allocrow();
    float un[] = gu.allocrow();
    float rc[] = resid.allocrow();
    for (int iy=0; iy<yres; iy++) {
			// Border rows and columns clamp to themselves, so a missing neighbour is replaced by
			// the edge cell.
			int iyp = iy-1; if (iyp < 0) iyp = 0;
			int iyn = iy+1; if (iyn >= yres) iyn = yres-1;
		    gu.rdblk(0, iyp, xresm1, iyp, up);
		    gu.rdblk(0, iy, xresm1, iy, uc);
		    gu.rdblk(0, iyn, xresm1, iyn, un);
		    gd.rdblk(0, iyp, xresm1, iyp, dp);
		    gd.rdblk(0, iy, xresm1, iy, dc);
		    gd.rdblk(0, iyn, xresm1, iyn, dn);
			for (int ix=0; ix<xres; ix++) {
				int l = ix-1; if (l < 0) l = 0;
				int r = ix+1; if (r >= xres) r = xresm1;
				// Cells that hold data use the data value, so the residual is measured against the
				// clamped grid.
				float ut = up[ix]; if (dp[ix] != nullvalue) ut = dp[ix];
				float ub = un[ix]; if (dn[ix] != nullvalue) ub = dn[ix];
				float ul = uc[l]; if (dc[l] != nullvalue) ul = dc[l];
				float ur = uc[r]; if (dc[r] != nullvalue) ur = dc[r];
				float u0 = uc[ix]; if (dc[ix] != nullvalue) u0 = dc[ix];
				float surround = ut + ub + ul + ur;
				// The result is zero where the centre equals the average of its four neighbours.
				rc[ix] = 0.25f*surround - u0;
				}
			resid.wrblk(0, iy, xresm1, iy, rc);
			}
    }

  public final void interp1(grf gd, grf gu, float nullvalue) {
  	int yres = gd.yres();
    int xres = gd.xres();
    int xresm1 = xres - 1;
    float d[]  = gd.allocrow();		// nullvalue or point data
    float up[] = gu.allocrow();		// grid row before.
    float uc[] = gu.allocrow();		// grid row which gets pulled.
    float un[] = gu.allocrow();		// grid row after.
		for (int iy=0; iy < yres; iy++) {
			// avoid accessing out-of-bounds rows:
			int iyp = iy-1; if (iyp < 0) iyp = 0;
			int iyn = iy+1; if (iyn >= yres) iyn = yres-1;
      gd.rdblk(0, iy, xresm1, iy, d);
      // Row iy-1 has already been written back this sweep, and uc[l] was updated in place, so each
      // new value uses the latest values.
      gu.rdblk(0, iyp, xresm1, iyp, up);
	    gu.rdblk(0, iy, xresm1, iy, uc);
      gu.rdblk(0, iyn, xresm1, iyn, un);
			// relax row #iy, clipping indices at the ends as needed.
			for (int ix=0; ix < xres; ix++) {
				int l = ix-1; if (l < 0) l = 0;
				int r = ix+1; if (r >= xres) r = xresm1;
				float surround = up[ix] + un[ix] + uc[l] + uc[r];
				// For example, with uc=2 and surround=4, dSdu=4, and a step of 0.2 gives
				// 2-0.8=1.2.
				float dSdu = 4*uc[ix] - surround;
				uc[ix] -= _eDescent * dSdu;
				// enforce boundary conditions
				if (d[ix] != nullvalue) uc[ix] = d[ix];
				}
      gu.wrblk(0, iy, xresm1, iy, uc);
      }
    }
		
	public static final void
main(String[] cmdline) {
	try {
		//
		//	parse command-line args.
		//
		Args		args = new Args(cmdline);
		args.parse("+:str:inpic.pnm:+:str:outpic.pnm:+:int:iterations:");
		String		inpath = args.getRequiredString(0);
		String		outpath = args.getRequiredString(1);
		int 		niter = args.getRequiredInteger(2);
		//
		//	initialize interp
		//
		ScatterInterpDense2 interp = new ZMembraneGS(0.2f, niter);
		DenseUtil.relaxPic(inpath, outpath, interp);
		}
	catch (Exception e) {
		e.printStackTrace();
		System.out.println(e);
		System.exit(1);
		}
	}

	}
