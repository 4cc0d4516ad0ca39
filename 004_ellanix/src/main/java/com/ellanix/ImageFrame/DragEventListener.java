/*
 * Callback interface with one method that receives a DragEvent.
 */
package com.ellanix.ImageFrame;

public interface DragEventListener {
    void mouseDragged(DragEvent de);
}
