/*
 * One pop-up menu entry: label, image resource, id, and a visibility that PopMenu can change.
 */
package com.torbedor.ting.modules.localfiles;

import android.view.View;

public class MenuItem 
{
	public String mName;
	
	public int mImageId;
	
	public int mId;
	
	public int mVisibility = View.VISIBLE;

	public MenuItem(String name,int imageid,int id)
	{
		mName = name;
		mImageId = imageid;
		mId = id;
	}
}
