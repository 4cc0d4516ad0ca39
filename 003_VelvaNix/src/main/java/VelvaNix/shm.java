/*
 * Wraps native pixel buffers behind the gr interface. A static initializer loads the native "shm"
 * library and creates a single server. The server's init, finit, openc and nopenc call static
 * native methods; openc and nopenc get back up to MAXBUFS buffer handles and wrap each handle in
 * an shm instance. Each instance caches its resolution and takes a native scratch row when it is
 * built, then passes its handle to native methods for every pixel read and write.
 */
package VelvaNix;

import GR.gr;
import GR.velvanix;

public class shm implements gr
{
  static final int MAXBUFS = 20;
  static final boolean trace = true;
  
  static public class
  server implements velvanix
  {
    public void 
    init()
    {shm._init();}

    public void 
    finit()
    {shm._finit();}

    public gr[]
    openc()
    {
      int[] bufs = new int[MAXBUFS];
      // The native call fills bufs with handles and returns how many it wrote, and only that many
      // shm objects are built.
      int n = shm._openc(bufs, MAXBUFS);
      gr[] grs = new gr[n];

      for(int i=0; i<n; i++) {
	grs[i] = new shm(bufs[i]);
      }
      return grs;
    }

    public gr[]
    nopenc(String bufname)
    {
      int[] bufs = new int[MAXBUFS];
      int n = shm._nopenc(bufname, bufs, MAXBUFS);
      System.out.println("_nopenc " + bufname + " -> " + n + " bufs");

      gr[] grs = new gr[n];

      for(int i=0; i<n; i++) {
	System.out.println("building buffer #" + i + ": " + bufs[i]);
	System.out.flush();
	grs[i] = new shm(bufs[i]);
      }
      return grs;
    }
  }

  public server
  getServer()
  {return _server;}

  static server _server;

  /**
   * Runs once when the class loads, so the library is loaded before any native call and before
   * getServer can return a server.
   */
  static
  {
    System.out.println("shm loading...");
    System.loadLibrary("shm");
    System.out.println("shm done loading.");
    _server = new server();
  }

  private int 
  _bufp = 0;

  private int
  _tmpbufp;

  private static final float
  SCALEUP = 16.058823f;

  private static final float 
  SCALEDOWN = 0.062271062f;

  int
  _xres;

  int
  _yres;

  public
  shm(int bufp)
  {
    System.out.println("new shm: " + bufp);
    _bufp = bufp;

    // The resolution is fetched once here; xres, yres, isvisible and toString read these cached
    // values.
    _xres = _xres_(_bufp);
    _yres = _yres_(_bufp);

    // A scratch row from the native side, held per instance and passed to every rdblk and wrblk
    // call.
    _tmpbufp = _allocrow(_bufp);

    if(trace) {
      System.out.println("snared buffer " + name());
      System.out.flush();
    }
  }

  public String
  name()
  {return _name_(_bufp);}

  public int
  xres()
  {return _xres;}

  public int
  yres()
  {return _yres;}

  public String
  toString()
  {return "[gr "+name()+" "+_xres+","+_yres+"]";}

  public final boolean
  isvisible(int x, int y)
  {
    // The bounds are half-open, so for a 640 by 480 buffer x runs from 0 to 639 and y from 0 to
    // 479.
    return(x >= 0 &&x < _xres && y >= 0 && y < _yres);
  }

  public short[]
  allocrow()
  {
    // Sized to one row of _xres shorts on the Java heap, separate from the native _tmpbufp row.
    short[] buf = new short[_xres];
    return buf;
  }

  public void
  print()
  {
    System.out.println("shm["+name()+","+xres()+","+yres()+"]");
  }

  public int
  rd(int x, int y)
  {return _rd(_bufp, x, y);}

  public void
  wr(int x, int y, int c)
  {_wr(_bufp, x, y, c);}

  public void
  rdblk(int x, int y, int w, int h, short[] buf)
  {_rdblk(_bufp, x, y, w, h, buf, _tmpbufp);}

  public void
  wrblk(int x, int y, int w, int h, short[] buf)
  {_wrblk(_bufp, x,y, w, h, buf, _tmpbufp);}

  /**
   * The colour is scaled by SCALEDOWN and truncated toward zero before the fill, so c=1000 gives
   * 62.27, which is passed as 62.
   */
  public void
  setblk(int x, int y, int w, int h, short c)
  {_setblk(_bufp, x, y, w, h, (int)(SCALEDOWN * c));}

  public gr[]
  make(String prefix, int xres, int yres, int ncomp)
  {
    return null;
  }

  static native void
  _init();

  static native void
  _finit();

  static native int
  _openc(int[] buffer, int bufsize);

  static native int
  _nopenc(String prefix, int[] buffer, int bufsize);

  native String
  _name_(int bufp);

  native int
  _xres_(int bufp);

  native int
  _yres_(int bufp);

  native int
  _rd(int bufp, int x, int y);

  native void
  _wr(int bufp, int x, int y, int c);

  native void
  _rdblk(int bufp, int x, int y, int w, int h, short buf[], int tmpbufp);

  native void
  _wrblk(int bufp, int x, int y, int w, int h, short buf[], int tmpbufp);

  native void
  _setblk(int bufp, int x, int y, int w, int h, int c);

  native int
  _allocrow(int bufp);

  native int
  _sync_current(int bufp);
}
