/*
 * Runs the selfie step. A camera preview sits under a MaskedView, built from the background path
 * and the chosen template. The user moves, pinches and rotates that view through three gesture
 * detectors, all fed from onTouch. Capturing saves the photo and sends its path with the view's
 * position, angle and scale to MostrarResultadoActivity, so the result can be composed the same
 * way. The screen orientation is locked from the incoming extra, and a two-page tutorial is shown
 * on the first visit only.
 */
package com.fenbevel.phototwist.myapplication.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.fenbevel.phototwist.myapplication.Aplicacion;
import com.fenbevel.phototwist.myapplication.R;
import com.fenbevel.phototwist.myapplication.gestures.MoveGestureDetector;
import com.fenbevel.phototwist.myapplication.gestures.RotateGestureDetector;
import com.fenbevel.phototwist.myapplication.view.CameraView;
import com.fenbevel.phototwist.myapplication.view.MaskedView;
import com.fenbevel.phototwist.myapplication.view.SavePhotoPictureCallback;

import java.io.File;

public class CapturarSelfieActivity extends Activity implements OnTouchListener {

	private CameraView cv;
	private RelativeLayout loadingPanel;
	private MaskedView imageView;
	private RelativeLayout tutorialLayout;
	private RelativeLayout tutorialLayout2;
	private ScaleGestureDetector mScaleDetector;
	private RotateGestureDetector mRotateDetector;
	private MoveGestureDetector mMoveDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing extra defaults to landscape, and any value other than sensor landscape is
		// treated as portrait.
		int orientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_capturar_selfie);

		FrameLayout fl = (FrameLayout) findViewById(R.id.cameraLayout);
		tutorialLayout = (RelativeLayout) findViewById(R.id.tutorialLayout);
		tutorialLayout2 = (RelativeLayout) findViewById(R.id.tutorialLayout2);
		SharedPreferences prefController = getSharedPreferences("tutorial",
				Context.MODE_PRIVATE);
		// As on the other screens, the flag is set when the tutorial is first shown, so both
		// tutorial pages are hidden on later visits.
		boolean tutorial = prefController.getBoolean("capturarselfie-activo",
				false);
		if (tutorial) {
			tutorialLayout.setVisibility(View.GONE);
			tutorialLayout2.setVisibility(View.GONE);
		} else {
			SharedPreferences.Editor editor = prefController.edit();
			editor.putBoolean("capturarselfie-activo", true);
			editor.commit();
		}

		loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
		loadingPanel.setVisibility(View.GONE);

		// preview for the camera
		cv = new CameraView(this, 0);
		cv.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The preview is added before the MaskedView, and a FrameLayout draws children in order,
		// so the masked overlay is drawn on top of the live camera image.
		fl.addView(cv);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The overlay is built only when both the background path and the template tag arrived
			// from ElegirPlantillaActivity.
			if (extras.containsKey("imagen-fondo")
					&& extras.containsKey("template")) {
				imageView = new MaskedView(this,
						extras.getString("imagen-fondo"),
						extras.getString("template"));
				imageView
						.setLayoutParams(new FrameLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ScaleType.CENTER_CROP);
				fl.addView(imageView);
			}
		}
		// The three detectors update the MaskedView through the listener classes below.
		mScaleDetector = new ScaleGestureDetector(getApplicationContext(),
				new ScaleListener());
		mRotateDetector = new RotateGestureDetector(getApplicationContext(),
				new RotateListener());
		mMoveDetector = new MoveGestureDetector(getApplicationContext(),
				new MoveListener());
		imageView.setOnTouchListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadingPanel.setVisibility(View.GONE);
	}

	public void capturar(View view) {
		loadingPanel.setVisibility(View.VISIBLE);
		cv.takePhoto(null, null, null, new SavePhotoPictureCallback() {
			@Override
			public void call(File picture) {
				guardarSelfie(picture);
			}
		});
	}

	protected void guardarSelfie(File picture) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(picture));
		sendBroadcast(mediaScanIntent);

		Intent nextAct = new Intent(this, MostrarResultadoActivity.class);
		// The copied extras include imagen-fondo, template and orientation from the earlier
		// screens; the selfie path is added, and any old decoded selfie bitmap is released.
		nextAct.putExtras(getIntent());
		nextAct.putExtra("imagen-selfie", picture.getPath());
		Aplicacion.pathSelfie = picture.getPath();
		if (Aplicacion.selfie != null) {
			if (!Aplicacion.selfie.isRecycled()) {
				Aplicacion.selfie.recycle();
			}
			Aplicacion.selfie = null;
		}
		// The overlay's transform is read at capture time, so the result screen can place the
		// template exactly where the user left it.
		nextAct.putExtra("template-x", imageView.getPosicion().x);
		nextAct.putExtra("template-y", imageView.getPosicion().y);
		nextAct.putExtra("template-angle", imageView.getRotationDegrees());
		nextAct.putExtra("template-size", imageView.getScaleFactor());
		startActivity(nextAct);
		finish();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mRotateDetector.onTouchEvent(event);
		mMoveDetector.onTouchEvent(event);
		imageView.invalidate();
		return true;
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The new scale is the current scale times the detector's step, clamped to 0.1..10;
			// for example, 8 × 1.5 = 12 is stored as 10.
			float mScaleFactor = imageView.getScaleFactor();
			mScaleFactor *= detector.getScaleFactor();
			// Don't let the object get too small or too large.
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 10.0f));
			imageView.escalarGrafico(mScaleFactor);
			return true;
		}
	}

	private class RotateListener extends
			RotateGestureDetector.SimpleOnRotateGestureListener {
		@Override
		public boolean onRotate(RotateGestureDetector detector) {
			// The detector's delta is subtracted from the stored angle; for example, 30 with a
			// delta of 5 becomes 25.
			float mRotationDegrees = imageView.getRotationDegrees();
			mRotationDegrees -= detector.getRotationDegreesDelta();
			imageView.girarGrafico(mRotationDegrees);
			return true;
		}
	}

	private class MoveListener extends
			MoveGestureDetector.SimpleOnMoveGestureListener {
		@Override
		public boolean onMove(MoveGestureDetector detector) {
			// The detector's focus delta is passed as an x/y offset to the view's move method.
			PointF d = detector.getFocusDelta();
			imageView.moverGrafico(d.x, d.y);

			return true;
		}
	}

	/**
	 * The first tutorial page leads to the second; ocultar2 closes the second.
	 */
	public void ocultar(View v) {
		tutorialLayout.setVisibility(View.GONE);
		tutorialLayout2.setVisibility(View.VISIBLE);
	}

	public void ocultar2(View v) {
		tutorialLayout2.setVisibility(View.GONE);
	}
}
