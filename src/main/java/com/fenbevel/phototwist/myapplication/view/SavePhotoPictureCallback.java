/*
 * Writes each picture the camera delivers to a new timestamped file from FileHelper, then passes
 * that file to the subclass's call(File). A write or close failure is only printed, and the
 * subclass is still called.
 */
package com.fenbevel.phototwist.myapplication.view;

import android.hardware.Camera;

import com.fenbevel.phototwist.myapplication.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class SavePhotoPictureCallback implements Camera.PictureCallback, FileHelper.IFileCreatedCallback
{
  @Override
  public void onPictureTaken( final byte[] data, final Camera camera )
  {
    // The chained call(this) runs after this writer, so the subclass gets the file once its bytes
    // are written.
    FileHelper.createPicture().call(new FileHelper.IFileCreatedCallback() 
    {
		@Override
	    public void call( final File file )
	    {
	      FileOutputStream fos = null;
	      try
	      {
	        fos = new FileOutputStream( file );
	        fos.write( data );
	      }
	      catch ( IOException exc )
	      {
	    	  exc.printStackTrace();  
	      }
	      finally
	      {
	        try
	        {
	          if ( fos != null )
	          {
	            fos.close();
	          }
	        }
	        catch ( IOException exc )
	        {
	          exc.printStackTrace();
	        }
	      }
	    }
	  }
    ).call(this);
  }
}
