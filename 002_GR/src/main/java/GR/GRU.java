/*
 * Drawing and filling helpers for GR buffers. The cursor and box routines clamp their ends to the
 * buffer and then call the clipping linedraw. The callback linedraw walks the same stepped path
 * without clipping and hands each point to the caller. fill resets a shared static window to the
 * whole buffer, then fill1 runs a scanline flood fill using a preallocated static stack of row
 * segments, so only one fill may run at a time.
 */
package GR;

import zlib.zliberror;

//-----------------------------------------------------------------------------
// some gr buffer utilities
//-----------------------------------------------------------------------------
public class GRU {

  static final boolean verbose = true;
  static final boolean verbose2 = false;

  //-----------------------------------------------------------------------------
  // linedraw
  // integer only linedraw must take 0.5 offset at 45 degs...
  //-----------------------------------------------------------------------------
  static class point {
    int x,y;
  }

  //-------------------------------------------------------------------------
  // draw a simple cursor
  //-------------------------------------------------------------------------
  public static void cursor(GR_2 fp, int x, int y, int color, int size) {
    int lo,hi;
    lo = x-size; if(lo < 0) lo = 0;
    hi = x+size; if(hi >= GR_2.xres(fp)) hi = GR_2.xres(fp)-1;
    linedraw(fp,lo,y,hi,y,color);
    lo = y-size; if(lo < 0) lo = 0;
    hi = y+size; if(hi >= fp.yres()) hi = fp.yres()-1;
    linedraw(fp,x,lo,x,hi,color);
  }
  //-------------------------------------------------------------------------
  // draw a simple box
  //-------------------------------------------------------------------------
  public static void box(GR_2 fp, int x, int y, int color, int size) {
    int left,right,top,bottom;
    left = x-size; if(left  < 0) left  = 0;
    right= x+size; if(right >= GR_2.xres(fp))  right = GR_2.xres(fp)-1;
    top  = y-size; if(top   < 0) top  = 0;
    bottom=y+size; if(bottom >= fp.yres()) bottom = fp.yres()-1;
    linedraw(fp,left,  top,    right, top,    color);
    linedraw(fp,left,  bottom, right, bottom, color);
    linedraw(fp,left,  bottom,  left, top,    color);
    linedraw(fp,right, bottom,  right,top,    color);
  }
  //-------------------------------------------------------------------------
  // fast linedraw routine
  // clips each pixel to the buffer, draws between supplied endpoints
  //-------------------------------------------------------------------------
  public static int linedraw(gr fp, int x1, int y1, int x2, int y2, int pv) {
    int steps, dx,dy,x,y;
    float xdel,ydel,slope,rem;
    int xres,yres;

    xdel = x2-x1; ydel = y2-y1;
    if(xdel == 0 && ydel == 0) return -1; // degenerate line
    dx = xdel > 0 ? +1 : -1;
    dy = ydel > 0 ? +1 : -1;
    x = x1; y = y1;
    rem = 0.5f; // kludge start value to make 45deg line in integer x,y space
                // work
    xres = fp.xres(); yres = fp.yres();
    if(y >= 0 && y < yres && x >= 0 && x < xres) fp.wr(x,y,pv);
    // Equal |xdel| and |ydel| take the y branch; slope 1 then steps both axes every iteration,
    // giving a true diagonal.
    if(Math.abs(xdel) > Math.abs(ydel)) { // x dominates
      steps = (int)Math.abs(xdel);
      slope = Math.abs(ydel)/Math.abs(xdel);
      for(int i=1;i<=steps;i++) {
        rem = rem+slope;
        if(rem >= 1.0f) {
          y = y+dy;
          rem = rem-1.0f;
        }
        x=x+dx;
        if(y >= 0 && y < yres && x >= 0 && x < xres) fp.wr(x,y,pv);
      }
    } else {                              // y dominates
      steps = (int)Math.abs(ydel);
      slope = Math.abs(xdel)/Math.abs(ydel);
      for(int i=1;i<=steps;i++) {
        rem = rem+slope;
        if(rem >= 1.0f) {
          x = x+dx;
          rem = rem-1.0f;
        }
        y=y+dy;
        if(y >= 0 && y < yres && x >= 0 && x < xres) fp.wr(x,y,pv);
      }
    }
    return 0;
  }
  //----------------------------------------------------------------------------
  // general purpose call back line draw
  //    call cb for each pixel in line from (x1,y1) to (x2,y2)
  // cb can terminate scan by returning false
  //----------------------------------------------------------------------------
  public static interface linedrawCB {
    public boolean call(GR_2 gr, int x, int y); // cb, return false for early exit
  }
  /**
   * Calls cb steps+1 times, endpoints included, and advances the error term after each call; its
   * pixels match the clipping version, but no bounds check is made, so cb must handle coordinates
   * outside the buffer.
   */
  public static final void linedraw(GR_2 gr, int x1, int y1, int x2, int y2,
                                    linedrawCB cb) {
    int xdel = x2-x1;
    int ydel = y2-y1;
    if (xdel == 0 && ydel == 0) return;         // degenerate line
    int dx = xdel > 0 ? +1 : -1;
    int dy = ydel > 0 ? +1 : -1;
    int x  = x1;
    int y  = y1;
    float rem = 0.5f; // kludge start value to make 45deg line in integer x,y space
                      // work
    if(Math.abs(xdel) > Math.abs(ydel)) {    // x dominates
      int steps = Math.abs(xdel);
      float slope = (float)Math.abs(ydel)/Math.abs(xdel);
      for(int i=0;i<=steps;i++) {
        if(!cb.call(gr, x,y)) return;
        x += dx;
        rem += slope;
        if(rem >= 1.0f) { y += dy; rem -=  1.0f; }
      }
    } else {                                 // y dominates
      int steps = Math.abs(ydel);
      float slope = (float)Math.abs(xdel)/Math.abs(ydel);
      for(int i=0;i<=steps;i++) {
        if(!cb.call(gr, x,y)) return;
        y += dy;
        rem += slope;
        if(rem >= 1.0f) { x += dx; rem -=  1.0f; }
      }
    }
  }

