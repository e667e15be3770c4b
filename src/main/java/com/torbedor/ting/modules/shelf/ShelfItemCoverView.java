/*
 * A composite cover tile for a shelf book. It inflates its own layout into itself and exposes
 * setters for the cover image, a listening marker and an update notice, so callers never touch the
 * child views.
 */
package com.torbedor.ting.modules.shelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tiger.unfamous.R;

public class ShelfItemCoverView extends RelativeLayout
{
	private ImageView ivCover;
	private ImageView ivListening;
	private View areaUpdateNotify;
	private TextView tvUpdateTip;
	
	/**
	 * Every constructor calls initialize, so the child view fields are set whether the view is
	 * created in code or from XML.
	 */
	public ShelfItemCoverView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initialize();
	}
	
	public ShelfItemCoverView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initialize();
	}
	
	public ShelfItemCoverView(Context context)
	{
		super(context);
		this.initialize();
	}	
	
	public void setCoverBitmap(Bitmap bitmap)
	{
		this.ivCover.setImageBitmap(bitmap);
	}
	
	public void setCoverBitmap(int resource)
	{
		this.ivCover.setImageResource(resource);;
	}
	
	public void setIsListening(boolean isListening)
	{
		if (isListening)
		{
			this.ivListening.setImageResource(R.drawable.listenning);
			this.ivListening.setVisibility(RelativeLayout.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the marker's space in the layout, unlike the GONE used for the
			// update notice; the image is cleared while hidden and set again on the next show.
			this.ivListening.setVisibility(RelativeLayout.INVISIBLE);
			this.ivListening.setImageBitmap(null);
		}
	}
	
	private void initialize() 
	{
		View rootLayout = LayoutInflater.from(this.getContext()).inflate(R.layout.ctl_shelfcover_view, this);
		this.ivCover = (ImageView) rootLayout.findViewById(R.id.ivCover);
		this.ivListening = (ImageView) rootLayout.findViewById(R.id.ivListening);
		this.areaUpdateNotify = rootLayout.findViewById(R.id.areaUpdateNotify);
		this.tvUpdateTip = (TextView)rootLayout.findViewById(R.id.tvUpdateTip);
	}
	
	public void showUpdatedTipArea(String textTip)
	{
		this.tvUpdateTip.setText(textTip);
		this.areaUpdateNotify.setVisibility(RelativeLayout.VISIBLE);
	}
	
	public void hideUpdatedTipArea()
	{
		this.areaUpdateNotify.setVisibility(RelativeLayout.GONE);
	}
}
