package ncor;

import ZS.F2D;
import zlib.zliberror;

/**
 * Normalized correlation table: a zero-mean template cut from one picture,
 * matched (zero-mean normalized cross-correlation) at every position of a
 * search box in other pictures, directly or through an FFT.
 *
 * cor(img, template, search, step, useFFT, n):
 *   step	the sub-pixel step: after the best whole-pixel position is found,
 *		positions step apart within one pixel of it are tried too
 *		(1/3: the match is refined to thirds of a pixel); step >= 1 or <= 0: none.
 *   n		the largest search box side (pixels) the table's work buffer is
 *		made for; a larger search box is an error (errorCheck).
 * Errors are kept in the table, as in C; errorCheck() stops on one.
 */
public class cor
{
    int xsize, ysize;		// picture the template was taken from
    int tw, th, nchan;		// template size
    float[] tmpl;		// zero-mean template, [(y*tw + x)*nchan + c]
    double tnorm;		// sqrt(sum tmpl^2)
    float step;
    boolean useFFT;
    int n;
    float[] score;		// n*n: score of each whole-pixel position
    double[][] tfft;		// per channel: FFT of the template padded to fftRows x fftCols
    int fftRows, fftCols;
    String err;

    public cor(corImage img, corBox template, corBox search, float step, boolean useFFT, int n)
    {
	this.step = step;
	this.useFFT = useFFT;
	this.n = n;
	xsize = img.xsize;
	ysize = img.ysize;
	nchan = img.nchan;
	tw = template.xmax - template.xmin + 1;
	th = template.ymax - template.ymin + 1;
	if (!inside(template, img) || tw < 1 || th < 1) {
	    err = "template box " + template + " not in the picture";
	    return;
	}
	if (search.xmax - search.xmin + 1 > n || search.ymax - search.ymin + 1 > n) {
	    err = "search box " + search + " larger than " + n;
	    return;
	}
	score = new float[n * n];

	tmpl = new float[tw * th * nchan];
	double ss = 0.;
	for (int c = 0; c < nchan; c++) {
	    double sum = 0.;
	    for (int y = 0; y < th; y++)
		for (int x = 0; x < tw; x++)
		    sum += img.pixels[(template.ymin + y) * img.stride + (template.xmin + x) * nchan + c];
	    float mean = (float)(sum / (tw * th));
	    for (int y = 0; y < th; y++)
		for (int x = 0; x < tw; x++) {
		    float v = img.pixels[(template.ymin + y) * img.stride + (template.xmin + x) * nchan + c] - mean;
		    tmpl[(y * tw + x) * nchan + c] = v;
		    ss += v * v;
		}
	}
	tnorm = Math.sqrt(ss);
	if (tnorm == 0.)
	    err = "template " + template + " is flat";
    }

    static boolean inside(corBox b, corImage img)
    {
	return b.xmin >= 0 && b.ymin >= 0 && b.xmax < img.xsize && b.ymax < img.ysize;
    }

    public void errorCheck()
    {
	if (err != null)
	    zliberror.error("cor: " + err + " (frame " + cortest.gPatFrame + ")");
    }

    /**
     * best template-sized window inside search: whole-pixel positions first
     * (direct or FFT), then the sub-pixel steps around the best one
     */
    public static corMatch correlate(cor c, corBox search, corImage img)
    {
	corMatch m = new corMatch();
	m.x = search.xmin;
	m.y = search.ymin;
	m.z = 0f;
	if (c.err != null)
	    return m;
	int sw = search.xmax - search.xmin + 1;
	int sh = search.ymax - search.ymin + 1;
	int nu = sw - c.tw + 1;
	int nv = sh - c.th + 1;
	if (!inside(search, img) || img.nchan != c.nchan || nu < 1 || nv < 1 || sw > c.n || sh > c.n) {
	    c.err = "search box " + search + " does not fit template " + c.tw + "x" + c.th + " in the picture";
	    return m;
	}

	if (c.useFFT)
	    fftScores(c, search, img, nu, nv);
	else
	    for (int v = 0; v < nv; v++)
		for (int u = 0; u < nu; u++)
		    c.score[v * nu + u] = ncc(c, img, search.xmin + u, search.ymin + v, 0f, 0f);

	int bu = 0, bv = 0;
	float best = -2f;
	for (int v = 0; v < nv; v++)
	    for (int u = 0; u < nu; u++)
		if (c.score[v * nu + u] > best) {
		    best = c.score[v * nu + u];
		    bu = u;
		    bv = v;
		}
	int bx = search.xmin + bu, by = search.ymin + bv;
	float fx = 0f, fy = 0f;

	// sub-pixel: steps of c.step within one pixel of the best position,
	// the shifted window (bilinear) staying inside the search box
	int k = (c.step > 0f && c.step < 1f) ? Math.round(1f / c.step) - 1 : 0;
	for (int j = -k; j <= k; j++)
	    for (int i = -k; i <= k; i++) {
		if (i == 0 && j == 0)
		    continue;
		if ((i < 0 && bu == 0) || (i > 0 && bu == nu - 1) || (j < 0 && bv == 0) || (j > 0 && bv == nv - 1))
		    continue;
		float dx = i * c.step, dy = j * c.step;
		int x0 = (int)Math.floor(bx + dx), y0 = (int)Math.floor(by + dy);
		float z = ncc(c, img, x0, y0, bx + dx - x0, by + dy - y0);
		if (z > best) {
		    best = z;
		    fx = dx;
		    fy = dy;
		}
	    }
	m.x = bx + fx;
	m.y = by + fy;
	m.z = best;
	return m;
    }

