/*
 * Runs HTTP GET requests with a custom user agent that is swapped into the http.agent property and
 * restored afterwards. downloadFile streams a file to disk and can resume by appending, reporting
 * progress in AppState.stepTotal and stopping when cancel() is called. fetchPacked reads a
 * response into the caller's buffer and unpacks either a checksummed deflate form or a keyed hex
 * form in place. fetchText runs fetchPacked on a worker thread and waits for it, and
 * compressAndEncode builds the hex form for outgoing text.
 */
package ru.ralvivio.tourmap;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;

class RemoteLoader 
{
	/**
	 * Shared by fetchText and its worker thread, and by every call; fetchResult holds
	 * Integer.MIN_VALUE while a fetch is running.
	 */
	private static String fetchUrl;
	private static int fetchResult = -1;
	private static byte[] fetchBuffer;
	private static boolean timedOut;
	private static boolean cancelled;

	public static int downloadFile(String URLName, String fileName, int fileSize, boolean tryReget)
	{
		cancelled = false; 
		int size = 0;
		String requestUrl = URLName;
		boolean append = false;
		// Resuming appends to the existing file and asks the server to skip its current length
		// with an offset parameter, so the returned size counts old and new bytes together.
		if (tryReget)
		{
			File file = new File(fileName);
			size = (int)file.length();
			if (size > 0)
			{
				append = true;
				requestUrl = URLName + "&offset=" + Integer.toString(size); 
			}
		}
		
		AppState.stepTotal = size;
		
		FileOutputStream fos = null;
		try 
		{
			fos = new FileOutputStream(fileName, append);
		}
		catch (Exception e) 
		{
			return -1;
		}
		
		String oldUserAgent = System.getProperty("http.agent" ,"");

		HttpURLConnection urlConnection = null;
		try
		{
			URL url = new URL(requestUrl);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);
			
			System.setProperty("http.agent" , userAgent());
			urlConnection.setRequestProperty("User-Agent", userAgent());
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);
			urlConnection.connect();
			InputStream in = urlConnection.getInputStream();
						
