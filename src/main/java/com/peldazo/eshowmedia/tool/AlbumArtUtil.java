package com.peldazo.eshowmedia.tool;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cover pictures of songs from the media store.
 */
public class AlbumArtUtil
{
	private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

	private static final int FULL_SIZE = 600;

	private static final int SMALL_SIZE = 100;

	private static final int DEFAULT_COLOR = 0xFF455A64;

	/**
	 * The album's art, else the song's embedded art, else (with allowDefault) a plain square of
	 * FULL_SIZE or SMALL_SIZE px; null when there is none and no default is allowed. Large art is
	 * decoded at a reduced size that keeps both sides at least FULL_SIZE or SMALL_SIZE px.
	 */
	public static Bitmap getAlbumArt(Context context, long songId, long albumId, boolean allowDefault, boolean small)
	{
		int size = small ? SMALL_SIZE : FULL_SIZE;
		Bitmap bitmap = null;
		if (albumId >= 0)
		{
			bitmap = decode(context, ContentUris.withAppendedId(ALBUM_ART_URI, albumId), size);
		}
		if (bitmap == null && songId >= 0)
		{
			bitmap = decode(context, Uri.parse("content://media/external/audio/media/" + songId + "/albumart"), size);
		}
		if (bitmap == null && allowDefault)
		{
			bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(DEFAULT_COLOR);
		}
		return bitmap;
	}

	private static Bitmap decode(Context context, Uri uri, int size)
	{
		ContentResolver resolver = context.getContentResolver();
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = resolver.openInputStream(uri);
			if (in == null)
			{
				return null;
			}
			try
			{
				BitmapFactory.decodeStream(in, null, options);
			}
			finally
			{
				in.close();
			}
			if (options.outWidth <= 0 || options.outHeight <= 0)
			{
				return null;
			}
			int sample = 1;
			while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size)
			{
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			in = resolver.openInputStream(uri);
			if (in == null)
			{
				return null;
			}
			try
			{
				return BitmapFactory.decodeStream(in, null, options);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException | SecurityException e)
		{
			// No art stored for this id, or no permission to read it.
			return null;
		}
	}
}
