/*
 * Wraps one static TextToSpeech engine. initTts creates it, and its init status arrives later
 * through onInit. speak cleans the text and switches the language before speaking. speakRoute
 * turns voice resource names into a phrase and passes it to speak. shutdownTts releases the
 * engine. Until onInit reports a status of at least 0, every method returns quietly, and all of
 * them swallow exceptions.
 */
package ru.ralvivio.tourmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

@TargetApi(4)
class TextToSpeechHelper
{
	private static TextToSpeech tts;
	private static Locale ttsLocale;
	/**
	 * Stays at -1 until onInit runs. TextToSpeech.SUCCESS is 0 and ERROR is -1, so a value of at
	 * least 0 means the engine is ready.
	 */
	private static int initStatus = -1;
	
	static void initTts(Context context) 
	{
		try
		{
			tts = new TextToSpeech(context, 
				new TextToSpeech.OnInitListener()
				{				
					@Override
					public void onInit(int status) 
					{
						initStatus = status;
						// On first run, languageId becomes the selected language only if the
						// engine can speak appLocale.
						if (AppState.firstRun && AppState.languageId != -1 && isLanguageAvailable(AppState.appLocale))
							AppState.selectedLanguage = AppState.languageId;
					}
				});
		}
		catch (Exception ex) {}
	}	
	
	static void shutdownTts()
	{
		try
		{
			if (tts != null)
			{
				tts.stop();
				tts.shutdown();
				tts = null;
				ttsLocale = null;
			}
			initStatus = -1;
		}
		catch (Exception ex) {}
	}
	
	static void speak(String text, Locale locale)
	{
		try
		{
			if (text == null || text.length() <= 0 || tts == null || initStatus < 0)
				return;
			String[] names = text.split(" ");
			text = "";
			for (int i = 0; i < names.length; i++)
			{
				int dotsCount = 0;				
				for (int j = 0; j < names[i].length(); j++)
					if (names[i].charAt(j) == '.')
						dotsCount++;
				if (dotsCount > 1)
					continue;
				if (i != 0)
					text += " ";
				text += names[i].replace('.', ' ');					
			}			
			if (text.length() == 0)
				return;
			if (locale == null)
				locale = AppState.appLocale;
			// Locales are compared by reference, so an equal but different Locale object calls
			// setLanguage again. A negative result, such as missing data or no support, clears
			// ttsLocale, and nothing is spoken until a later setLanguage succeeds.
			if (ttsLocale != locale)
			{
				if (tts.setLanguage(locale) >= 0)
					ttsLocale = locale;
				else
					ttsLocale = null;
			}
			if (ttsLocale != null)
				DeviceUtils.speak(tts, text);
		}
		catch (Exception ex) {}
	}
	
	public static void speakRoute(Context context, String[] holders, String streetName, String streetLanguage)
	{
		try
		{
			if (tts == null || initStatus < 0)
				return;
			String wordsText = "";			
			for (int i = 0; i < holders.length; i++)
			{
				// Names that findVoiceResource cannot map, returning -1, are skipped. The
				// recognised phrases are joined with single spaces.
				int id = MapDataManager.findVoiceResource(holders[i], AppState.languageId);
				if (id == -1)
					continue;
				if (wordsText.length() != 0)
					wordsText += " ";
				wordsText += context.getString(id);
				int dashesCount = 0;
				for (int j = 0; j < streetName.length(); j++)
					if (streetName.charAt(j) == '-')
						dashesCount++;
				// A street name with more than one dash is dropped for the rest of the phrase.
				if (dashesCount > 1)
					streetName = "";
				if (streetName.length() != 0 && (id == R.string.texttospeech_exit || 
					id == R.string.texttospeech_keepleft || 
					id == R.string.texttospeech_keepright || 
					id == R.string.texttospeech_turnleft || 
					id == R.string.texttospeech_turnright))
				{
					// A turn or exit word that is not the last name clears the street name. For
					// [turnleft, turnright], the first word empties it, so no street name is
					// spoken.
					if (i != holders.length - 1)
						streetName = "";
					else if (streetLanguage != null && streetLanguage.length() != 0)
					{
						Locale locale = new Locale(streetLanguage);
						if (isLanguageAvailable(locale))
						{
							String language = locale.getLanguage();
							boolean useEnglish = language.equalsIgnoreCase("ru") || language.equalsIgnoreCase("en");
							streetName = MapDataManager.expandStreetType(streetName, locale, useEnglish);
							// The street is added only when its language matches the app language.
							// For an exit, it is also skipped when the expanded name already
							// starts with the exit word, so that word is not said twice.
							if (locale.getLanguage().equals(AppState.appLocale.getLanguage()) && 
								(id != R.string.texttospeech_exit || !streetName.toLowerCase(locale).startsWith(context.getString(R.string.texttospeech_exit))))
								wordsText += " " + context.getString(R.string.texttospeech_turnto) + " " + streetName;
						}
					}
				}
			}
			speak(wordsText, AppState.appLocale);
		}
		catch (Exception ex) {}
	}
	
	static boolean isLanguageAvailable(Locale locale)
	{
		try
		{
			if (tts != null && initStatus >= 0)
				return tts.isLanguageAvailable(locale) >= 0;
		}
		catch (Exception ex) {}
		return false;
	}
}
