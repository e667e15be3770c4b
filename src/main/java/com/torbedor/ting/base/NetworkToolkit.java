/*
 * Reports internet availability by returning a fixed true value to every caller.
 */
package com.torbedor.ting.base;

public class NetworkToolkit {

	public static boolean hasInternetAvaliable() {
		
		boolean b = true;
		
		return b;
	}
}
