/*
 * Draws a picture with a template shape punched out of it. onSizeChanged loads the picture through
 * the shared Aplicacion cache and builds an offscreen bitmap the size of the view. onDraw paints
 * black and the picture into that bitmap, clears the template's path, and copies the result to the
 * screen. The scale, angle and position methods only forward to the template, and the next draw
 * turns those values into a path.
 */
package com.fenbevel.phototwist.myapplication.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.ImageView;

import com.fenbevel.phototwist.myapplication.Aplicacion;
import com.fenbevel.phototwist.myapplication.template.AbstractTemplate;
import com.fenbevel.phototwist.myapplication.template.TemplateFactory;
import com.fenbevel.phototwist.myapplication.util.ExifUtil;
import com.fenbevel.phototwist.myapplication.util.bitmap.BitmapUtils;

public class MaskedView
    extends ImageView
{
  private final String mPath;
  private final String mTemplate;
  private Bitmap mBitmap, mImage;
  private Paint     mPaint;
  private Canvas    bitmapCanvas;
  private Paint xferpaint;
  private AbstractTemplate template;
  
  public MaskedView( Context context, String path, String shape )
  {
    super(context);
    mPath = path; mTemplate = shape;
    mPaint = new Paint();
    xferpaint = new Paint();
    // SRC_OUT keeps the source only where the destination is transparent, and the offscreen bitmap
    // is already opaque everywhere, so drawing the path with this paint leaves that area fully
    // transparent.
    xferpaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_OUT ) );
    xferpaint.setAntiAlias(true);
    
    template = TemplateFactory.getTemplate(mTemplate); 
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // Each size change replaces the offscreen bitmap, so the old one is recycled first.
    if(mBitmap != null && !mBitmap.isRecycled() ) mBitmap.recycle();
    
    if (mPath.equals(Aplicacion.pathBackground))
    {
    	if (Aplicacion.background==null)
    	{
    		mImage = BitmapUtils.decodeSampledBitmapFromFile( mPath, w, h );
        	Aplicacion.background = ExifUtil.rotateBitmap(mPath, mImage);	
        	mImage = Aplicacion.background;
        }
    	else mImage = Aplicacion.background;
	}
    else if (mPath.equals(Aplicacion.pathSelfie))
    {
    	if (Aplicacion.selfie==null)
    	{
    		mImage = BitmapUtils.decodeSampledBitmapFromFile( mPath, w, h );
    		Aplicacion.selfie = ExifUtil.rotateBitmap(mPath, mImage);
    		mImage = Aplicacion.selfie;
    	}
    	else mImage = Aplicacion.selfie;
	}
    
    
    template.setWidth(w); template.setHeight(h);
    
    // ARGB_8888 keeps an alpha channel, which the cleared shape needs in order to stay see-through
    // on screen.
    mBitmap = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_8888 );
    bitmapCanvas = new Canvas(mBitmap);
    
    setImageBitmap( mImage );
  }
  
  @Override
  public void onDraw( Canvas mainCanvas )
  {
    bitmapCanvas.drawColor( Color.BLACK );
    // Renders the ImageView's own picture into the offscreen canvas, on top of the black fill,
    // instead of onto the screen.
    super.onDraw(bitmapCanvas);
    bitmapCanvas.drawPath( template.apply(), xferpaint);
    mainCanvas.drawBitmap(mBitmap, 0, 0, mPaint);
  }

  public float getScaleFactor() { return template.getScale();  }
  public void escalarGrafico(float mScaleFactor) { template.setScale(mScaleFactor); }

  public float getRotationDegrees() { return template.getAngle(); }
  public void girarGrafico(float angle) { template.setAngle(angle); }
  
  public void moverGrafico(float x, float y) {  template.setPosition(x, y); }
  public Point getPosicion() {  return template.getPosicion();  }
}
