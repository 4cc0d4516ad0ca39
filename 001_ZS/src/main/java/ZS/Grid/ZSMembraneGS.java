package ZS.Grid;

import GR.grf;
import GR.grfUtil;

import gnu.Args;

import zlib.zliberror;

public final 
class ZSMembraneGS implements ScatterInterpDense2 {
	float _D = 0.7f;
	float _L = 1.0f;
	float _eDescent = 0.2f;
	int _niter=100;

  /**
   *	specify parameters during construction.
   */
  public ZSMembraneGS(float D, float L, float step, int niter) {
	System.out.println("ZSMembraneGS data="+D+", E_L="+L+", niter="+niter);
	_D = D;
	_L = L;
	_eDescent = step;
	_niter = niter;
	}

  public final void interp(grf gd, grf gu, float nullvalue) {
	int it=0;
    for (it=0; it<_niter; it++) {
    	// Same 100-iteration snapshot schedule as ZMembraneGS, writing _tmp_u.<it>.ppm to the
    	// working directory.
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
  	zliberror.assert_(false);
	}
	
  public final void interp1(grf gd, grf gu, float nullvalue) {
  	int yres = gd.yres();
    int xres = gd.xres();
    int xresm1 = xres - 1;
    float d[]  = gd.allocrow();		// nullvalue or point data
    float up[] = gu.allocrow();		// grid row before.
    float uc[] = gu.allocrow();		// grid row which gets pulled.
    float un[] = gu.allocrow();		// grid row after.
  	float ooh2 = 1.0f*1.0f;		//KLUDGE! assumes grid cells are 1 unit wide!
  	// Smoothing weight is 2L/h^2 with h=1, so L=1 gives sscale 2.
  	float sscale = 2*_L/ooh2;
    // -------------------------------------------------
	// one relaxation iteration over all grid cells
    // -------------------------------------------------
  for (int iy=0; iy < yres; iy++) {
    // avoid accessing out-of-bounds rows:
    int iyp = iy-1; if (iyp < 0) iyp = 0;
    int iyn = iy+1; if (iyn >= yres) iyn = yres-1;
	 // raster-scan image, bringing in center row and before/after row
      gd.rdblk(0, iy, xresm1, iy, d);
      gu.rdblk(0, iyp, xresm1, iyp, up);
      gu.rdblk(0, iy, xresm1, iy, uc);
      gu.rdblk(0, iyn, xresm1, iyn, un);
			
		// uc is updated in place and rows above were already written back, so later cells see this
		// pass's values.
		for (int ix=0; ix<xres; ix++) {
			int l = ix-1; if (l < 0) l = 0;
			int r = ix+1; if (r >= xres) r = xresm1;
			float surround = up[ix] + un[ix] + uc[l] + uc[r];
			// compute dS/dU, where S is the smoothing term.
			float dSdu = sscale * (4*uc[ix] - surround);
			// compute dD/dU, the data term, only where point data exists.
			float dDdu = 0.0f;
			// Cells without data get only the smoothing pull.
			if (d[ix] != nullvalue) {
				dDdu = _D * (uc[ix] - d[ix]);
				}
			
			// descend.
			uc[ix] -= _eDescent * (dDdu + dSdu);
			}
	  gu.wrblk(0, iy, xresm1, iy, uc);	// write back the relaxed row
      }
    }

		
	public static final void
main(String[] cmdline) {
	try {
		//
		//	parse command-line args.
		//
		Args		args = new Args(cmdline);
		args.parse("+:str:inpic.pnm:+:str:outpic.pnm:+:int:iterations:+:flt:smoothing lambda:");
		String		inpath = args.getRequiredString(0);
		String		outpath = args.getRequiredString(1);
		int 		niter = args.getRequiredInteger(2);
		float 		smooth = args.getRequiredFloat(3);
		//
		//	initialize interp
		//
		ScatterInterpDense2 interp = new ZSMembraneGS(0.9f, smooth, 0.2f, niter);
		DenseUtil.relaxPic(inpath, outpath, interp);
		}
	catch (Exception e) {
		e.printStackTrace();
		System.out.println(e);
		System.exit(1);
		}
	}

	}
