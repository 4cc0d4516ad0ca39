import Misc.Zgraf.ZgrafSwing;

import zlib.zlib_2;

public class Relax1D {

    static int res = 512;
    static float[] u = new float[res];
    static float[] d = new float[res];
    /**
     * Infinity marks a free sample; any finite d[x] pins u[x].
     */
    static float nullvalue = Float.POSITIVE_INFINITY;

    public static void init(){
	int len = u.length;
	for(int i=0;i<len;i++) u[i] = 0;
	for(int i=0;i<len;i++) d[i] = nullvalue;

	d[150] = -1.0f; // left side
	d[155] = -0.80f; // left side
	d[160] = -0.9f; // left side
	d[300] = 1.0f;  // right side
    }
    /**
     * Gauss-Seidel: u[x-1] already holds this sweep's value. Ends 0 and res-1 never change. Always
     * returns 0.
     */
    public static float laplaceGS() {

	int resm1 = res-1;
	for(int x=1;x<resm1;x++){
	    // check boundary conditions
	    float ul = u[x-1];
	    if(d[x-1] != nullvalue)
		ul = d[x-1];
	    
	    float ur = u[x+1];
	    if(d[x+1] != nullvalue)
		ur = d[x+1];
	    
	    // u(x) = 1/2 (u(x-1) + u(x+1))
	    // but points that have a fixed value keep it
	    u[x]=0.5f*(ul+ur);
	    if(d[x]!=nullvalue)
		u[x]=d[x];
	}
	
	return 0;
    }

    public static float PthinplateGS(){

	int resm2 = res-2;
	// The two samples at each end are never updated.
	for(int x=2;x<resm2;x++){
	    // check boundary conditions

	    float ull = u[x-2];
	    if(d[x-2]!= nullvalue) ull = d[x-2];

	    float ul = u[x-1];
	    if(d[x-1]!= nullvalue) ul = d[x-1];
	    
	    float ur = u[x+1];
	    if(d[x+1] != nullvalue)
		ur = d[x+1];

	    float urr = u[x+2];
	    if(d[x+2] != nullvalue)
		urr = d[x+2];
	    
	    // gradient step on the thin-plate energy (fourth difference);
	    // points that have a fixed value keep it
	    float dfdt = (2*ull - 8*ul + 12*u[x] - 8*ur + 2*urr); 
	    // 12*0.075 = 0.9, so the old u[x] keeps weight 0.1.
	    u[x]=u[x]-0.075f*dfdt;
	    if(d[x]!=nullvalue)
		u[x]=d[x];
	}
	return 0;
    }
    /**
     * Data points are pulled toward d softly, not pinned. Returns the largest |u-d| after the
     * sweep, or 0 if no point is fixed.
     */
    public static float SthinplateGS(){
	float eD = 0.001f;
	float maxerr=0.0f;
	int resm2 = res-2;
	for(int x=2;x<resm2;x++){
	    float ull = u[x-2];

	    float ul = u[x-1];
	    
	    float ur = u[x+1];

	    float urr = u[x+2];
	    
	    // Try to find the minimum of the equation
	    //
	    // Es(u) = sum(x) u''(x)^2
	    //
	    // Ed(u) = sum(x) (u(x) - d(x))^2
	    //   only over points that have a fixed value
	    //
	    // Et(u) = Es(u) + eD*Ed(u)
	    float dEds = 1.0f/12 * (2*ull - 8*ul + 12*u[x] - 8*ur + 2*urr); 
	    float dEdd = 0.0f;
	    if(d[x]!=nullvalue)
		dEdd = u[x]-d[x];
	    u[x]=u[x]-0.9f*(dEds +eD *dEdd);
	    if(d[x]!=nullvalue){
		// record the amount of error
		float err = u[x]-d[x];
		if(err < 0)
		    err = -err;
		if(err>maxerr) 
		    maxerr = err;
	    }
	}
	return maxerr;
    }
    public static void main(String[] cmdline){
	ZgrafSwing graph = new ZgrafSwing("Relax1D");
	init();
	System.out.println(zlib_2.min(u)+" .. "+zlib_2.max(u));
	for(int it=0;it<10000000;it++){
	    float err = laplaceGS();
	    boolean plot = false;
	    if(it<100) plot = true;
	    // Plots every sweep below 100, then every 100th below 5000, every 1000th below 100000, and
	    // every 10000th after that.
	    if(it<5000 && it%100==0) plot = true;
	    if(it<100000 && it%1000==0) plot = true;
	    if(it%10000==0) plot = true;
	    if(plot){
		graph.grafarr(u);
		System.out.println(it+": "+zlib_2.min(u)+" .. "+zlib_2.max(u)+" data error="+err);
		zlib_2.more();
	    }
	}
    }
}