  //-------------------------------------------------------------------------
  // fast scan converted fill alg.
  //-------------------------------------------------------------------------
  static class fillWindow {
    int x0,y0,x1,y1;
  }
  static class fillSegment {
    /**
     * y is the row already filled, xl..xr the filled span on it, and dy the direction of the row
     * still to scan; all are short, so coordinates must stay within the short range.
     */
    short y, xl,xr, dy;
  }
  final static int STACKMAX = 10000;
  static int gSp = 0;
  static fillSegment[] gStack;
  static {
    gStack = new fillSegment[STACKMAX];
    for(int i =0;i<STACKMAX;i++) gStack[i] = new fillSegment();
  }
  static fillWindow gWin = new fillWindow();

  static void push(int y, int xl, int xr, int dy) {
    zliberror.assert_(gSp < STACKMAX);
    // Segments whose next row y+dy lies outside the window are dropped here, so fill1 never scans
    // rows beyond it.
    if(y+dy < gWin.y0 || y+dy > gWin.y1) return;
    fillSegment sp = gStack[gSp];
    sp.y = (short)y; sp.xl = (short)xl; sp.xr = (short)xr; sp.dy = (short)dy;
    gSp += 1;
  }
  static fillSegment pop() {
    gSp -= 1;
    return gStack[gSp];
  }

  static void fill1(GR_2 fp, int x, int y, short nv) {
    int ov,l,x2;
    fillSegment sp;
    x2=l=0;
    // The stack is static and shared, so it is reset at the start of each fill.
    gSp = 0; // clear stack
    if(x < gWin.x0 || x > gWin.x1 || y < gWin.y0 || y > gWin.y1) return;
    ov = GR_2.rd(fp,x,y);
    // Needed to stop the loop: if nv equalled ov, filled pixels would still match and be scanned
    // again.
    if(ov == nv) return;
    // Seeds two segments; popped in reverse order, the second scans row y and the first scans row
    // y+1.
    push(y,x,x,1);
    push(y+1,x,x,-1);
    while(gSp > 0) {
      sp = pop();
      int dy = (int)sp.dy;
      y = (int)sp.y + dy;
      int x1 = (int)sp.xl;
      x2 = (int)sp.xr;
      // scan left from x1
      for(x=x1;x >= gWin.x0 && GR_2.rd(fp,x,y) == ov;x--) {
        GR_2.wr(fp,x,y,nv);
      }
      boolean skip = false;
      // If x1 itself was not ov, nothing was filled to the left and the code jumps to searching
      // rightward for the next run.
      if(x >= x1) skip = true; else {
        l = x+1;
        if(l < x1) {
          // A run that extends left past the parent span can leak back around, so that part is
          // also queued in the opposite direction.
          push(y,l,x1-1,-dy);
        }
        x = x1+1;
      }
      do {
        if(skip==false) {
          for(;x <= gWin.x1 && GR_2.rd(fp,x,y) == ov; x++) {
            GR_2.wr(fp,x,y,nv);
          }
          push(y,l,x-1,dy);
          // Likewise a run overhanging the parent span on the right is queued in the opposite
          // direction.
          if(x > x2+1) {
            push(y,x2+1,x-1,-dy);
          }
        }
        skip = false;
        // Skips pixels that do not match up to x2; l becomes the start of the next run, and the
        // loop continues while it lies within the parent span.
        for(x++;x <= x2 && GR_2.rd(fp,x,y) != ov; x++);
        l = x;
      } while(x <= x2);
    }
  }
  //------------------------------------------------------------------------
  // fill
  // flood fill from (x,y) with nv, window set to the whole buffer
  //------------------------------------------------------------------------
  public static void fill(GR_2 fp, int x, int y, short nv) {
    // Sets the window to the whole buffer before every fill, since fill1 and push read only gWin.
    gWin.y0 = 0; gWin.x0 = 0;
    gWin.x1 = GR_2.xres(fp)-1; gWin.y1 = fp.yres()-1;
    fill1(fp,x,y,nv);
  }

}
