package com.fenbevel.phototwist.myapplication.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class FileHelper
{
	private FileHelper()
	{
		
	}
	
	public static class FileCallback
	{
		private final File file;
		
		FileCallback( File file )
		{
			this.file = file;
		}
		
		/**
		 * Runs the callback synchronously on the held file and returns this, so several callbacks
		 * can be chained on one file.
		 */
		public FileCallback call( IFileCreatedCallback callback )
		{
			callback.call( file );
			return this;
		}
	}
	
	public interface IFileCreatedCallback
	{
		void call( File file );
	}
	
	public static FileCallback createPicture()
	{
		File sdDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
		File pictureFileDir = new File( sdDir, "Photo & Twist" );
		// mkdirs is tried only when the folder is missing; if it still cannot be created, the
		// method throws instead of returning a file in a missing directory.
		if ( !pictureFileDir.exists() && !pictureFileDir.mkdirs() )
		{
			Log.d("phototwist", "Can't create directory to save image.");
			throw new RuntimeException( "Can't create directory to save image." );
		}
		// The pattern is year, month, day and the hour on the 24-hour clock, minutes and seconds,
		// so two photos taken within the same second get the same name.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String date = dateFormat.format(new Date());
		String photoFile = "Picture_" + date + ".jpg";

		final File file = new File( pictureFileDir.getPath(), photoFile );
		return new FileCallback( file );

	}
	
	
}
