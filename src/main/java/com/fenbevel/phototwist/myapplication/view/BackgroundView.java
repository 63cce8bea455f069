/*
 * Shows a picture file as a full-view image, optionally mirrored. The bitmap is decoded once,
 * sized to the first layout, and cached in the Aplicacion background or selfie field, whichever
 * path mPath equals; later views with that path reuse it.
 */
package com.fenbevel.phototwist.myapplication.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.fenbevel.phototwist.myapplication.Aplicacion;
import com.fenbevel.phototwist.myapplication.util.ExifUtil;
import com.fenbevel.phototwist.myapplication.util.bitmap.BitmapUtils;

public class BackgroundView extends ImageView
{
	private final String mPath;
	private Matrix mFlip;

	public BackgroundView(Context ctx, String path, boolean flipImage)
	{
		super(ctx);
		mPath = path;
		setWillNotDraw(false);

		if (flipImage) mFlip = new Matrix();

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (mPath.equals(Aplicacion.pathBackground))
		{
			if (Aplicacion.background == null)
			{
				Bitmap mImage = BitmapUtils.decodeSampledBitmapFromFile(mPath, w, h);
				Aplicacion.background = ExifUtil.rotateBitmap(mPath, mImage);
			}
			setImageBitmap(Aplicacion.background);
		}
		else if (mPath.equals(Aplicacion.pathSelfie))
		{
			if (Aplicacion.selfie == null)
			{
				Bitmap mImage = BitmapUtils.decodeSampledBitmapFromFile(mPath, w, h);
				Aplicacion.selfie = ExifUtil.rotateBitmap(mPath, mImage);
			}
			setImageBitmap(Aplicacion.selfie);
		}


	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// A non-null mFlip only switches mirroring on, and the else pairs with the size test: an
		// 800x480 view flips left-right about (400, 240), while a taller one flips top-bottom.
		if (mFlip != null) if (getWidth() > getHeight()) canvas.scale(-1, 1, super.getWidth() * 0.5f, super.getHeight() * 0.5f);
		else canvas.scale(1, -1, super.getWidth() * 0.5f, super.getHeight() * 0.5f);
		super.onDraw(canvas);
	}

}
