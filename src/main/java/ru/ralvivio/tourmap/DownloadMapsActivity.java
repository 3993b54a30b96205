/*
 * Shows the progress of a queued map download and lets the user cancel it or leave it running in
 * the background. onCreate posts a poll message through a static WeakHandler. Each poll reaches
 * onMessage, which refreshes the views from MapsActivity.getDownloadStats and posts the next poll
 * one second later. When the stats turn null the activity finishes itself. The remaining-time
 * smoothing ring is static, so it is shared by every instance of the activity, and the open
 * dialog's id is saved in the instance state so it can be shown again after recreation.
 */
package ru.ralvivio.tourmap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class DownloadMapsActivity extends Activity implements
		View.OnClickListener, MessageListener
{
	private View topDivider;
	private View bottomDivider;
	private AdView adView;
	private AlertDialog backgroundDialog = null;
	/**
	 * String resource id of the dialog on screen, or -1 for none; it is saved under
	 * "infodialogdata".
	 */
	private int dialogId = -1;
	
	/**
	 * Last five per-poll estimates of remaining seconds; their average is what gets displayed.
	 */
	private static long[] etaSamples = new long[5];
	/**
	 * Advanced before each write, so the first sample after a reset lands in slot 1.
	 */
	private static int sampleIndex = 0;

	private final int pollMessageWhat = 1;
	private final int updateIntervalMs = 1000;

	/**
	 * Delivers poll messages to onMessage on a weakly held activity; each onCreate replaces it.
	 */
	static private WeakHandler<DownloadMapsActivity> handler;

	private void cancelDownload()
	{
		// Snapshot taken before cancelling, because once the download thread ends getDownloadStats
		// returns null.
		long[] downloadStats = MapsActivity.getDownloadStats ();

		AppState.recalcOnDeviation = true;
		RemoteLoader.cancel ();

		/* wait for the downloading thread to finish */
		try
		{
			// Blocks the calling thread in 100 ms steps until the downloader reports no stats; an
			// interrupt ends the wait silently. The activity is not finished here; the next poll
			// sees null and finishes it.
			while (MapsActivity.getDownloadStats() != null)
				Thread.sleep (100);
		}
		catch (InterruptedException e) {}

		// Index 1 is the zero-based position in the queue, so a value above 0 means at least one
		// map finished before the cancel.
		if (downloadStats != null && downloadStats[1] > 0)
		{
			AppState.downloadFinished = true;
			AppState.recalcOnDeviation = false;
		}
		// During route recording, a cancel with nothing completed overrides the result 1 set in
		// onCreate with 2.
		if (AppState.routeRecording &&
		    (downloadStats == null || downloadStats [1] <= 0))
			setResult (2, null);
	}

	private void updateProgress (boolean startUpdate)
	{
		try
		{
			long downloadStats[] = MapsActivity.getDownloadStats();
			String currentMapName = MapsActivity.getCurrentMapName();
			String title = "";
			String progressInfo = "";
			String timeInfo = "";
			String sizeInfo = "";
			int progress = 0;

			if (downloadStats != null && currentMapName != null)
			{
				// Stats are queue length, queue position, total bytes, downloaded bytes, start
				// time in ms and percent; with a length of 3 and position 0 the title reads "Name
				// (1/3)".
				if (downloadStats[0] > 1) // there is queue
					title = currentMapName + " ("
					    + Long.toString (downloadStats[1] + 1) + "/"
					    + Long.toString (downloadStats[0]) + ")";
				else
					title = currentMapName;

				progressInfo = Long.toString (downloadStats[5]) + "%";

				// For example, 5242880 of 10485760 bytes shows as "5.0/10.0" followed by the MB
				// label.
				sizeInfo =
				    String.format (AppState.systemLocale,
				                   "%.1f/%.1f %s",
				                   (float) downloadStats [3] / (1024*1024), // Mb
				                   (float) downloadStats [2] / (1024*1024), // Mb
				                   getString (R.string.maps_mb));

				long elapsed =
				    System.currentTimeMillis () - downloadStats[4];

				if (downloadStats[3] > 0 && elapsed > 0)
				{
					// Remaining seconds = remaining bytes × elapsed ms / (downloaded bytes ×
					// 1000); 10 MB total with 2 MB done in 4000 ms gives 8 × 4000 / 2000 = 16 s.
					if (++sampleIndex >= etaSamples.length)
						sampleIndex = 0;
					// 1000 ms/s
					etaSamples [sampleIndex] =
					    (downloadStats [2] - downloadStats [3])
					    * elapsed / (downloadStats [3] * 1000);

					// On the first update, every slot gets the fresh sample so values left by an
					// earlier download do not skew the average.
					if (startUpdate)
						for (int i = 0; i < etaSamples.length; i++)
							etaSamples [i] = etaSamples [sampleIndex];

					// The time stays blank for the first five seconds, while the rate is still
					// unsteady.
					if (elapsed > 5000)
					{
						long eta = 0;
						for (int i = 0; i < etaSamples.length; i++)
							eta += etaSamples [i];
						eta /= etaSamples.length;
						// Integer division can reach 0 near the end, so the estimate never shows
						// less than one second.
						if (eta <= 0) eta = 1;

						// For example, 3725 seconds formats as 01:02:05.
						timeInfo =
						    String.format (AppState.systemLocale,
						                   "%02d:%02d:%02d",
						                   eta / 3600,
						                   eta / 60 % 60,
						                   eta % 60);
					}
				}

				progress = (int) downloadStats [5];
			}

			((TextView) findViewById (R.id.downloadmaps_title))
			    .setText (title);

			((TextView) findViewById (R.id.downloadmaps_progress_info))
			    .setText (progressInfo);

			((TextView) findViewById (R.id.downloadmaps_time_info))
			    .setText (timeInfo);

			((TextView) findViewById (R.id.downloadmaps_size_info))
			    .setText (sizeInfo);

			((ProgressBar) findViewById (R.id.downloadmaps_progress))
			    .setProgress (progress);
		}
		catch (Exception e) {}
	}

	private void setupAds ()
	{
		// Any failure while building the ad leaves the screen without one.
		try
		{
		// An ad is added only with network access, when checkAdShown(false) is false, and when ad
		// views are supported.
		if (RemoteLoader.hasNetwork (this) &&
		    SettingsActivity.checkAdShown (false) == false) 
		    if (SettingsActivity.isAdViewSupported ())
		{
			/* create advertisement view */
			adView = new AdView (this);
			AdSize adSize;

			/* default size */
			adSize = AdSize.g;

			/* fix acceptable sizes */
			DisplayMetrics metrics =
			    getResources ().getDisplayMetrics ();
			// Switches to the smaller size on portrait screens that are not large.
			if (!SettingsActivity.isLargeScreen () &&
			    metrics.heightPixels > metrics.widthPixels)
				adSize = AdSize.c;

			/* assign ad size */
			adView.setAdSize (adSize);

			/* unit id property */
			adView.setAdUnitId (AppState.adUnitId);

			/* adview listener */
			adView.setAdListener (new AdListener () {
				/* ad loaded: show the dividers */
				@Override
				public void onAdLoaded ()
				{
					try
					{
						// The dividers stay invisible until an ad actually loads, so a failed load
						// leaves no stray lines.
						topDivider.setVisibility (View.VISIBLE);
						bottomDivider.setVisibility (View.VISIBLE);
					}
					catch (Exception e) {}
				}

				@Override
				public void onAdFailedToLoad (int i) {}
			});

			/* start ad loading */
			AdRequest adRequest = new AdRequest.Builder ().build ();
			adView.loadAd (adRequest);

			/* create divider (gradient view) */
			int height = (int) metrics.density;
			if (height < 1)
				height = 1;

			topDivider = new View (this);
			topDivider.setBackgroundResource (R.xml.line_gradient);
			topDivider.setLayoutParams (new LayoutParams (
					LayoutParams.WRAP_CONTENT, height));
			topDivider.setVisibility (View.INVISIBLE);

			bottomDivider = new View (this);
			bottomDivider.setBackgroundResource (R.xml.line_gradient);
			bottomDivider.setLayoutParams (new LayoutParams (
					LayoutParams.WRAP_CONTENT, height));
			bottomDivider.setVisibility (View.INVISIBLE);

			/* assign ad into views */
			LinearLayout lv =
			    findViewById (R.id.downloadmaps_view);
			if (lv != null)
			{
				// The views are appended at the end of the layout in the order divider, ad,
				// divider.
				lv.addView (topDivider);
				lv.addView (adView);
				lv.addView (bottomDivider);
				setContentView (lv);
			}
		}
		}
		catch (Exception e) {}
	}

	private void showBackgroundDialog ()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		builder.setCancelable (true);
		builder.setMessage (R.string.download_list_msgbackground);
		builder.setPositiveButton (R.string.btn_ok,
		                           new DialogInterface.OnClickListener ()
		{
			public void onClick (DialogInterface dialog, int which)
			{
				// OK only closes this screen; the download keeps running because it is not
				// cancelled.
				finish ();
			}
		});
		builder.setNegativeButton (R.string.btn_cancel, null);

		try
		{
			backgroundDialog = builder.create ();
			backgroundDialog.show();

			TextView messageText =
			    backgroundDialog.findViewById (android.R.id.message);
			if (messageText != null)
				messageText.setGravity (Gravity.CENTER);
		}
		catch (Exception e) {}

		// Recorded even if showing the dialog threw, so a later save could still restore it.
		dialogId = R.string.download_list_msgbackground;
	}

	/*****************
	 * message listener
	 *****************/

	@Override
	public void onMessage (Message msg)
	{
		if (msg.what == pollMessageWhat)
		{
			// Null stats mean the download ended or was cancelled, so the screen closes and
			// polling stops.
			if (MapsActivity.getDownloadStats () != null)
			{
				updateProgress (false);
				if (handler != null)
					handler.sendEmptyMessageDelayed (pollMessageWhat,
					                                 updateIntervalMs);
			}
			else
				finish ();
		}
	}

	/*****************
	 * click listener
	 *****************/

	@Override
	public void onClick (View v)
	{
		if (v == findViewById (R.id.btn_cancel))
			cancelDownload ();
	}

	/*******************************
	 * Activity lifecycle callbacks
	 *******************************/

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* disable display sleeping */
		getWindow ().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/* Show the Up button in the action bar. */
		if (SettingsActivity.isSdkAtLeast11 ())
		{
			if (AppState.routeRecording)
				ActionBarCompat.hideHomeIcon (this);
			else
				ActionBarCompat.enableHomeUp (this);
		}

		setContentView(R.layout.downloadmaps);

		// The first poll comes after one second, while updateProgress(true) below fills the views
		// at once and resets the time samples.
		handler = new WeakHandler<DownloadMapsActivity> (this);
		handler.sendEmptyMessageDelayed (pollMessageWhat,
		                                 updateIntervalMs);
		findViewById (R.id.btn_cancel).setOnClickListener (this);

		setupAds ();
		updateProgress (true);

		/* for route recording it is setup again after cancel */
		setResult (AppState.routeRecording ? 1 : 0, null);

		/* restore dialogs */
		if (savedInstanceState != null)
		{
			dialogId = savedInstanceState.getInt
			    ("infodialogdata", -1);
			// The dialog comes back only if it was showing when the state was saved.
			if (dialogId == R.string.download_list_msgbackground)
				showBackgroundDialog();
		}
	}

	@Override
	public void onDestroy ()
	{
		super.onDestroy();
		if (adView != null)
			adView.destroy ();

		if (backgroundDialog != null)
			backgroundDialog.dismiss ();

		/* stop processing status */
		if (handler != null)
			handler.removeMessages (pollMessageWhat);
	}

	@Override
	public void onResume ()
	{
		super.onResume();
		TourMap.markForeground ();
		if (adView != null)
			adView.resume ();
	}

	@Override
	public void onPause ()
	{
		super.onPause();
		TourMap.markBackground ();
		if (adView != null)
			adView.pause ();
	}

	@Override
	public void onStop ()
	{
		super.onStop();

		TourMap.stopLocationWhenBackground ();
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);

		/* save dialogs state */
		if (backgroundDialog != null &&
		    backgroundDialog.isShowing () == true)
			outState.putInt ("infodialogdata", dialogId);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		int id = item.getItemId();
		// Up is treated like Back; the null event is never read because the BACK branch returns
		// first.
		if (id == android.R.id.home)
			return onKeyDown (KeyEvent.KEYCODE_BACK, null);

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is always consumed. During route recording it does nothing, so the screen can
			// only close by cancelling or by the download ending.
			if (!AppState.routeRecording)
				showBackgroundDialog ();
			return true;
		}

		return super.onKeyDown (keyCode, event);
	}
}
