/*
 * Carries four integer coordinates and the ImagePanel passed in as who to
 * DragEventListener.mouseDragged. All five values are set once in the constructor and are only
 * read afterwards.
 */
package com.ellanix.ImageFrame;

public class DragEvent
{
    private int m_mpx, m_mpy, m_mrx, m_mry;
    private ImagePanel m_who;


    public int getMPX()
    {
        return m_mpx;
    }
    public int getMPY()
    {
        return m_mpy;
    }

    public int getMRX()
    {
        return m_mrx;
    }
    public int getMRY()
    {
        return m_mry;
    }

    public ImagePanel getWho()
    {
        return m_who;
    }

    public DragEvent(int mpx, int mpy, int mrx, int mry, ImagePanel who)
    {
        m_mpx = mpx;
        m_mpy = mpy;
        m_mrx = mrx;
        m_mry = mry;
        m_who = who;
    }

}
