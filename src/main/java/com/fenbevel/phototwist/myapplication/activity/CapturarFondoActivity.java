/*
 * Runs the first capture step, taking the background photo. It shows a full-screen camera preview,
 * and capturar takes a photo whose saved file goes to guardarFondo. That method hands the file's
 * path and the current screen orientation to ElegirPlantillaActivity. It also sets the shared
 * background path and clears any decoded background bitmap. A tutorial overlay is shown only until
 * a shared-preference flag records that it was displayed.
 */
package com.fenbevel.phototwist.myapplication.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.fenbevel.phototwist.myapplication.Aplicacion;
import com.fenbevel.phototwist.myapplication.R;
import com.fenbevel.phototwist.myapplication.view.CameraView;
import com.fenbevel.phototwist.myapplication.view.SavePhotoPictureCallback;

import java.io.File;

public class CapturarFondoActivity extends Activity {

	private CameraView cv;
	private RelativeLayout tutorialLayout;
	private RelativeLayout loadingPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_capturar_fondo);

		FrameLayout fl = (FrameLayout) findViewById(R.id.cameraLayout);
		tutorialLayout = (RelativeLayout) findViewById(R.id.tutorialLayout);
		SharedPreferences prefController = getSharedPreferences("tutorial",
				Context.MODE_PRIVATE);
		// The flag is written as soon as the overlay is shown, so the tutorial appears on the
		// first visit only, even if the user leaves without dismissing it.
		boolean tutorial = prefController.getBoolean("capturarfondo-activo",
				false);
		if (tutorial) {
			tutorialLayout.setVisibility(View.GONE);
		} else {
			SharedPreferences.Editor editor = prefController.edit();
			editor.putBoolean("capturarfondo-activo", true);
			editor.commit();
		}

		loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
		loadingPanel.setVisibility(View.GONE);

		// preview for the camera
		cv = new CameraView(this, 1);
		cv.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		fl.addView(cv);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hidden again on every resume so a panel shown by capturar does not stay visible when the
		// activity returns.
		loadingPanel.setVisibility(View.GONE);
	}

	/**
	 * Has the signature of a layout onClick handler; the loading panel stays up until the saved
	 * picture arrives in the callback.
	 */
	public void capturar(View view) {
		loadingPanel.setVisibility(View.VISIBLE);
		cv.takePhoto(null, null, null, new SavePhotoPictureCallback() {
			@Override
			public void call(File picture) {
				guardarFondo(picture);
			}
		});
	}

	/**
	 * The media-scan broadcast makes the new file visible to the gallery. The next intent copies
	 * every incoming extra and adds the picture path.
	 */
	protected void guardarFondo(File picture) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		mediaScanIntent.setData(Uri.fromFile(picture));
		sendBroadcast(mediaScanIntent);

		Intent nextAct = new Intent(this, ElegirPlantillaActivity.class);
		nextAct.putExtras(getIntent());
		nextAct.putExtra("imagen-fondo", picture.getPath());
		Aplicacion.pathBackground = picture.getPath();
		// Any previously decoded background is recycled and dropped, so later screens decode the
		// new file rather than showing the old photo.
		if (Aplicacion.background != null) {
			if (!Aplicacion.background.isRecycled()) {
				Aplicacion.background.recycle();
			}
			Aplicacion.background = null;
		}
		// The orientation at capture time becomes a sensor-based lock for the next screens:
		// landscape stays landscape but may flip 180 degrees. Any non-landscape configuration is
		// sent as portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			nextAct.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			nextAct.putExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);			
		}
		startActivity(nextAct);
		// Finishing removes this screen from the back stack.
		finish();
	}

	/**
	 * Dismisses the tutorial overlay.
	 */
	public void ocultar(View v) {
		tutorialLayout.setVisibility(View.GONE);
	}
}
