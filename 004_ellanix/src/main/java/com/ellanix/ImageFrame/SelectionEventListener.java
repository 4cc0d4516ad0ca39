/*
 * Callback the panel invokes on every click-driven selection change.
 */
package com.ellanix.ImageFrame;

public interface SelectionEventListener
{
	void selectionEvent(SelectionEvent se);
}
