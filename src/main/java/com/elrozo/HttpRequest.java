package com.elrozo;

import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON to the event capture server.
 */
public class HttpRequest
{
	private static final String TAG = "EventHttpRequest";

	private static final int TIMEOUT = 30000;

	/**
	 * Posts the JSON object as the body of the request
	 *
	 * @return the response body, or null if the server answered with an error
	 */
	public String sendJSONPost(String url, JSONObject json) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");

			byte[] body = json.toString().getBytes("UTF-8");
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			try
			{
				out.write(body);
			}
			finally
			{
				out.close();
			}

			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				Log.d(TAG, "HTTP " + code + " from " + url);
				return null;
			}
			return readAll(connection.getInputStream());
		}
		finally
		{
			connection.disconnect();
		}
	}

	private static String readAll(InputStream in) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try
		{
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				sb.append(line).append('\n');
			}
			return sb.toString();
		}
		finally
		{
			reader.close();
		}
	}
}