			int bytesRead;
			byte buffer[] = new byte[4096];
			// Reading stops once size reaches fileSize, but the last chunk may overshoot it by
			// up to 4095 bytes.
			while (size < fileSize && !cancelled && (bytesRead = in.read(buffer)) != -1)
			{
				fos.write(buffer, 0, bytesRead);
				size += bytesRead;
				AppState.stepTotal = size;
			}
		}
		catch (Exception e)
		{
			size = -1;
		}
		// The result is the total size. It is -1 if the file cannot be opened or the transfer
		// fails, and -1 after cancel(), in which case the whole file, including any earlier part,
		// is deleted.
		int result = -1;
		try
		{
			if (urlConnection != null)
				urlConnection.disconnect();
			fos.close();
			if (cancelled)
			{
				File file = new File(fileName);
				if (file.exists())
					file.delete();
			}
			else
				result = size;
		}
		catch (Exception e) {}


		System.setProperty("http.agent" , oldUserAgent);
		return result;
	}
	
	public static int fetchPacked(String URLName, byte[] result, int timeout)
	{
		boolean doReceive = true;
		long startTime = System.currentTimeMillis();
		int receivedCount = 0;
		timedOut = false;
		int resultLength = result.length;
		java.lang.String oldUserAgent = System.getProperty("http.agent" ,"");

		HttpURLConnection urlConnection = null;
		try 
		{
			URLName += "&pack";
			URL url = new URL(URLName);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setDoOutput(true);

			System.setProperty("http.agent" , userAgent());
			urlConnection.setRequestProperty("User-Agent", userAgent());
			urlConnection.setConnectTimeout(15000);
			urlConnection.setReadTimeout(15000);
			urlConnection.connect();
			InputStream in = urlConnection.getInputStream();
			
			while (doReceive)
			{
				// A response that fills the whole buffer counts as too long and gives -1. The
				// timeout is checked only between reads, and each read can wait up to the 15 s
				// read timeout.
				if (receivedCount < result.length)
				{
					if (System.currentTimeMillis() - startTime > timeout)
						timedOut = true;
					if (!timedOut)
					{
						int count = in.read(result, receivedCount, result.length - receivedCount);
						if (count != -1)
							receivedCount += count;
						else
							doReceive = false;
					}
					else
						doReceive = false;
				}
				else
				{
					doReceive = false;
					receivedCount = -1;
				}
			}
			
			// Binary form: a 0xFF first byte, then deflate data, then a last byte equal to the low
			// 8 bits of the deflate bytes' sum. For example, 0x10 and 0xF0 sum to 256 and need a
			// check byte of 0. Inflated output overwrites the buffer from index 0, and output that
			// reaches the buffer length gives -1.
			if (receivedCount > 2 && result[0] == -1) //Packed-as binary
			{
				byte[] compressedData = new byte[receivedCount - 2];
				System.arraycopy(result, 1, compressedData, 0, compressedData.length);
				int control = 0;
				for (int i = 0; i < compressedData.length; i++)
					control = control + (compressedData[i] >= 0 ? compressedData[i] : 256 + compressedData[i]);
				control = control & 255;
				if ((byte)control == result[receivedCount - 1])
				{
					InputStream istream = new ByteArrayInputStream(compressedData);
					InflaterInputStream zistream = new InflaterInputStream(istream);
					int count = 0;
					int cb;
					while ((cb = zistream.read()) != -1)
					{
						result[count++] = (byte)cb;
						if (count >= resultLength)
						{
							count = -1;
							break;
						}
					}
					receivedCount = count;
					zistream.close();
					istream.close();
				}
				else
					receivedCount = -1;
			}
			else if (receivedCount >= 4 && result[0] != -1) //Packed-as-Hex
			{
				int unpackedLength = decodeHexPacket(result, receivedCount);
				if (unpackedLength > 0)
					receivedCount = unpackedLength;
			}

		}
		catch (Exception e)
		{
			receivedCount = -1;
		}
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}

		if (timedOut)
			receivedCount = -1;

		System.setProperty("http.agent" , oldUserAgent);
		return receivedCount;
	}
	
	public static int decodeHexPacket(byte[] data, int count)
	{
		// Decodes in place, with only lowercase hex accepted. Each pair of digits becomes one byte
		// at half the pair's index, which is never a pair still to be read. That byte is XORed
		// with a key that starts at 173 and rises by 1 per byte, modulo 256. The last decoded byte
		// must equal the low 8 bits of the sum of the bytes before it. The result leaves that byte
		// out, so 6 hex chars decode to 3 bytes and return 2.
		if (count < 4 || (count & 1) == 1)
			return -1;
		int i = 0, controlSum = 0, key = 173;
		try
		{
			for (;i < count / 2;i++)
			{
				if (data[i * 2] >= 48 && data[i * 2] <= 57)
					data[i] = (byte)((data[i * 2] - 48) << 4);
				else if (data[i * 2] >= 97 && data[i * 2] <= 102)
					data[i] = (byte)((data[i * 2] - 97 + 10) << 4);
				else
					return -1;
				if (data[i * 2 + 1] >= 48 && data[i * 2 + 1] <= 57)
					data[i] += (byte)(data[i * 2 + 1] - 48);
				else if (data[i * 2 + 1] >= 97 && data[i * 2 + 1] <= 102)
					data[i] += (byte)(data[i * 2 + 1] - 97 + 10);
				else
					return -1;
	 
				data[i] = (byte)(data[i] ^ key);
				controlSum += data[i] & 0xff;
				key = (key + 1) & 0xff;
			}
			if ((byte)((controlSum - (data[i - 1] & 0xff)) & 0xff) != data[i - 1])
				return -1;
			i--;
		}
		catch(Exception ex)
		{
			return -1;
		}
		return i;
	}
	
	public static String fetchText(String url)
	{
		fetchUrl = url;
		fetchBuffer = new byte[4096];
		// Polls every 100 ms until the worker stores a result, so the caller blocks for the whole
		// fetch.
		fetchResult = Integer.MIN_VALUE;
		try
		{
			Thread t = new Thread() {
				@Override
		        public void run() {
		        	fetchResult = fetchPacked(fetchUrl, fetchBuffer, 15000);
		        }
			};
			t.start();
	        while (fetchResult == Integer.MIN_VALUE)
	        	Thread.sleep(100);
		}		
		catch (Exception e) { }
		int result = fetchResult;
		// Bytes are decoded as Windows-1251, falling back to the platform default charset. Empty
		// responses, failures and responses of 4096 bytes or more give null.
		if (result > 0)
		{
			try
			{
				return new String(fetchBuffer, 0, result, "Windows-1251");
			}
			catch (Exception e) 
			{
				try
				{
					return new String(fetchBuffer, 0, fetchResult);
				}
				catch (Exception e2)
				{
				}
			}
		}
		return null;
	}
	
	public static void cancel()
	{
		cancelled = true;
	}
	
	public static boolean hasNetwork(Context context)
	{
		return DeviceUtils.isNetworkAvailable(context);
	}
	
	public static String compressAndEncode(String Message)
	{
		byte[] byte_data;
		byte[] packedData;
		
		try
		{
			// Each char contributes only its low 8 bits.
			byte_data = new byte[Message.length()];
			for (int i = 0; i < byte_data.length; i++)
				byte_data[i] = (byte)Message.charAt(i);
			Deflater compressor = new Deflater();
			compressor.setLevel(Deflater.BEST_COMPRESSION);
			compressor.setInput(byte_data);
			compressor.finish();
			ByteArrayOutputStream bos = new ByteArrayOutputStream(byte_data.length);
			byte[] buf = new byte[4096];
			// A 0xFF marker byte goes before the deflate output.
			bos.write(255);
			while (!compressor.finished()) 
			{
				int i = compressor.deflate(buf);
				bos.write(buf, 0, i);
			}
			bos.close();
			packedData = bos.toByteArray();
			String result = "";
			String alphabet =  "0123456789abcdef";
			// Each byte is XORed with a key that starts at 82 and rises by 3, modulo 256, and is
			// written as two hex digits, so the marker becomes "ad". The final pair is the low 8
			// bits of the byte sum XORed with the key that follows the last byte. Returns an empty
			// string on failure.
			int controlSum = 0, key = 82;
			for(int i = 0; i < packedData.length; i++)
			{
				controlSum = controlSum + packedData[i];
				int b = packedData[i] ^ key;
				result += alphabet.charAt((b >> 4) &  15);
				result += alphabet.charAt(b & 15);
				key = (key + 3) & 0xff;
			}
			controlSum = (controlSum & 0xff) ^ key;
			result += alphabet.charAt((controlSum >> 4) &  15);
			result += alphabet.charAt(controlSum & 15);
				
			return result;
		}
		catch (Exception e)
		{
		}
		return "";
	}

	private static String userAgent()
	{
		// Adds AppState.appDirectory to the fixed agent string when it is non-empty.
		if (AppState.appDirectory.length() > 0)
			return "TourMap Android " + AppState.appDirectory;
		else
			return "TourMap Android";
	}

}
