package ru.ralvivio.tourmap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class AboutActivity extends Activity implements View.OnClickListener {

	// setBackgroundColor(int) expects 0xAARRGGBB 
	final private int overlayColor = 0xE0000000;
	final private String licenseUrl = "http://www.vendor.example/license.html";

	@Override
	public void onClick(View v) {
		// Any exception, such as ActivityNotFoundException when nothing can open the link, is
		// dropped and the click does nothing.
		try {
			if (v == findViewById(R.id.abouttextsmallcopyright)) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(licenseUrl));
				startActivity(i);
			}
		}
		catch (Exception e) {
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.about);

		try {
			View v = findViewById(R.id.about_activity_view);
			if (SettingsActivity.isLargeScreen()) {
				v.setBackgroundColor(overlayColor);
			}
			else {
				v.setBackgroundColor(Color.BLACK);
			}

			TextView t = findViewById(R.id.abouttextlarge);
			t.setText(t.getText() + " " + AppVersion.getVersionName(this, true));

			findViewById(R.id.abouttextsmallcopyright).setOnClickListener(this);
			
			// fullscreen
			if (TourMap.getActiveInstance()!=null) {
				
				if (SettingsActivity.isImmersiveModeSupported() && SettingsActivity.isSdkAtLeast28()) 
				{
					View mainView = TourMap.getActiveInstance().getCurrentFocus();
					
					// getCurrentFocus can return null; the unbraced nested ifs apply the
					// fullscreen layout only when a focused view exists and that view is immersive
					// sticky.
					if (mainView!=null)
					if (SystemUiHelper.isImmersiveSticky(mainView))
					SystemUiHelper.setFullscreenLayout(getWindow().getDecorView());
				}
			}
			
		} catch (Exception e) {
		}
		
		Throttle.markNow();
	}
	

	
	/** Called when hardware keyboard's key is pressed. Finishes this activity on back. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			
			if (Throttle.isWithinWindow(SettingsActivity.isSdkAtLeast5())) {
				return true;
			}

			finish();
			if (SettingsActivity.isSdkAtLeast5()) {
			TransitionHelper.fadeTransition(this);
			}
			return true;
		
		}
		
		return super.onKeyDown(keyCode, event);
	}
	

	
	@Override
	public void onPause(){
		super.onPause();
		TourMap.markBackground();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		TourMap.markForeground();
	}	

	@Override
	public void onStop(){
		super.onStop();
		TourMap.stopLocationWhenBackground();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction()==MotionEvent.ACTION_UP)
		{
			// The back branch never reads event, so the null passed here is never dereferenced.
			return this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
		else return super.onTouchEvent(event);
	}	
	
}
