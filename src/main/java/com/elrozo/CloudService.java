package com.elrozo;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudService extends IntentService
{
	public static final String ELROZO_EVENT = "com.elrozo.CloudService.action.EVENT";

	private static final String ELROZO_SDK_VERSION = "android.7";

	private static final String URL_TEMPLATE = "https://%s.capture.events.example/v1/event/";

	private static final String TAG = "EventCloudService";

	private Context m_ctx;

	private String m_URL;
	static final String ACTION = "com.elrozo.ALARM";

	private EventDatabase m_db = null;

	private int m_minBucket = 10;
	private boolean m_flush = false;

	// number of items waiting in the database
	private int m_items = 0;

	private int m_counter;

	// microseconds hack for timestamps
	private int m_micro_timer = 0;

	// number of retries, avoid looping forever
	private int m_timer_tries = 0;

	// true to turn on broadcast events
	private boolean m_debug = false;

	public CloudService()
	{
		super(TAG);
		Log.d(TAG, "Contruct");
		m_ctx = this;
		m_db = new EventDatabase(m_ctx);
		m_flush = false;
		m_minBucket = 10;
		m_items = 0;
		m_URL = null;
		m_micro_timer = 0;
		m_timer_tries = 0;
		m_debug = false;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		int state = intent.getIntExtra("message_type", 0);
		if (state == 1)
		{
			String apiKey = intent.getStringExtra("api_key");
			String browserId = intent.getStringExtra("browser_id");
			String key = intent.getStringExtra("event_key");
			String value = intent.getStringExtra("event_value");
			String type = intent.getStringExtra("event_type");
			String slug = intent.getStringExtra("property_slug");
			m_debug = intent.getBooleanExtra("enable_debug", false);
			m_minBucket = intent.getIntExtra("sample_rate", 10);
			m_counter = intent.getIntExtra("counter", 0);
			sendEvent(apiKey, browserId, key, value, type, m_counter,slug);
		}
		else if (state == 2)
		{

			// alarm has gone off and we need to process queue
			m_debug = intent.getBooleanExtra("enable_debug", false);
			m_flush = true;
			try_processQueue();
		}
		else
		{
			try_processQueue();
		}

		inc_timer();
	}

	private void broadcast(String mesg)
	{

		// facilitates debugging in live app
		if (m_debug)
		{

			Intent i = new Intent();
			i.setAction(ELROZO_EVENT);
			i.putExtra("event_mesg", mesg);
			m_ctx.sendBroadcast(i);
		}
	}

	// advance the pseudo-microsecond counter used in timestamps
	private void inc_timer()
	{
		m_micro_timer++;
		if (m_micro_timer > 999)
			m_micro_timer = 0;
	}

	private boolean haveNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) m_ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		if (active != null && active.isConnected())
		{
			return active.isRoaming() ? true : true;
		}
		return false;
	}

	private String getTimeStamp()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'#'Z");
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		String before = sdf.format(ts);
		String micros = String.format("%03d", m_micro_timer);
		return before.replace("#", micros);
	}

	private void sendEvent(String api_key, String browser_id, String key, String value, String type, int counter,String slug)
	{
		String timestamp = getTimeStamp();
		remember(api_key, browser_id, key, value, timestamp, type, counter,slug);
		try_processQueue();
	}

	private void remember(String api_key, String browser_id, String key, String value, String timestamp, String type,
			int counter,String slug)
	{
		Log.d(TAG, "REMEMBER:" + key + " " + value);
		// fresh event
		m_items++;
		m_db.insert(api_key, browser_id, key, value, timestamp, type, counter,slug);
	}

	private void setTimer()
	{
		// no point in timer if we have no events to process
		if (m_items > 0)
		{
			m_timer_tries++;

			// stop scheduling the timer after 5 tries
			if (m_timer_tries < 6)
			{
				// try to process queue in 15 seconds
				Calendar cal = Calendar.getInstance();
				Intent i = new Intent(m_ctx, AlarmReceiver.class);
				PendingIntent sender = PendingIntent.getBroadcast(m_ctx, 0, i, 0);
				cal.add(Calendar.SECOND, 15);
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
			}
		}
		else
		{
			m_timer_tries = 0;
		}
	}

	// process the queue and send events via http if we have a network
	private void try_processQueue()
	{
		// wait until we have a network
		if (!haveNetwork())
		{
			Log.d(TAG, "SLEEPING");
			setTimer();
		}
		else
		{
			try
			{
				processQueue();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void processQueue() throws JSONException
	{

		Cursor c = m_db.getAllEvents();

		// process if flushing or too many items in queue
		if (m_flush || (c.getCount() > m_minBucket))
		{

			c.moveToFirst();
			JSONArray events = new JSONArray();
			String api_key = "";

			// build delete list as we add events to json to send
			ArrayList<Integer> delete_ids = new ArrayList<Integer>();

			while (!c.isAfterLast())
			{
				JSONObject obj = new JSONObject();
				String colType = c.getString(6);
				obj.put("name", c.getString(1));

				if ("S".contentEquals(colType))
				{
					obj.put("value", c.getString(2));
				}
				else if ("T".contentEquals(colType))
				{
					try
					{
						JSONArray array = new JSONArray(c.getString(2));
						obj.put("value", array);
					}
					catch (JSONException e)
					{
						obj.put("value", "null");
					}
				}
				else if ("O".contentEquals(colType))
				{
					try
					{
						JSONObject object = new JSONObject(c.getString(2));
						obj.put("value", object);
					}
					catch (JSONException e)
					{
						obj.put("value", "null");
					}
				}
				else if ("N".contentEquals(colType))
				{
					try
					{
						int counter = Integer.parseInt(c.getString(2));
						obj.put("value", counter);
					}
					catch (Exception e)
					{
						obj.put("value", "null");
					}
				}

				obj.put("timestamp", c.getString(3));
				api_key = c.getString(4);
				obj.put("browser_id", c.getString(5));
				obj.put("unique", c.getInt(7));
				String slug = c.getString(8);
				if (slug.length() > 0)
				{
					obj.put("property_slug",slug);
				}

				delete_ids.add(c.getInt(0));

				events.put(obj);
				c.moveToNext();

				// keep track of items decrement
				m_items--;
			}

			// the counter never goes below zero
			if (m_items < 0)
				m_items = 0;

			// submit events if we have an API key
			boolean sent = true;
			if (api_key.length() > 0)
			{
				sent = transmitEvents(api_key, events);
			}

			// queued events - were processed or are invalid; kept for the next try when the post failed
			if (sent)
				m_db.delete_batch(delete_ids);

			// reset clock and alarm only if we processed something
			m_micro_timer = 0;
			m_timer_tries = 0;
		}

		m_flush = false;

		c.close();
		m_db.closeLast();
	}

	private boolean transmitEvents(String api_key, JSONArray events)
	{
		try
		{
			JSONObject request = buildRequest(api_key, events);
			Log.d(TAG, events.toString());

			if (m_URL == null)
				m_URL = String.format(URL_TEMPLATE, api_key);
			broadcast("SENDING:" + request);
			return sendHttpPost(m_URL, request) != null;
		}
		catch (JSONException e)
		{
			SafeLog(TAG, e.getMessage());
			broadcast("ERROR:" + e.getMessage());
		}
		return false;
	}

	// builds underlying request for posting to the cloud
	private JSONObject buildRequest(String api_key, JSONArray events) throws JSONException
	{
		JSONObject request = new JSONObject();
		request.put("api_key", api_key);
		request.put("events", events);
		inc_timer();
		request.put("transmit_time", getTimeStamp());
		request.put("version", ELROZO_SDK_VERSION);
		return request;
	}

	private String format(long t)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
		Timestamp ts = new Timestamp(t);
		return sdf.format(ts);
	}

	// logs an error message, also when the message is null
	private void SafeLog(String t, String mesg)
	{
		if (mesg != null)
		{
			Log.e(t, mesg);
		}
		else
		{
			Log.e(t, "expection no message");
		}
	}

	public JSONObject sendHttpPost(String url, JSONObject jsonObjSend)
	{

		JSONObject jsonObjRecv = null;
		try
		{

			// SEND THE REQUEST AND RECEIVE JSON RESPONSE
			HttpRequest httpTransport = new HttpRequest();
			String strResult = httpTransport.sendJSONPost(url, jsonObjSend);

			// CONSTRUCT A JSON OBJECT FROM THE HTTP RESPONSE
			jsonObjRecv = new JSONObject(strResult);
		}
		catch (Exception e)
		{
			SafeLog(TAG, e.getMessage());
		}
		return jsonObjRecv;
	}

}
