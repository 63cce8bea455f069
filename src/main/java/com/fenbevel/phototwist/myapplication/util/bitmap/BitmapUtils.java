package com.fenbevel.phototwist.myapplication.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes pictures no larger than the views that show them need.
 */
public final class BitmapUtils
{
	private BitmapUtils()
	{

	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least as large as
	 * requested. For example, a 400x300 file asked for at 100x100 decodes at 200x150.
	 */
	public static Bitmap decodeSampledBitmapFromFile( String path, int reqWidth, int reqHeight )
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Reads only the size; this call returns no bitmap.
		BitmapFactory.decodeFile( path, options );

		int sampleSize = 1;
		// Sizes below 1 count as 1. An unreadable file reports a width of -1, so the loop never
		// runs and the sample size stays 1.
		while ( options.outWidth / ( sampleSize * 2 ) >= Math.max( reqWidth, 1 )
				&& options.outHeight / ( sampleSize * 2 ) >= Math.max( reqHeight, 1 ) )
		{
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile( path, options );
	}
}
