/*
 * Tracks points through a frame sequence with the ncor normalized-correlation library.
 * getTrajectories hands each point to trackOnePoint, which builds a correlation table from a
 * template window cut from frame 0 around the point. It then correlates that table against every
 * frame in turn, including frame 0, moving the search window after each match. Each frame is
 * wrapped as a one-channel corImage over the frame's float data. Every frame must share frame 0's
 * column and row offsets, which trackOnePoint asserts.
 */
package com.ellanix.ImageMatch;

import com.ellanix.ImageTransform.PointFloat;

import java.awt.Point;
import java.util.ArrayList;

import ncor.cor;
import ncor.corBox;
import ncor.corImage;
import ncor.corMatch;
import ncor.cortest;

import zlib.cstdio;
import zlib.zliberror;

/**
 * Tracks a set of feature points on a set of frames
 * using the ncor normalized correlation library
 */
public class NormCorrelationTracker
{	
	static final int subpixel = 3;
	ImageMatchData _imd[]; // input
	int _matchSize;
	int _searchSize;
	boolean _matchOriginal;
	boolean _useFFT;

	public TrajectoryResult[] getTrajectories(Point passedPoints[])
	{
		ArrayList<TrajectoryResult> al = new ArrayList<TrajectoryResult>();
		
		// Stops at the first null entry, so points after a null are not tracked and the result can
		// be shorter than the input.
		for(int i=0; i < passedPoints.length && passedPoints[i] != null; i++)
		{
			System.out.println("Tracking point " + i + "/" + passedPoints.length);
			al.add(trackOnePoint(passedPoints[i]));
		}
		TrajectoryResult returner[] = new TrajectoryResult[al.size()];
		
		return al.toArray(returner);
	}
	
	
	TrajectoryResult trackOnePoint(Point p) {
		zliberror.assert_(_imd != null);
		zliberror.assert_(p != null);
		corImage tmplImg = setupImage(0);
		ImageMatchData imd = _imd[0];
		int col = imd.getCol(); // x offset
		int row = imd.getRow(); // y offset
		int maxCol = imd.getMaxCol();
		int maxRow = imd.getMaxRow();
		int x,y;
		corBox tmplWin, matchWin;
		
		/* Set the region in the template (relative to the template) */
		/* from which to extract model statistics */
		int hsz = _matchSize / 2;
		int hszS = _searchSize / 2;
		// Window coordinates are relative to the frame, clipped at 0 and at getMaxCol/getMaxRow.
		x = p.x - hsz - col;
		if(x < 0)
			x = 0;
		int maxX = p.x + hsz - col;
		if(maxX > maxCol)
			maxX = maxCol;
		y = p.y - hsz - row;
		if(y < 0)
			y = 0;
		int maxY = p.y + hsz - row;
		if(maxY > maxRow)
			maxY = maxRow;
		tmplWin = new corBox(x, maxX, y, maxY);
		// Zero unless clipping at the low edge shifted the window; e.g. p.x=3, hsz=5, col=0 clips
		// x to 0 and gives cutX=-2, which is added to the matched position below.
		int cutX = p.x - hsz - col - x, cutY = p.y - hsz - row - y; // p from the template's centre where the edge cut it

		/* Then set the region in the second image in which to search */
		x = p.x - hszS - col;
		if(x < 0)
			x = 0;
		int matchMaxX = p.x + hszS - col;
		if(matchMaxX > maxCol)
			matchMaxX = maxCol;
		y = p.y - hszS - row;
		if(y < 0)
			y = 0;
		int matchMaxY = p.y + hszS - row;
		if(matchMaxY > maxRow)
			matchMaxY = maxRow;
		matchWin = new corBox(x, matchMaxX, y, matchMaxY);
		System.out.println("patbox = "+ tmplWin + " searchWin = " + matchWin);


		/* Create the template table */
		cor ctab = new cor(tmplImg, tmplWin, matchWin, 0.33333333f, _useFFT, 501);
		ctab.errorCheck();
		int frames = _imd.length;

		TrajectoryResult tr = new TrajectoryResult();
		tr.cost = 0f;
		tr.worstCost = 0f;
		tr.trajectory = new PointFloat[frames];
		
		for(int f=0; f < frames; f++)
		{
			imd = _imd[f];
			zliberror.assert_(col == imd.getCol());
			zliberror.assert_(row == imd.getRow());
			cortest.gPatFrame = f;
			corMatch match = cor.correlate(ctab, matchWin, setupImage(f));
			ctab.errorCheck();
			if (match.z < 0.9f) cstdio.printf("TRACKING FAILED AT FRAME %d\n", f);
			// The match is relative to the frame, so adding the offset and hsz gives absolute
			// template-centre coordinates.
			match.x = col + match.x + hsz;
			match.y = row + match.y + hsz;
			tr.trajectory[f] = new PointFloat(match.x + cutX, match.y + cutY);
			// A z near 1 is a strong match, so e = 1 - z; tr.cost is the sum over all frames, not
			// a mean.
			float e = 1.0f - match.z;
			tr.cost = tr.cost + e;
			if (e > tr.worstCost) tr.worstCost = e;
			// The next frame's search window follows this match.
			matchWin = cor.updateSearch(ctab, match, matchWin);
		}
		cor.finit(ctab);
		return tr;
	}

	private corImage setupImage(int frame)
	{
		ImageMatchData imd = _imd[frame];
		corImage img = new corImage();
		img.xsize = imd.getW();
		img.ysize = imd.getH();
		img.nchan = 1;
		// Stride equals the width because there is one channel.
		img.stride = img.xsize * img.nchan;
		img.pixels = imd.getData();
		return img;
	}

	public NormCorrelationTracker(ImageMatchData frameData[], 
			int matchSize, int searchSize, boolean matchOriginal,
			boolean useFFT)
	{
		System.out.println("called NormCorrelationTracker constructor");
		_imd = frameData;
		_matchSize = matchSize;
		_searchSize = searchSize;
		_matchOriginal = matchOriginal;
		_useFFT = useFFT;
		System.out.println("nctracker usefft="+_useFFT);
		if (!_matchOriginal)
		{
			System.err.println("match successive not yet implemented for normalized cor");
			System.exit(1);
		}
	}

}
