package com.peldazo.eshowmedia.tool;

import android.content.Context;

public class DisplayUtil
{
	/**
	 * Width in pixels of the display area the context's resources describe.
	 */
	public static int getScreenWidth(Context context)
	{
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context)
	{
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
