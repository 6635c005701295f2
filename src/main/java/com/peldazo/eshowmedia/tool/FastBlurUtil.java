package com.peldazo.eshowmedia.tool;

import android.graphics.Bitmap;

/**
 * Box blur: each pixel becomes the mean of the (2 * radius + 1) pixels around it, first along the
 * rows, then along the columns; edge pixels are repeated past the border.
 */
public class FastBlurUtil
{
	/**
	 * Blurs into sentBitmap itself when canReuseInBitmap is set and it is mutable, otherwise into
	 * an ARGB_8888 copy, and returns the blurred bitmap.
	 */
	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap)
	{
		Bitmap bitmap;
		if (canReuseInBitmap && sentBitmap.isMutable())
		{
			bitmap = sentBitmap;
		}
		else
		{
			bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1)
		{
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] transposed = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		// Each pass blurs rows and writes them as columns, so two passes cover both directions.
		blurRows(pixels, transposed, w, h, radius);
		blurRows(transposed, pixels, h, w, radius);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	private static void blurRows(int[] in, int[] out, int w, int h, int radius)
	{
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++)
		{
			int row = y * w;
			int a = 0;
			int r = 0;
			int g = 0;
			int b = 0;
			for (int i = -radius; i <= radius; i++)
			{
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < w; x++)
			{
				out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				// Slide the window one pixel: add the pixel entering, drop the one leaving.
				int pIn = in[row + Math.min(x + radius + 1, w - 1)];
				int pOut = in[row + Math.max(x - radius, 0)];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
