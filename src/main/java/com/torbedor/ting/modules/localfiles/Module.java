/*
 * Plain holder for a module entry's ids, text, gravity and two flags that start false.
 */
package com.torbedor.ting.modules.localfiles;

public class Module 
{
	public int mModuleId;
	
	public int mSrcImageId;
	
	public CharSequence mShowContent;
	
	public int mBackgroundId;
	
	public int mGravity;
	
	public boolean isEnDisable = false;
	
	public boolean isChecked = false;
	
}
