package com.fenbevel.phototwist.myapplication.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraView extends SurfaceView implements
    SurfaceHolder.Callback
{
  private static final String CAMERA_PARAM_ORIENTATION = "orientation";
  private static final String CAMERA_PARAM_LANDSCAPE = "landscape";
  private static final String CAMERA_PARAM_PORTRAIT = "portrait";
  private final Activity mActivity;
  private SurfaceHolder previewHolder;
  private Camera mCamera;
  private final int camId;
  private boolean previewStarted = false;
  public Camera.Parameters params;

  public CameraView( Context context , int camera )
  {
    super( context );

    mActivity = (Activity) context;
    camId = camera;

    previewHolder = getHolder();
    previewHolder.setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
    previewHolder.addCallback( this );
  }

  @Override
  public void surfaceCreated( SurfaceHolder holder )
  {
    // Camera 0 selects the front-facing camera and any other value selects the back one. The
    // CameraInfo constants are passed as camera ids.
    if (camId == 0) mCamera = Camera.open( Camera.CameraInfo.CAMERA_FACING_FRONT ); // attempt to get a Camera instance
    else  mCamera = Camera.open( Camera.CameraInfo.CAMERA_FACING_BACK ); // attempt to get a Camera instance    

    try
    {
      mCamera.setPreviewDisplay( holder );
      
    }
    catch ( IOException exception )
    {
      // If the preview display cannot be set, the camera is released and left null; the later
      // callbacks and takePhoto then do nothing.
      mCamera.release();
      mCamera = null;
    }
  }

  @Override
  public void surfaceChanged( SurfaceHolder holder , int format , int width , int height )
  {
    if ( mCamera == null ) return;
    params = mCamera.getParameters();
	
	List<Camera.Size> sizes = params.getSupportedPictureSizes();
	List<Integer> formats = params.getSupportedPictureFormats();

	// Assumes at least one supported size. minSize takes the smallest picture size that is at
	// least the surface size in both dimensions: a large enough size replaces a larger or a too
	// small minSize. It stays at the first entry if none is large enough.
	Camera.Size maxSize= sizes.get(0);
	Camera.Size minSize= sizes.get(0);
    for (Camera.Size size:sizes){
		if (maxSize.height*maxSize.width<size.height*size.width)     maxSize = size;
		if ((minSize.height*minSize.width>size.height*size.width || minSize.height<height || minSize.width<width) &&
			size.height>=height && 
			size.width>=width)     minSize = size;		
	}
	
	// use JPEG if the camera supports it
	for (Integer pFormat:formats){
		if (pFormat == ImageFormat.JPEG) {
			params.setPictureFormat(pFormat);
			break;
		}
	}
    
	params.setPictureSize(minSize.width, minSize.height);
	
	
    configureCameraParameters( params );
    // The flag prevents restarting the preview on every surface change. takePhoto clears it, so
    // the next surface change restarts the preview.
    if ( !previewStarted )
    {
      mCamera.startPreview();
      previewStarted = true;
    }
  }

  @Override
  public void surfaceDestroyed( SurfaceHolder holder )
  {
    if ( mCamera == null ) return;
    mCamera.stopPreview();
    previewStarted = false;
    mCamera.release();
    mCamera = null;
  }

  public void takePhoto( Camera.ShutterCallback shutter ,
                         Camera.PictureCallback raw ,
                         Camera.PictureCallback postview ,
                         Camera.PictureCallback jpeg )
  {
    if ( mCamera == null ) return;
    mCamera.takePicture( shutter , raw , postview , jpeg );
    // The camera stops the preview while taking a picture, so the flag must be cleared to allow it
    // to restart.
    previewStarted = false;
  }

  protected void configureCameraParameters( Camera.Parameters cameraParams )
  {
    boolean portrait = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    // Before Froyo, orientation is set only through the raw "orientation" parameter. From Froyo
    // on, the display rotation sets both the preview orientation and the saved JPEG rotation.
    if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
    {
      if ( portrait )
      {
        cameraParams.set( CAMERA_PARAM_ORIENTATION , CAMERA_PARAM_PORTRAIT );
      }
      else
      {
        cameraParams.set( CAMERA_PARAM_ORIENTATION , CAMERA_PARAM_LANDSCAPE );
      }
    }
    else
    {
      int angle;
      Display display = mActivity.getWindowManager().getDefaultDisplay();

      // For example, at ROTATION_90, a landscape display, the angle is 0, so no rotation is
      // applied.
      switch ( display.getRotation() )
      {
        case Surface.ROTATION_0: // This is display orientation
          angle = 90; // This is camera orientation
          break;
        case Surface.ROTATION_90:
          angle = 0;
          break;
        case Surface.ROTATION_180:
          angle = 270;
          break;
        case Surface.ROTATION_270:
          angle = 180;
          break;
        default:
          angle = 90;
          break;
      }
      mCamera.setDisplayOrientation( angle );
      cameraParams.setRotation( angle );
    }

    mCamera.setParameters( cameraParams );
  }
}
