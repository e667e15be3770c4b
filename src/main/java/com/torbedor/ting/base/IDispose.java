/*
 * Declares dispose(), one hook for releasing an object's resources.
 */
package com.torbedor.ting.base;

public interface IDispose {

	/** 析构，回收资源等。 */
	public void
	dispose();
}
