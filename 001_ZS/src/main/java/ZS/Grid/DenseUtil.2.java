package ZS.Grid;

import GR.gr;
import GR.grFloat;
import GR.grFloatArr;
import GR.grUtil;
import GR.grf;
import GR.grfArrUtil;
import GR.grfUtil;

import java.io.IOException;
import java.util.ArrayList;

import zlib.zliberror;

/** ZS.Grid grid utilities */ public class DenseUtil
{

/** initial global guess, for solving by relaxation, for  error-relaxation iteration:
data values are copied, null values are replaced by zero.
 * @param d main data grid
 * @param u under-relaxed grid
 * @param nullValue value in d which is interpreted as null
 */
static public void initialGuess0(grf d, grf u, float nullValue)
{
int k = d.yres();
int n = d.xres();
float [] drow = d.allocrow();
float [] urow = u.allocrow();
for (int j=0; j<k; j++)
    {
    d.rdblk(0,j,n-1,j, drow);
    for (int i=0; i<n; i++)
	{
	if (drow[i] != nullValue)
	    urow[i] = drow[i];
	else    
	    urow[i] = 0;
	} // for i
    u.wrblk(0,j,n-1,j, urow);
    } // for j
} // initialGuess0

/** initial global guess, for solving by relaxation, for  error-relaxation iteration,
using radial basis function interpolation.
 * @param d main data grid
 * @param u under-relaxed grid
 * @param nullValue value in d which is interpreted as null
 */
static public void initialGuessRbf(grf d, grf u, float nullValue)
{
int k = d.yres();
int n = d.xres();
float [] drow = d.allocrow();
float [] urow = d.allocrow();
int ncoarse =  10;
int nblockx = n / ncoarse;
int nblocky = k / ncoarse;
float [] block = new float[nblocky*nblockx];
ArrayList x = new ArrayList();
ArrayList y = new ArrayList();
ArrayList z = new ArrayList();
for (int by=0; by<ncoarse; by++)
    for (int bx=0; bx<ncoarse; bx++)
        {
	int bj = (int) (0.5F + k * (((float) by)/ncoarse));
	int bi = (int) (0.5F + n * (((float) bx)/ncoarse));
	d.rdblk(bi,bj,bi+nblockx-1,bj+nblocky-1, block);
	// take only the first non-null sample of each block
	outer: for (int j=0; j<nblocky;j++)
	    for (int i=0; i<nblockx;i++)
		{
		if (block[j*nblockx + i] == nullValue) continue;
		x.add(new Double(bi+i));
		y.add(new Double(bj+j));
		z.add(new Double(block[j*nblockx + i]));
		break outer;
		} // for i
	} // for by, for bx
if (x.size() <= 2)
    { System.out.println ("initialGuess found only " + z.size() + ", holding");
    initialGuessHold(d,u, nullValue);
    return;
    } // 
int nr = x.size();
System.out.println ("DenseGrid initial guess found "+nr+" points");
double [][] samplepos = new double[nr][2];
double []samplevalue = new double[nr];
for (int i=0; i<nr; i++)
    {
    samplepos[i][0] = ((Double) x.get(i)).doubleValue();
    samplepos[i][1] = ((Double) y.get(i)).doubleValue();
    samplevalue[i] = ((Double) z.get(i)).doubleValue();
    } // for i
ScatterInterpSparse2 interp = new RbfScatterInterp(samplepos, samplevalue, n/5.0);
for (int j=0; j<k; j++)
    {
    d.rdblk(0,j,n-1,j, drow);
    for (int i=0; i<n; i++)
	{
	if (drow[i] != nullValue)
	    urow[i] = drow[i];
	else    
	    urow[i] = interp.interp(i,j);
	} // for i
    u.wrblk(0,j,n-1,j, urow);
    } // for j
System.out.println ("...initialGuess done.");
} // initialGuessRbf


/** initial global guess, for solving by relaxation, for  error-relaxation iteration:
each null value is replaced by the most recent non-null value.
 * @param d main data grid
 * @param u under-relaxed grid
 * @param nullValue value in d which is interpreted as null
 */
static public void initialGuessHold(grf d, grf u, float nullValue)
{
int k = d.yres();
int n = d.xres();
float [] drow = d.allocrow();
float [] urow = d.allocrow();
float hold = 0;
outer: for (int j=0; j<k; j++)
    {
    d.rdblk(0,j,n-1,j, drow);
    for (int i=0; i<n; i++)
	{
	if (drow[i] == nullValue) continue;
	hold = drow[i];
	break outer;
	} // for i
    } // for j
for (int j=0; j<k; j++)
    {
    d.rdblk(0,j,n-1,j, drow);
    for (int i=0; i<n; i++)
	{
	if (drow[i] != nullValue)
	    hold = drow[i];
	urow[i] = hold;
	} // for i
    u.wrblk(0,j,n-1,j, urow);
    } // for j
} // initialGuessHold


/** copy the non-null data values of d into u, leaving the other values of u unchanged.
 * @param d main data grid
 * @param u under-relaxed grid
 * @param nullValue value in d which is interpreted as null
 */
static public void initialPin(grf d, grf u, float nullValue)
{
int k = d.yres();
int n = d.xres();
float [] drow = d.allocrow();
float [] urow = d.allocrow();
for (int j=0; j<k; j++)
    {
    d.rdblk(0,j,n-1,j, drow);
    u.rdblk(0,j,n-1,j, urow);
    for (int i=0; i<n; i++)
	{
	if (drow[i] != nullValue)
	    urow[i] = drow[i];
	} // for i
    u.wrblk(0,j,n-1,j, urow);
    } // for j
} // initialPin


/** brief computation of maximum interpolation error of solution field u
 * compared to data field d in regions where d is not null.
 * @param d main data grid
 * @param u under-relaxed grid
 * @param nullValue value in d to interpret as null
 */
static public float maxError (String label, grf d, grf u, float nullValue)
{
grfUtil.assertCongruent (d,u);
int k = d.yres();
int n = d.xres();
float [] drow = d.allocrow();
float [] urow = d.allocrow();
float emax = 0;
float dreport= 0, ureport= 0;
int xreport=-1,yreport=-1;
for (int j=0; j<k; j++)
    {
    d.rdblk(0,j,n-1,j, drow);
    u.rdblk(0,j,n-1,j, urow);
    for (int i=0; i<n; i++)
	{
	if (drow[i] == nullValue) continue;
	float e = drow[i] - urow[i];
	if (e < 0) e = -e;
	if (!(e > emax)) continue;
	emax = e;
	dreport= drow[i];
	ureport= urow[i];
	xreport=i;
	yreport=j;
	} // for i
    } // for j
if (label != null)
  System.out.println(label + " max interpolation error " + emax
  + " at "+ xreport+","+yreport 
  + " data=" +dreport+" interp="+ureport);
return emax;
} //  maxError


/** brief computation of maximum interpolation error of solution field u
compared to data field d in regions where d is not null.  See maxError(), above.
 * @param d main data grid
 * @param u under-relaxed grid
 * @param nullValue value in d which is interpreted as null
 */
static public float maxError (String label, float [][] d, float [][] u, 
			      float nullValue)
{
grfArrUtil.assertCongruent (d,u);
int yres = d.length, xres = d[0].length;
float emax = 0;
float dreport= 0, ureport= 0;
int xreport=-1,yreport=-1;
for (int j=0; j<yres; j++)
    {
    float [] drow = d[j], urow = u[j];
    for (int i=0; i<xres; i++)
	{
	if (drow[i] == nullValue) continue;
	float e = drow[i] - urow[i];
	if (e < 0) e = -e;
	if (!(e > emax)) continue;
	emax = e;
	dreport= drow[i];
	ureport= urow[i];
	xreport=i;
	yreport=j;
	} // for i
    } // for j
if (label != null)
  System.out.println(label + " max interpolation error " + emax
  + " at "+ xreport+","+yreport 
  + " data=" +dreport+" interp="+ureport);
return emax;
} //  maxError



/* Downsample an input grid to produce a smaller trends grid.
 * @param hi grid of high spatial resolution
 * @param lo grid of low spatial resolution
 * @param nullValue value to treat as a nulls
 */
static public void restrictSubsample (grf hi, grf lo, float nullValue)
{
System.out.println("restrictSubsample "+lo.xres()+"->"+hi.xres());
lo.setblk(0,0,lo.xres()-1,lo.yres()-1, nullValue);
int nhi = hi.xres();
int n = hi.yres();
float [] hrow = hi.allocrow();
float scale = ((float) lo.yres()-1)/(hi.yres()-1);
float wscale = ((float) lo.xres()-1)/(hi.xres()-1);
for (int by=0; by<n; by++)
    {
    hi.rdblk(0,by,nhi-1,by, hrow);
    int j = (int) (0.5F + scale*by);
    for (int bx=0; bx<nhi; bx++)
	{
	int i = (int) (0.5F + wscale*bx);
	if (hrow[bx] == nullValue) continue;
	lo.wr(i, j, hrow[bx]);
	} // for i
    } // for j
} // restrictSubsample



/* Downsample an input grid to produce a smaller trends grid. Non-null values are written as zeros
 * @param hi grid of high spatial resolution
 * @param lo grid of low spatial resolution
 * @param nullValue value to treat as a nulls
 */
static public void restrictZerosample (grf hi, grf lo, float nullValue)
{
System.out.println("restrictZerosample "+lo.xres()+"->"+hi.xres());
zliberror.assert_(nullValue != 0);
lo.setblk(0,0,lo.xres()-1,lo.yres()-1, nullValue);
int nhi = hi.xres();
int n = hi.yres();
float [] hrow = hi.allocrow();
float scale = ((float) lo.yres()-1)/(hi.yres()-1);
float wscale = ((float) lo.xres()-1)/(hi.xres()-1);
for (int by=0; by<n; by++)
    {
    hi.rdblk(0,by,nhi-1,by, hrow);
    int j = (int) (0.5F + scale*by);
    for (int bx=0; bx<nhi; bx++)
	{
	int i = (int) (0.5F + wscale*bx);
	if (hrow[bx] == nullValue) continue;
	lo.wr(i, j, 0);
	} // for i
    } // for j
} // restrictZerosample


//perhaps this belongs in grfArrUtil
/** increment a larger array by smaller coarse-lattice array using bilinear interpolation */
final static public void projectAndAdd (float [][] big, float [][] small)
{
int ksmall = small.length;
int nsmall = small[0].length;
int kbig = big.length;
int nbig = big[0].length;
float sky = (float) (ksmall-1)/(kbig-1);
float skx = (float) (nsmall-1)/(nbig-1);
for (int j=0; j<kbig; j++)
    {
    float y = j*sky;
    for (int i=0; i<nbig; i++)
	big[j][i] += grfArrUtil.bilerp (small, nsmall,ksmall,  skx*i,y);
    } // for j
} // projectAndAdd


/** Replace all occurrences of nullValue by newNullValue, throughout grid d 
 * @param d grid to change
 * @param nullValue original null
 * @param newNullValue revised null
 */
static public void replacenullvalues(grf d, float nullValue, float newNullValue)
{
int k = d.yres();
int n = d.xres();
float [] drow = d.allocrow();
for (int j=0; j<k; j++)
    {
    d.rdblk(0,j,n-1,j,drow);
    for (int i=0; i<n; i++)
	if (drow[i] == nullValue)
	    drow[i] = newNullValue;
    d.wrblk(0,j,n-1,j, drow);
    } // for j
} // replacenullvalues


/** interpolate nullvalues in a grid using the given dense interpolator
 * @param inputpicname - name of pic containing input data
 * @param outputpicname - name of pic to save with final interpolation
 * @param ms interpolator used to fill the null values
 */
public static void relaxPic(String inputpicname, String outputpicname, ScatterInterpDense2 ms)
throws IOException
{
gr [] dp = grUtil.loadByExt(inputpicname);
gr d = dp[0], alpha = null;
grf d2 = new grFloat(d);
int xres = d2.xres(), yres = d2.yres();
String uname = "u" ;
grFloat u = new grFloat (uname, xres,yres);
float nullvalue = 0;
ms.interp(d2,u, nullvalue);
maxError ("relaxpic final ", d2,u, nullvalue);
grfUtil.stats("d min/max for comparison", d2, null);
grfUtil.stats("u min/max for comparison", u, null);
grfUtil.save(u, outputpicname+".flt");
grfUtil.copyscalein(u, d);
grUtil.ppmsv(d, outputpicname);
} // relaxPic


/** interpolate nullvalues in a grid using linear algebraic multi-grid
 * @param inputpicname - name of pic containing input data
 * @param outputpicname - name of pic to save with final interpolation
 * @param f field operator for the multi grid
 * @param nIter iteration parameter for the multi grid
 */
public static void relaxPic(String inputpicname, String outputpicname,  
		       LinearMultiGrid.foperator f, int nIter)
throws IOException
{
gr [] dp = grUtil.loadByExt(inputpicname);
gr dpi = dp[0];
grFloatArr d = new grFloatArr (dpi, 0);
float [][] dr=d.getData();
float [][] u = grfArrUtil.makeCongruent(dr);
grf ur = grFloatArr.wrap ("u", u);
float nullValue = -100;
replacenullvalues(d, 0, nullValue);
ScatterInterpDense2 mg = new LinearMultiGrid(f, nIter/2,nIter*10,nIter,nIter);
initialPin(d,ur, nullValue);
mg.interp(d,ur, nullValue);
maxError ("relaxpic final ", dr,u, nullValue);
grfArrUtil.stats("d min/max for comparison", dr, null);
grfArrUtil.stats("u min/max for comparison", u, null);
grfArrUtil.save(u, outputpicname+".flt");
grfArrUtil.stats("u final min/max", u, null);
grfUtil.copyscalein(ur, dpi);
grUtil.ppmsv(dpi, outputpicname);
} // relaxPic

} // DenseUtil
