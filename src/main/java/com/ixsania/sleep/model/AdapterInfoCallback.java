/*
 * Callback through which an adapter reports whether its layout is now open.
 */
package com.ixsania.sleep.model;

public interface AdapterInfoCallback {
	void isLayoutChanged(boolean isOpen);
}
