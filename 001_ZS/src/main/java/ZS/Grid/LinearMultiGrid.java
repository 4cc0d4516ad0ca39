/*
 * Fills a dense grid from scattered samples by multigrid. interp runs three recursive solve passes
 * and then a set number of plain relaxations. At each level, solve relaxes the fine grid, computes
 * the residual and restricts it to half resolution. It also marks the coarse cells that hold data,
 * solves the coarse correction twice recursively, adds the correction back and relaxes again.
 * Scratch arrays come from a per-instance pool keyed by size, and the operator supplies both
 * relaxation and residual.
 */
package ZS.Grid;

import GR.grFloatArr;
import GR.grf;
import GR.grfArrUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import zlib.zliberror;

public final class LinearMultiGrid 
implements ScatterInterpDense2
	{
	static final int verbose = 0;

	// for  L*u = d  :
	//
	public interface foperator
		{
		/**
		 * Relaxes u in place, with cells of data equal to nullvalue counting as having no sample.
		 * Its float result is what solve reports as the change of its last sweep.
		 */
		public float relax(float[][] data, float[][] u, float[][]f, float nullval);
		/**
		 * Writes the residual of u against the right-hand side f into r, which has the same shape
		 * as u.
		 */
		public void residual(float[][] u, float[][] f, float[][] r);
		}

	foperator _op;
	int _nup;
	int _ntop;
	int _ndown;
	int _nfinal;
	/**
	 * Pool of free scratch arrays: each key is a "rows x columns" string mapping to a list whose
	 * front holds the most recently released array.
	 */
	HashMap _hmap;

	public final void interp(grf gdata, grf ginterp, float nullvalue)
		{
		// restrictZerosample writes 0 for coarse cells with data and nullvalue for the rest, so a
		// zero null value would make the two indistinguishable.
		zliberror.assert_(nullvalue != 0.0f);

		float[][] d = ((grFloatArr)gdata).getData();
		float[][] u = ((grFloatArr)ginterp).getData();
		try
			{
			// The top level passes a null right-hand side, and each call improves u in place
			// starting from the previous pass's result.
			solve(_op, d, u, null, nullvalue, _nup, _ntop, _ndown) ;
			solve(_op, d, u, null, nullvalue, _nup, _ntop, _ndown) ;
			solve(_op, d, u, null, nullvalue, _nup, _ntop, _ndown) ;
			}
		catch (Exception x)
			{ zliberror.die(x); }
		// fix up one last time.
		for (int it=0; it<_nfinal; it++)
			{
			_op.relax(d, u, null, nullvalue);
			}
		}

	/**
	 * Returns the change from the last relaxation done at this level. The right-hand side f is
	 * null only at the top level; every deeper level passes the restricted residual.
	 */
	final float solve(foperator L, float[][] d, float[][] u, float[][] f, float nullvalue, int nup, int ntop, int ndown)
		throws IOException
		{
		if (d!=null) { grfArrUtil.assertCongruent(u,d); }
		if (f!=null) { grfArrUtil.assertCongruent(u,f); }
	
		int yres = u.length;
		int xres = u[0].length;
		int res = (yres > xres ? yres : xres);

		float change = 0.0f;
		// Recursion stops once the larger dimension drops below 8. For example, 100x60 halves to
		// 50x30, then 25x15, then 12x7, and 6x3 is then just relaxed ntop times.
		if (res < 8)
			{
			for (int it=0; it<ntop; it++)
				{
				change = L.relax(d, u, f, nullvalue);
				}
			return change;
			}

		for (int it=0; it<nup; it++)
			{
			change = L.relax(d, u, f, nullvalue);
			}

		float[][] r = allocateCongruent(u);
		L.residual(u, f, r);

		// Integer halving drops an odd row or column, so 25x15 becomes 12x7.
		float[][] r1 = allocate(yres/2, xres/2);
		restrict(r, r1, false); // false=not closed

		// allocate returns zeroed arrays, so the coarse correction v1 starts at zero.
		float[][] v1 = allocateCongruent(r1);
		float[][] d1 = allocateCongruent(r1);
		restrictZerosample(grFloatArr.wrap("d",d), grFloatArr.wrap("d1",d1), nullvalue);

		// Each deeper level gets twice the post-relaxation count, e.g. 10, 20, 40. The second call
		// refines the v1 left by the first.
		solve(L, d1, v1, r1, nullvalue, nup, ntop, 2*ndown);
		solve(L, d1, v1, r1, nullvalue, nup, ntop, 2*ndown);

		DenseUtil.projectAndAdd(u, v1); // with open boundary condition

		// Returning the arrays before the final sweeps lets the next solve call at this size reuse
		// them instead of allocating.
		release(r);  r = null;
		release(r1); r1 = null;
		release(v1); v1 = null;
		release(d1); d1 = null;

		for (int it=0; it<ndown; it++)
			{
			change = L.relax(d, u, f, nullvalue);
			}

		return change;
		}


	/**
	 * Marks coarse cells that receive at least one fine data sample with 0 and leaves the others
	 * at nullvalue. For example, with a fine width of 9 and a coarse width of 4, xscale is 0.375,
	 * fine column 4 rounds to coarse 2 and column 8 rounds to coarse 3.
	 */
	public static final void restrictZerosample(grf fine, grf coarse, float nullvalue)
		{
		zliberror.assert_(nullvalue != 0.0f);
		coarse.setblk(0,0, coarse.xres()-1, coarse.yres()-1, nullvalue);

		int xres = fine.xres();
		int yres = fine.yres();
		float[] dbuf = fine.allocrow();
		// The (n-1) ratios align the corners, so the last fine row and column land on the last
		// coarse ones.
		float yscale = ((float)(coarse.yres()-1))/(fine.yres()-1);
		float xscale = ((float)(coarse.xres()-1))/(fine.xres()-1);
		for (int iy=0; iy<yres; iy++)
			{
			fine.rdblk(0,iy,xres-1,iy, dbuf);
			int cy = (int)(0.5f + yscale*iy);
			for (int ix=0; ix<xres; ix++)
				{
				if (dbuf[ix] != nullvalue)
					{
					int cx = (int)(0.5f + xscale*ix);
					coarse.wr(cx, cy, 0.0f);
					}
				}
			}
		}

	// factor of 2 size reduction
	public static final void restrict(float[][] fine, float[][] coarse, boolean closed)
		{
		int xres = coarse[0].length;
		int yres = coarse.length;
	
		int xres2 = fine[0].length;
		int yres2 = fine.length;
	
		int xres2m1 = xres2-1;
		float yscale = ((float)(yres2-1))/(yres-1);
		float xscale = ((float)(xres2-1))/(xres-1);

		// if open boundary condition, do this instead of above
		if (!closed)
			{
			// With fine width 10 and coarse width 5, the open scale 2 sends coarse column 4 to
			// fine column 8, while the closed scale 2.25 sends it to 9.
			yscale = ((float)yres2)/yres;
			xscale = ((float)xres2)/xres;
			}

		float oo16 = (1.0f/16.0f);
		float oo8  = (1.0f/8.0f);
		float oo4  = (1.0f/4.0f);

		for (int iy=0; iy<yres; iy++)
			{
			int fy = (int)(0.5f + iy*yscale);
			int fyp = fy-1;
			// At the borders, the neighbour index is clamped so that the edge sample is reused.
			if (fyp<0) { fyp = 0; }
			int fyn = fy+1;
			if (fyn>=yres2) { fyn=yres2-1; }
			for (int ix=0; ix<xres; ix++)
				{
				int fx = (int)(0.5f + ix*xscale);
				int fxp = fx-1;
				if (fxp<0) { fxp = 0; }
				int fxn = fx+1;
				if (fxn>xres2m1) { fxn=xres2m1; }

				float f1 = oo16*fine[fyp][fxp] + oo8*fine[fyp][fx] + oo16*fine[fyp][fxn];
				float f2 = oo8 *fine[fy ][fxp] + oo4*fine[fy ][fx] + oo8 *fine[fy ][fxn];
				float f3 = oo16*fine[fyn][fxp] + oo8*fine[fyn][fx] + oo16*fine[fyn][fxn];
				coarse[iy][ix] = (f1 + f2 + f3);
				}
			}
		}


	// relaxation only, saving a snapshot every 100 iterations
	static final float solveDEBUGRELAX(foperator L, float[][] d, float[][] u, float[][] f, float nullvalue, int nup, int ntop, int ndown)
		throws IOException
		{
		if (d!=null) { grfArrUtil.assertCongruent(u,d); }
		if (f!=null) { grfArrUtil.assertCongruent(u,f); }
	
		int yres = u.length;
		int xres = u[0].length;
		int res = (yres > xres ? yres : xres);

		float change = 0.0f;

		System.out.println("starting, res="+res);
		for (int it=0; it<4000; it++)
			{
			change = L.relax(d, u, null, nullvalue);
			if (it%100==0)
				{
				System.out.println("iteration "+it+" change="+change);
				try
					{
					grfArrUtil.saveppm(u, "_thinop_u."+it+".ppm");
					}
				catch (Exception z)
					{ zliberror.die(z); }
				}
			}

		return 0.0f;
		}

	// HANDY FMGSOLVE W/ LOTS OF SAVES
	static final float solveDEBUG(foperator L, float[][] d, float[][] u, float[][] f, float nullvalue, int nup, int ntop, int ndown)
		throws IOException
		{
		if (d!=null) { grfArrUtil.assertCongruent(u,d); }
		if (f!=null) { grfArrUtil.assertCongruent(u,f); }
	
		int yres = u.length;
		int xres = u[0].length;
		int res = (yres > xres ? yres : xres);

		System.out.println("SOLVE "+res+" nup="+nup+" ntop="+ntop+" ndown="+ndown);
		float change = 0.0f;

		System.out.println("starting, res="+res);
		grfArrUtil.stats("u stats", u, null);
		if (d!=null) { grfArrUtil.stats("gdata stats", d, null); }
		if (f!=null) { grfArrUtil.stats("d stats", f, null); }
		grfArrUtil.saveppm(u, "_tmp_lmg_"+res+"_initial.ppm");
		if (d!=null) { grfArrUtil.saveppm(d, "_tmp_lmg_"+res+"_initial_d.ppm"); }
		if (f!=null) { grfArrUtil.saveppm(f, "_tmp_lmg_"+res+"_initial_f.ppm"); }

		if (res < 8)
			{
			for (int it=0; it<ntop; it++)
				{
				change = L.relax(d, u, f, nullvalue);
				}
			return change;
			}

		System.out.println("relaxing b4: iterations="+nup);
		for (int it=0; it<nup; it++)
			{
			change = L.relax(d, u, f, nullvalue);
			}

		System.out.println("going up, res="+res);
		grfArrUtil.stats("u stats", u, null);
		if (d!=null) { grfArrUtil.stats("gdata stats", d, null); }
		if (f!=null) { grfArrUtil.stats("d stats", f, null); }
		grfArrUtil.saveppm(u, "_tmp_lmg_"+res+"_up.ppm");

		float[][] r = grfArrUtil.makeCongruent(u);
		L.residual(u, f, r);

		grfArrUtil.saveppm(r, "_tmp_lmg_"+res+"_resid.ppm");

		r = grfArrUtil.restrict(r, false);
		grfArrUtil.saveppm(r, "_tmp_lmg_"+res+"_resid_restrict.ppm");

		float[][] v = grfArrUtil.makeCongruent(r);
		{
		  float[][] d1 = grfArrUtil.makeCongruent(r);
		  restrictZerosample(grFloatArr.wrap("d",d), grFloatArr.wrap("d1",d1), nullvalue);
		  solveDEBUG(L, d1, v, r, nullvalue, nup, ntop, ndown);
		  solveDEBUG(L, d1, v, r, nullvalue, nup, ntop, ndown);
		}
		grfArrUtil.saveppm(v, "_tmp_lmg_"+res+"_v_solved.ppm");

		// time to upres (v)
		float[][] v2 = grfArrUtil.makeCongruent(u);
		grfArrUtil.upresOpen(v, v2);
		grfArrUtil.saveppm(v2, "_tmp_lmg_"+res+"_v_upresed.ppm");

		grfArrUtil.fadd(u, v2, u);
		grfArrUtil.saveppm(u, "_tmp_lmg_"+res+"_uplusv_added.ppm");

		grfArrUtil.stats("u@1", u, null);
		if (d!=null) { grfArrUtil.stats("d@1", d, null); }

		System.out.println("coming down, res="+res+" niter="+ndown);
		for (int it=0; it<ndown; it++)
			{
			// Snapshots u every 500 post-relaxation sweeps.
			if ((it%500)==0)
				{
				grfArrUtil.saveppm(u, "_tmp_lmg_"+res+"_down_"+it+".ppm");
				grfArrUtil.stats("u@2", u, null);
				}
			change = L.relax(d, u, f, nullvalue);
			}
		grfArrUtil.saveppm(u, "_tmp_lmg_"+res+"_final.ppm");

		return change;
		}

	private final float[][] allocateCongruent(float[][] u)
		{
		return allocate(u.length, u[0].length);
		}

	/**
	 * Reuses a pooled array of exactly this shape when one is free and zeroes it; otherwise it
	 * makes a new one.
	 */
	private final float[][] allocate(int yres, int xres)
		{
		String kyres = yres + "x" + xres;
		LinkedList l = (LinkedList)_hmap.get(kyres);
		if (l != null && !l.isEmpty())	
			{
			float[][] f = (float[][])l.removeFirst();
			zliberror.assert_(f.length == yres);
			zliberror.assert_(f[0].length == xres);
			grfArrUtil.fzero(f);
			return f;
			}
		return new float[yres][xres];
		}

	/**
	 * The pool only grows. Released arrays are kept for the lifetime of the instance, and the
	 * caller must stop using f afterwards because a later allocate may hand it out again.
	 */
	private final void release(float[][] f)
		{
		int yres = f.length;
		String kyres = yres + "x" + f[0].length;
		LinkedList l = (LinkedList)_hmap.get(kyres);
		if (l == null)
			{
			l = new LinkedList();
			_hmap.put(kyres, l);
			}
		l.add(0, f);  // add at front
		}

	public LinearMultiGrid(foperator op, int nup, int ntop, int ndown, int nfinal)
		{
		_op = op;
		_nup = nup;
		_ntop = ntop;
		_ndown = ndown;
		_nfinal = nfinal;
		_hmap = new HashMap();
		}
	}
