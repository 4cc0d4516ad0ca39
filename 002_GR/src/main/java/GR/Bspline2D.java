package GR;

import zlib.zliberror;

class Bspline2D{
	// Evaluate B-spline at the global coordinates (u,v).
	// u and v are assumed to be in the range [0,1].
	// cvs contains control values for all control points.
	// uwrap and vwrap are currently unused.
	static final void globalEval(float[][][] cvs,
			boolean uwrap, boolean vwrap,
			float gu, float gv, float[] xyz){
		// Java % keeps the sign of the dividend, so 1.0 maps to 0.0 (the first patch) but
		// negatives stay negative and fail the assert below.
		gu=(float)(gu%1.0);
		gv=(float)(gv%1.0);
			// usually they are exactly 1.0,
			// but I allow a little numeric drift.
		int nu=cvs.length;
		int nv=cvs[0].length;
		// Each cubic patch needs four control points, so nu points give nu-3 patches. With nu=7
		// and gu=0.6, ipu=2 and u=0.4.
		int npu=nu-3;
		int npv=nv-3;
		int ipu=(int)(npu*gu);
		int ipv=(int)(npv*gv);
		zliberror.assert_(gu>=0.0 && gv>=0.0);
		float u=npu*gu-ipu;
		float v=npv*gv-ipv;
		zliberror.assert_(u>=0.0 && v>=0.0);
		eval(cvs,ipu,ipv,u,v,xyz);
	}

	// Evaluate Bspline patch. u and v in range [0..1].
	// The field cvs should contain a 'padded' array of points.
	static final void eval(float[][][] cvs,
			int i, int j, float u, float v, float[] xyz){
		int nu=cvs.length;
		int nv=cvs[0].length;
		for(int c=0;c<3;c++) xyz[c]=0.0f;
		for(int r=-3;r<=0;r++){
			int iu=3+i+r;
			// The four rows used are i..i+3; the modulo wraps rows past the end back to the start.
			iu=iu%nu;
			for(int s=-3;s<=0;s++){
				float b1=basis1(r,u);
				float b2=basis1(s,v);
				float b12=b1*b2;
				int iv=3+j+s;
				iv=iv%nv;
				zliberror.assert_(iu>=0 && iv>=0);
				for(int c=0;c<3;c++){
					xyz[c]+=cvs[iu][iv][c]*b12;
				}
			}
		}
	}

	// Uniform cubic B-spline basis function for segment offset i in [-3..0].
	static final float basis1(int i, float u){
		float rval;
		// The four weights sum to 1 for any u. At u=0 they are 1/6, 4/6, 1/6 and 0.
		if(i==0){
			rval=0.16666667f*u*u*u;
		}else if(i==-1){
			rval=0.16666667f*(1+3*u+3*u*u-3*u*u*u); 
		}else if(i==-2){
			rval=0.16666667f*(4-6*u*u+3*u*u*u);
		}else if(i==-3){
			rval=0.16666667f*(1-3*u+3*u*u-u*u*u); 
		}else{
			throw(new Error("basis1: bad i"));
		}
		return(rval);
	}
}
