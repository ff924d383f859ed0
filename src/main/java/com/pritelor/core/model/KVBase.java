/*
 * Reads setting values from the settings_kv table of the schedule database and memoizes each
 * lookup, misses included, in a static map that only reset clears. getKV takes one key or an array
 * of a preferred key followed by fallbacks. The typed accessors call getKV and convert the text,
 * returning the given default when it is absent, empty or unparsable, with failures logged.
 */
package com.pritelor.core.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.pritelor.core.util.JsonUtil;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.SqliteDB;
import com.pritelor.core.util.StringUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class KVBase {
	private static final String TAG = "eb.KVBase";

	/**
	 * Stores null results as well, so containsKey tells a remembered miss apart from a key never
	 * looked up.
	 */
	private static HashMap<String, String> sValues = new HashMap<String, String>();
	
	static void reset() {
        sValues.clear();
    }

    @Nullable
    protected static String getKVKey(@NonNull String key) {
        if (sValues.containsKey(key)) {
            return sValues.get(key);
        } else {
            String result = null;
            final SqliteDB db = Model.sharedInstance().getScheduleDb();
            if (db != null) {

                //Look for the key in settings_kv table
                if (ConfigReader.isStagingScheduleDBDomain(Model.sharedInstance().getContext())) {
                    result = db.getString("SELECT value FROM settings_kv WHERE key = ? COLLATE NOCASE OR key = ? COLLATE NOCASE OR key = ? COLLATE NOCASE OR key = ? COLLATE NOCASE ORDER BY key DESC LIMIT 1", 
                            key, key + ".android", key + ".staging", key + ".staging.android");
                } else {
                    result = db.getString("SELECT value FROM settings_kv WHERE key = ? COLLATE NOCASE OR key = ? COLLATE NOCASE ORDER BY key DESC LIMIT 1", 
                            key, key + ".android");
                }

                // Only reached when a db exists. Without one the null result is not cached, and a
                // later call queries again.
                sValues.put(key, result);
            }
            return result;
        }
    }
	
	@Nullable
	public static String getKV(@NonNull Object key) {
		String value = null;
		if(key instanceof String) {
			value = getKVKey((String)key);
		}
		else if(key instanceof String[]) {
			String[] keys = (String[])key;
			if(keys.length == 0) {
				Log.e(TAG, "getKV: empty array");
			}
			boolean isFirst = true;
			for(String k : keys) {
				if(!isFirst && k.contains(".")) {
					String[] keyParts = k.split("\\.");
					if(keyParts.length == 2) {
						String json = getKV(keyParts[0]);
						if(json != null && json.length() > 0) {
							try {
					        	JSONObject jsonObj = new JSONObject(json);
					        	value = JsonUtil.nullString(jsonObj, keyParts[1]);
							}
							catch(Exception e) {
								Log.e(TAG, "Could not parse KV " + keyParts[0] + " JSON: " + json, e);
							}
						}
					}
					else {
						Log.e(TAG, "Unsupported dot notation: " + k);
					}
				}
				else {
					value = getKV(k);
				}
				if(value != null && value.length() > 0) {
					if(!isFirst) {
						Log.w(TAG, k + " is deprecated, use " + keys[0]);
					}
					break;
				}
				isFirst = false;
			}
		}
		return value;
	}

	@Nullable
	protected static String[] COMMA_ARRAY(@NonNull Object key) {
		return COMMA_ARRAY_DEF(key, null);
	}

	@Nullable
	protected static String[] COMMA_ARRAY_DEF(@NonNull Object key, @Nullable String[] def) {
		String raw = KVBase.getKV(key);
		if(raw != null) {
			return StringUtil.arrayValue(raw);
		}
		return def;
	}

	protected static double DOUBLE(@NonNull Object key) {
		return DOUBLE_DEF(key, 0);
	}

	/**
	 * Returns def for a missing or empty value, and for one Double.parseDouble rejects, which is
	 * also logged.
	 */
	protected static double DOUBLE_DEF(@NonNull Object key, double def) {
		String raw = KVBase.getKV(key);
		if(raw != null && raw.length() > 0) {
			try {
				def = Double.parseDouble(raw);
			}
			catch(Exception e) {
				Log.e(TAG, Log.currentMethodName() + ": " + key + " " + raw, e);
			}
		}
		return def;
	}

	protected static boolean FLAG(@NonNull Object key) {
		return FLAG_DEF(key, false);
	}

	protected static boolean FLAG_DEF(@NonNull Object key, boolean def) {
		// The text-to-boolean conversion and the use of def are left to StringUtil.booleanValue.
		String raw = KVBase.getKV(key);
		return StringUtil.booleanValue(raw, def);
	}

	@Nullable
	protected static String INJECT(@NonNull Object key, @Nullable Object[] inject, @Nullable String[] checkFields) {
		String raw = KVBase.getKV(key);
		return StringUtil.inject(raw, inject, checkFields);
	}

	@Nullable
	protected static String INJECT_DEF(@NonNull Object key, @Nullable String def, @Nullable Object[] inject, @Nullable String[] checkFields) {
		String raw = KVBase.getKV(key);
		if(raw == null || raw.length() == 0) {
			raw = def;
		}
		return StringUtil.inject(raw, inject, checkFields);
	}

	protected static int INT(@NonNull Object key) {
		return INT_DEF(key, 0);
	}

	/**
	 * Same as DOUBLE_DEF, but uses Integer.parseInt, so a value such as "1.5" falls back to def.
	 */
	protected static int INT_DEF(@NonNull Object key, int def) {
		String raw = KVBase.getKV(key);
		if(raw != null && raw.length() > 0) {
			try {
				def = Integer.parseInt(raw);
			}
			catch(Exception e) {
				Log.e(TAG, Log.currentMethodName() + ": " + key + " " + raw, e);
			}
		}
		return def;
	}

	@Nullable
	protected static JSONArray JSON_ARRAY(@NonNull Object key) {
		return JSON_ARRAY_DEF(key, null);
	}

	//Def can be a JSONArray, a String to be parsed, or anything else which returns null
	@Nullable
	protected static JSONArray JSON_ARRAY_DEF(@NonNull Object key, @Nullable Object def) {
		String raw = KVBase.getKV(key);
		if(raw != null && raw.length() > 0) {
			try {
				return new JSONArray(raw);
			}
			catch(Exception e) {
				Log.e(TAG, Log.currentMethodName() + ": " + key + " " + raw, e);
			}
		}
		if(def instanceof JSONArray) {
			return (JSONArray)def;
		}
		else if(def instanceof String) {
			try {
				return new JSONArray((String)def);
			}
			catch(Exception e) {
				Log.e(TAG, Log.currentMethodName() + ": " + key + " " + def, e);
			}
		}
		if(def != null) {
			Log.e(TAG, Log.currentMethodName() + ": unexpected type" + def);
		}
		return null;
	}

	@Nullable
	protected static JSONObject JSON_OBJECT(@NonNull Object key) {
		return JSON_OBJECT_DEF(key, null);
	}

	//Def can be a JSONObject, a String to be parsed, or anything else which returns null
	@Nullable
	protected static JSONObject JSON_OBJECT_DEF(@NonNull Object key, @Nullable Object def) {
		String raw = KVBase.getKV(key);
		if(raw != null && raw.length() > 0) {
			try {
				return new JSONObject(raw);
			}
			catch(Exception e) {
				Log.e(TAG, Log.currentMethodName() + ": " + key + " " + raw, e);
			}
		}
		if(def instanceof JSONObject) {
			return (JSONObject)def;
		}
		else if(def instanceof String) {
			try {
				return new JSONObject((String)def);
			}
			catch(Exception e) {
				Log.e(TAG, Log.currentMethodName() + ": " + key + " " + def, e);
			}
		}
		if(def != null) {
			Log.e(TAG, Log.currentMethodName() + ": unexpected type" + def);
		}
		return null;
	}

	protected static double SECONDS(@NonNull Object key) {
		return SECONDS_DEF(key, 0);
	}

	protected static double SECONDS_DEF(@NonNull Object key, double def) {
		String raw = KVBase.getKV(key);
		if(raw != null && raw.length() > 0) {
			try {
				def = Double.parseDouble(raw);
			}
			catch(Exception e) {
				Log.e(TAG, Log.currentMethodName() + ": " + key + " " + raw, e);
			}
		}
		return def;
	}

	/**
	 * A value below min, or above max when max exceeds min, is replaced by def, and def itself is
	 * not range-checked. With def 30, min 5 and max 3600, "2" and "7200" both give 30 and "60"
	 * gives 60. A max of 0 disables the upper bound.
	 */
	protected static double SECONDS_DEF_MIN_MAX(@NonNull Object key, double def, double min, double max) {
		double seconds = SECONDS_DEF(key, def);

		//If seconds less than min, return default
		if(seconds < min) {
			seconds = def;
		}

		//If seconds is greater than max and max is valid then return default
		if(max > min && seconds > max) {
			seconds = def;
		}
		
		return seconds;
	}

	@Nullable
	protected static String TEXT(@NonNull Object key) {
		return KVBase.getKV(key);
	}

	@NonNull
	protected static String TEXT_DEF(@NonNull Object key, @NonNull String def) {
		String raw = KVBase.getKV(key);
		if(raw == null || raw.length() == 0) {
			raw = def;
		}
		return raw;
	}

	@NonNull
	protected static String TEXT_DEF(@NonNull Object key, @StringRes int resId) {
		String raw = KVBase.getKV(key);
		if(raw == null || raw.length() == 0) {
			raw = Model.sharedInstance().getContext().getString(resId);
		}
		return raw;
	}

}
