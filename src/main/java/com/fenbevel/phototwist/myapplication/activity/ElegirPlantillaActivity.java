/*
 * Runs the template-choice step. It shows the captured background full-screen behind the layout's
 * template buttons. Tapping one forwards every incoming extra, plus the button's tag as the
 * template, to CapturarSelfieActivity. The screen orientation is locked from the extra set by
 * CapturarFondoActivity. A tutorial overlay shows only on the first visit.
 */
package com.fenbevel.phototwist.myapplication.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.fenbevel.phototwist.myapplication.R;
import com.fenbevel.phototwist.myapplication.view.BackgroundView;

public class ElegirPlantillaActivity extends Activity {
	
	private RelativeLayout tutorialLayout;
	private RelativeLayout loadingPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing extra defaults to landscape, and any other value gives portrait.
		int orientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_elegir_plantilla);
		FrameLayout fl = (FrameLayout) findViewById(R.id.fondoLayout);

		tutorialLayout = (RelativeLayout) findViewById(R.id.tutorialLayout);
		SharedPreferences prefController = getSharedPreferences("tutorial",
				Context.MODE_PRIVATE);
		boolean tutorial = prefController.getBoolean("elegirplantilla-activo",
				false);
		// Same first-visit rule as the other screens, under this screen's own key.
		if (tutorial) {
			tutorialLayout.setVisibility(View.GONE);
		} else {
			SharedPreferences.Editor editor = prefController.edit();
			editor.putBoolean("elegirplantilla-activo", true);
			editor.commit();
		}

		loadingPanel = (RelativeLayout) findViewById(R.id.loadingPanel);
		loadingPanel.setVisibility(View.GONE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The background is shown only when the previous screen passed its path; CENTER_CROP
			// fills the frame and crops the overflow.
			if (extras.containsKey("imagen-fondo")) {
				ImageView fondo = new BackgroundView(this,
						extras.getString("imagen-fondo"), false);
				fondo.setScaleType(ScaleType.CENTER_CROP);
				fl.addView(fondo);
				fondo.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadingPanel.setVisibility(View.GONE);
	}

	/**
	 * Each template button's tag must be a String; it becomes the template extra that
	 * CapturarSelfieActivity needs, together with imagen-fondo, to build its overlay. This screen
	 * finishes afterwards, so Back does not return to it.
	 */
	public void selectTemplate(View v) {
		loadingPanel.setVisibility(View.VISIBLE);
		String tag = (String) v.getTag();
		Intent nextAct = new Intent(this, CapturarSelfieActivity.class);
		nextAct.putExtras(getIntent());
		nextAct.putExtra("template", tag);
		startActivity(nextAct);
		finish();
	}

	/**
	 * Dismisses the tutorial overlay.
	 */
	public void ocultar(View v) {
		tutorialLayout.setVisibility(View.GONE);
	}
}
