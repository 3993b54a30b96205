/*
 * Static helpers that wrap platform services: storage space, fullscreen, keyboard, text-to-speech,
 * locale, speech recognition and connectivity. Where an API differs by SDK level, a
 * SettingsActivity check picks the newer or the older call. Several helpers catch every exception
 * and return a fallback value instead of throwing. The only state kept between calls is the
 * counter used for utterance IDs.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.GregorianCalendar;
import java.util.Locale;

class DeviceUtils {

	/**
	 * Older three-argument speak call, without an utterance ID, kept in its own class so the newer
	 * path does not reference it.
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	private static class TtsCompat
	{
		public static void speak(TextToSpeech tts, String sentence)
		{
			tts.speak(sentence, TextToSpeech.QUEUE_ADD, null);
		}
	};
	
	/**
	 * Seeded with the current wall-clock time in milliseconds, so IDs from different runs rarely
	 * collide. speak increments it once for each utterance.
	 */
	private static long utteranceSeq = GregorianCalendar.getInstance().getTime().getTime();
	
	/**
	 * Returns -1 for a null path.
	 */
	public static long getFreeSpace(String path)
	{
		if (path == null)
			return -1;
		StatFs stat = new StatFs(path);
		if (SettingsActivity.isSdkAtLeast18())
			return stat.getAvailableBytes();
		// Casting to long before multiplying keeps a large block count times block size from
		// overflowing int arithmetic.
		return stat.getAvailableBlocks() * (long)stat.getBlockSize();
	}

	public static String getExternalStoragePath()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	
	/**
	 * Toggles FLAG_FULLSCREEN; any failure is swallowed.
	 */
	public static void setFullscreen(Activity mainWindow, boolean fullscreen)
	{
		try
		{
			if (fullscreen)
				mainWindow.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				mainWindow.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		catch (Exception e)
		{}
	}
	
	public static void toggleKeyboard(Context context)
	{
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public static void speak(TextToSpeech tts, String sentence)
	{
		if (SettingsActivity.isUtteranceIdSupported())
		{
			// Each call gets a distinct "TourMap-TTS-<n>" ID, and sentences are queued after any
			// speech still playing rather than interrupting it.
			tts.speak(sentence, TextToSpeech.QUEUE_ADD, null, "TourMap-TTS-" + Long.toString(utteranceSeq++));
			return;
		}
		TtsCompat.speak(tts, sentence);
	}
	
	public static int getMarketIntentFlags()
	{
		if (SettingsActivity.isSdkAtLeast21())
		{
		}
		return Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
	}

	/**
	 * Reports the first locale of the configuration's locale list where lists are supported, and
	 * the single configuration locale otherwise.
	 */
	public static Locale getLocale(Context context)
	{
		if (SettingsActivity.isLocaleListSupported())
			return context.getResources().getConfiguration().getLocales().get(0);
		return context.getResources().getConfiguration().locale;
	}

	/**
	 * True when at least one activity handles the speech recognition intent. Any exception during
	 * the query gives false.
	 */
	static boolean hasSpeechRecognizer(Context context)
	{
		boolean hasRecognizers = false;
		try
		{
			hasRecognizers = context.getPackageManager()
        		.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size() != 0;
		}
		catch (Exception e)
		{}
		return hasRecognizers;
	}

	/**
	 * On SDK 24 and later, the answer comes from NetworkState, which reads its flag from a
	 * registered callback. Older SDKs query the active network directly.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		if (SettingsActivity.isSdkAtLeast24())
			return NetworkState.isOnline();
		try
		{
			ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null)
			{
				NetworkInfo info = manager.getActiveNetworkInfo();
				return info != null && info.isConnected();
			}
		}
		catch (Exception e)
		{
			// A failure in the query counts as online, while a null manager (the return below)
			// counts as offline.
			return true;
		}
		return false;
	}
}
