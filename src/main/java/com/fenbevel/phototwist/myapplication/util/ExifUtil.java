package com.fenbevel.phototwist.myapplication.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

/**
 * Turns decoded photos upright by the EXIF orientation of their file.
 */
public final class ExifUtil
{
	private ExifUtil()
	{

	}

	/**
	 * Returns the bitmap turned and mirrored as the file's EXIF orientation says, or the same
	 * bitmap when the file has no orientation to apply.
	 */
	public static Bitmap rotateBitmap( String path, Bitmap bitmap )
	{
		int orientation;
		try
		{
			// A file without the tag reads as normal and falls to default, which returns the
			// bitmap as given.
			orientation = new ExifInterface( path ).getAttributeInt( ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL );
		}
		catch ( IOException e )
		{
			// An unreadable file leaves the bitmap as decoded instead of failing.
			Log.d( "phototwist", "Can't read EXIF of " + path, e );
			return bitmap;
		}

		Matrix matrix = new Matrix();
		switch ( orientation )
		{
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.setScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.setRotate( 180 );
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.setScale( 1, -1 );
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				// TRANSPOSE and TRANSVERSE are a quarter turn followed by a horizontal mirror.
				matrix.setRotate( 90 );
				matrix.postScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.setRotate( 90 );
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate( -90 );
				matrix.postScale( -1, 1 );
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.setRotate( -90 );
				break;
			default:
				return bitmap;
		}
		// A null bitmap gives null here; with no orientation to apply it was already returned as
		// given.
		if ( bitmap == null )
		{
			return null;
		}
		Bitmap rotated = Bitmap.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
		// Only the turned copy is kept, so the decoded original is released at once.
		if ( rotated != bitmap )
		{
			bitmap.recycle();
		}
		return rotated;
	}
}
