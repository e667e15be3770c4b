package com.torbedor.ting.res;

public class R
{
	public static tiger.unfamous.R.array array;
	public static tiger.unfamous.R.attr attr;
	public static tiger.unfamous.R.anim anim;
	public static tiger.unfamous.R.color color;
	public static tiger.unfamous.R.dimen dimen;
	public static tiger.unfamous.R.drawable drawable;
	public static tiger.unfamous.R.id id;
	public static tiger.unfamous.R.integer integer;
	public static tiger.unfamous.R.layout layout;
	public static tiger.unfamous.R.raw raw;
	public static tiger.unfamous.R.string string;
	public static tiger.unfamous.R.style style;
	public static tiger.unfamous.R.styleable styleable;
}
