/*
 * Parses and rebuilds frame-sequence file names of the form base.FRAME.ext or base.FIRST-LAST.ext,
 * such as "/foo/bar/spark.0000-0010.cin". The constructor splits the path at its last two periods
 * into base path, frame field and extension, and the setters edit those parts. getFullPath,
 * getFullPathOfFrame and clone then reassemble names from them. Frame numbers are formatted
 * through one shared NumberFormat padded to four digits.
 */
package com.ellanix;

import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

public class DQFile implements Cloneable
	{
	/**
	 * The static block below sets this to zero-pad to four digits with no grouping separators, so
	 * 7 formats as "0007" and 12345 as "12345".
	 */
	private static NumberFormat nf = NumberFormat.getNumberInstance();

	// Example: "/foo/bar/spark.0000-0010.cin"
	private String	m_fullPath;		// e.g. "/foo/bar/spark.0000-0010.cin"
	private String	m_basePath;		// "/foo/bar/spark"
	private String	m_extension;	// "cin"
	private int		m_firstFrame;	// 0000
	private int		m_lastFrame;	// 0010 or first frame if range not present

	public void setBasePath(String basePath) { 	m_basePath = basePath; }
	public void setBaseFile(String baseFile) 
		{
		m_basePath = getBaseDir() + "/" + baseFile;
		}
	public String getBaseDir()
		{
		int slashPos = m_basePath.lastIndexOf('/');
		if(slashPos == -1)
			return "";
		else
			return m_basePath.substring(0, slashPos);
		}
	public String getBaseFile()
		{
		int slashPos = m_basePath.lastIndexOf('/');
		if(slashPos == -1)
			return m_basePath;
		else
			return m_basePath.substring(slashPos+1);
		}
	/**
	 * baseDir must be non-empty, since charAt(length-1) throws on an empty string; only one
	 * trailing slash is removed.
	 */
	public void setBaseDir(String baseDir) 
		{
		// remove trailing slash, if present
		if(baseDir.charAt(baseDir.length()-1) == '/')
			baseDir = baseDir.substring(0, baseDir.length()-1);

		m_basePath = baseDir + "/" + getBaseFile();
		}



	/**
	 * Built from the current parts rather than the constructor's path, so setter changes show up:
	 * one frame gives "spark.0000.cin", a range gives "spark.0000-0010.cin".
	 */
	public String getFullPath()
		{ 
		if( m_firstFrame == m_lastFrame )
			return m_basePath + "." +nf.format(m_firstFrame) + "." + m_extension;
		else
			return m_basePath + "." +nf.format(m_firstFrame)  + "-" + nf.format(m_lastFrame) + "." + m_extension;
		}
	public String toString() { return getFullPath(); }
	public String getBasePath() { 	return m_basePath; }
	public String getExtension() { 	return m_extension; }
	public void setExtension(String extension) { m_extension = extension; }
	public int getFirstFrame() { return m_firstFrame; }
	public int getLastFrame() { return m_lastFrame; }
	/**
	 * The count is inclusive: 0000-0010 gives 10 - 0 + 1 = 11.
	 */
	public int getNFrames() { return m_lastFrame - m_firstFrame + 1; }
	public void setFirstFrame(int firstFrame) {	m_firstFrame = firstFrame; }
	public void setLastFrame(int lastFrame) { m_lastFrame = lastFrame; }
	public String getFullPathOfFrame(int frame)
		{
		return m_basePath + "." + nf.format(frame) + "." + m_extension;
		}
	/**
	 * i is an offset from the first frame: with first frame 5, i = 2 names frame 7,
	 * "spark.0007.cin".
	 */
	public String getFullPathOfImage(int i) { return getFullPathOfFrame(m_firstFrame + i); }

	public Enumeration getFullPathsOfAllFrames()
		{
		Vector ret = new Vector();
		for(int i=m_firstFrame; i<=m_lastFrame; ++i)
			ret.addElement(getFullPathOfFrame(i));
		return ret.elements();
		}

	/**
	 * Any parse failure, including an empty string, is rethrown as BadDQFilenameException so
	 * callers see one exception type.
	 */
	private static int getFrame(String digStr) throws BadDQFilenameException
		{
		int ret = 0;
		try			{ ret = (new Integer(digStr)).intValue(); }
		catch(Exception e)	{ throw new BadDQFilenameException(new StringBuffer("Bad frame number: ").append(digStr).toString()); }
		return ret;
		}

	/**
	 * The copy is built by reparsing getFullPath(), so it reflects the current parts; if that name
	 * does not parse, null is returned instead of an exception.
	 */
	public Object clone()
		{	
		try							{	return new DQFile(getFullPath());	}
		catch(BadDQFilenameException e)	{	return null;								}
		}

	public DQFile(String path) throws BadDQFilenameException
		{
		m_fullPath = path;

		int lastDot 			= m_fullPath.lastIndexOf('.');
		if(lastDot == -1) throw new BadDQFilenameException("File name must contain two periods.");
		
		// Only the text before the last dot is searched, so the frame field is whatever lies
		// between the last two periods of the whole path.
		int penultimateDot 		= m_fullPath.substring(0, lastDot).lastIndexOf('.');
		if(penultimateDot == -1) throw new BadDQFilenameException("File name must contain two periods.");
		
		m_basePath  			= m_fullPath.substring(0, penultimateDot);
		m_extension 			= m_fullPath.substring(lastDot+1);
		String frameStr 		= m_fullPath.substring(penultimateDot+1, lastDot);

		// Is there a frame range?  "foo.0000-0001.cin"?
		int dash = frameStr.indexOf('-');
		// A dash separates first and last frame, and "5-2" is rejected. A leading dash leaves an
		// empty first part, which getFrame rejects.
		if(dash != -1)
			{
			m_firstFrame 	= getFrame(frameStr.substring(0, dash));
			m_lastFrame  	= getFrame(frameStr.substring(dash+1));
			if(m_lastFrame < m_firstFrame) throw new BadDQFilenameException("The last frame must not be before the first frame.");
			}
		else
			m_firstFrame = m_lastFrame = getFrame(frameStr);

		}

	static
		{
		nf.setMinimumIntegerDigits(4);
		nf.setParseIntegerOnly(true);
		nf.setGroupingUsed(false);
		}
	}
