package com.fenbevel.phototwist.myapplication.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;

import com.fenbevel.phototwist.myapplication.Aplicacion;
import com.fenbevel.phototwist.myapplication.R;
import com.fenbevel.phototwist.myapplication.view.BackgroundView;
import com.fenbevel.phototwist.myapplication.view.MaskedView;

/**
 * Result: the selfie showing through the template cut out of the background, placed as the user
 * lined it up on the selfie screen.
 */
public class MostrarResultadoActivity extends Activity {

	/**
	 * Placement values come from the intent extras; a missing x, y or angle reads as 0, and a
	 * missing size as 1.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Locks to the orientation the background was taken in, landscape when none was sent.
		int orientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		// Any value other than sensor landscape, plain landscape included, locks to portrait.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_mostrar_resultado);
		FrameLayout fl = (FrameLayout) findViewById(R.id.resultadoLayout);

		Bundle extras = getIntent().getExtras();
		// The selfie is mirrored as the front preview showed it, and the background with the
		// template cut out goes on top of it.
		BackgroundView selfie = new BackgroundView(this, extras.getString("imagen-selfie"), true);
		// Both views fill the layout and crop the same way, so the template lines up over the
		// selfie as placed.
		selfie.setScaleType(ScaleType.CENTER_CROP);
		selfie.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added first, so it is drawn below the masked background.
		fl.addView(selfie);

		MaskedView fondo = new MaskedView(this, extras.getString("imagen-fondo"), extras.getString("template"));
		fondo.setScaleType(ScaleType.CENTER_CROP);
		fondo.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		fondo.moverGrafico(extras.getInt("template-x"), extras.getInt("template-y"));
		fondo.girarGrafico(extras.getFloat("template-angle"));
		fondo.escalarGrafico(extras.getFloat("template-size", 1));
		fl.addView(fondo);
	}

	/**
	 * Forgets this session's photos and starts again from the background capture.
	 */
	public void reiniciar(View v) {
		// The session is reset before capture starts again, and finish keeps Back from returning
		// to this result.
		Aplicacion.reset();
		startActivity(new Intent(this, CapturarFondoActivity.class));
		finish();
	}
}