    /** correlation of the template with the window at (x0+fx, y0+fy), 0 <= fx,fy < 1, bilinear */
    static float ncc(cor c, corImage img, int x0, int y0, float fx, float fy)
    {
	int nch = c.nchan;
	float[] w = new float[c.tw * c.th * nch];
	for (int y = 0; y < c.th; y++)
	    for (int x = 0; x < c.tw; x++)
		for (int ch = 0; ch < nch; ch++) {
		    int p = (y0 + y) * img.stride + (x0 + x) * nch + ch;
		    float a = img.pixels[p];
		    if (fx > 0f)
			a += fx * (img.pixels[p + nch] - a);
		    if (fy > 0f) {
			float b = img.pixels[p + img.stride];
			if (fx > 0f)
			    b += fx * (img.pixels[p + img.stride + nch] - b);
			a += fy * (b - a);
		    }
		    w[(y * c.tw + x) * nch + ch] = a;
		}
	double num = 0., var = 0., sq = 0.;
	for (int ch = 0; ch < nch; ch++) {
	    double sum = 0.;
	    for (int i = ch; i < w.length; i += nch)
		sum += w[i];
	    double mean = sum / (c.tw * c.th);
	    for (int i = ch; i < w.length; i += nch) {
		double d = w[i] - mean;
		num += d * c.tmpl[i];
		var += d * d;
		sq += (double)w[i] * w[i];
	    }
	}
	if (var <= 1e-9 * sq)	// flat window
	    return 0f;
	return (float)(num / (c.tnorm * Math.sqrt(var)));
    }

    /**
     * the same scores as ncc at whole-pixel positions: numerator sum(window*tmpl)
     * (tmpl is zero-mean) through an FFT, window variances from summed-area tables
     */
    static void fftScores(cor c, corBox search, corImage img, int nu, int nv)
    {
	int sw = search.xmax - search.xmin + 1;
	int sh = search.ymax - search.ymin + 1;
	int rows = 1, cols = 1;
	while (rows < sh) rows <<= 1;
	while (cols < sw) cols <<= 1;
	int nch = c.nchan;
	if (c.tfft == null || rows != c.fftRows || cols != c.fftCols) {
	    c.tfft = new double[nch][];
	    for (int ch = 0; ch < nch; ch++) {
		double[] t = new double[rows * cols];
		for (int y = 0; y < c.th; y++)
		    for (int x = 0; x < c.tw; x++)
			t[y * cols + x] = c.tmpl[(y * c.tw + x) * nch + ch];
		c.tfft[ch] = F2D.fourier(t, rows, cols);
	    }
	    c.fftRows = rows;
	    c.fftCols = cols;
	}

	double[] num = new double[nu * nv];
	double[] var = new double[nu * nv];
	double[] sqs = new double[nu * nv];
	int N = c.tw * c.th;
	for (int ch = 0; ch < nch; ch++) {
	    double[] a = new double[rows * cols];
	    double[] s1 = new double[(sh + 1) * (sw + 1)];	// summed-area tables of I and I^2
	    double[] s2 = new double[(sh + 1) * (sw + 1)];
	    for (int y = 0; y < sh; y++)
		for (int x = 0; x < sw; x++) {
		    double v = img.pixels[(search.ymin + y) * img.stride + (search.xmin + x) * nch + ch];
		    a[y * cols + x] = v;
		    int q = (y + 1) * (sw + 1) + x + 1;
		    s1[q] = v + s1[q - 1] + s1[q - sw - 1] - s1[q - sw - 2];
		    s2[q] = v * v + s2[q - 1] + s2[q - sw - 1] - s2[q - sw - 2];
		}
	    double[] fa = F2D.fourier(a, rows, cols);
	    double[] ft = c.tfft[ch];
	    for (int i = 0; i < fa.length; i += 2) {	// fa * conj(ft)
		double re = fa[i] * ft[i] + fa[i + 1] * ft[i + 1];
		double im = fa[i + 1] * ft[i] - fa[i] * ft[i + 1];
		fa[i] = re;
		fa[i + 1] = im;
	    }
	    double[] cc = F2D.fourierInverse(fa, rows, cols, true);
	    for (int v = 0; v < nv; v++)
		for (int u = 0; u < nu; u++) {
		    int q0 = v * (sw + 1) + u, q1 = (v + c.th) * (sw + 1) + u;
		    double sum = s1[q1 + c.tw] - s1[q1] - s1[q0 + c.tw] + s1[q0];
		    double sq = s2[q1 + c.tw] - s2[q1] - s2[q0 + c.tw] + s2[q0];
		    num[v * nu + u] += cc[v * cols + u];
		    var[v * nu + u] += sq - sum * sum / N;
		    sqs[v * nu + u] += sq;
		}
	}
	for (int i = 0; i < nu * nv; i++)
	    c.score[i] = var[i] <= 1e-9 * sqs[i] ? 0f : (float)(num[i] / (c.tnorm * Math.sqrt(var[i])));
    }

    /**
     * search box for the next frame: the same size, centred on the match as
     * the tracker leaves it (its x, y moved to the window's centre), clipped to the picture
     */
    public static corBox updateSearch(cor c, corMatch m, corBox search)
    {
	int w = search.xmax - search.xmin;
	int h = search.ymax - search.ymin;
	int xmin = Math.round(m.x) - w / 2;
	int ymin = Math.round(m.y) - h / 2;
	return new corBox(Math.max(xmin, 0), Math.min(xmin + w, c.xsize - 1),
			  Math.max(ymin, 0), Math.min(ymin + h, c.ysize - 1));
    }

    /** release the table's buffers */
    public static void finit(cor c)
    {
	c.tmpl = null;
	c.score = null;
	c.tfft = null;
    }
}
