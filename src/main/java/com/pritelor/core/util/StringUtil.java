/*
 * Fills `{:name:}` placeholders in strings with values taken from data objects, maps, the
 * key-value store, the shared auth profile and authorities, and also provides small string, URL,
 * hashing, parsing and equality helpers. `inject` scans for each tag in turn, splits off an
 * optional `|default` part and an optional dotted prefix, picks a target class from the prefix,
 * and then tries the passed objects, auth or profile lookups, KV keys and the first object's
 * properties, in that order. The resolved text is URL-encoded when requested. Lookup helpers such
 * as `objectPropertyForKey`, `stringPropertyForKey`, `isKvKey` and `authorityForDotParts` exist to
 * feed that resolution chain.
 */
package com.pritelor.core.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pritelor.core.auth.AttendeeAuthProfile;
import com.pritelor.core.auth.Auth;
import com.pritelor.core.auth.Authority;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.KV;
import com.pritelor.core.model.Model;
import com.pritelor.core.model.Schedule;
import com.selbero.azimov.pojo.Nav;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;

public final class StringUtil {
  private static final String TAG = "eb.StringUtil";

  /**
   * These empty collections are single shared instances, and the maps and set are mutable, so any
   * caller that adds to them changes them for every other user.
   */
  public static final String[] EMPTY_ARRAY = new String[] {};
  public static final HashMap<String, String[]> EMPTY_ARRAY_MAP = new HashMap<>();
  public static final HashMap<String, String> EMPTY_MAP = new HashMap<>();
  public static final HashSet<String> EMPTY_SET = new HashSet<>();

  public static final String EMPTY = "";
  public static final String SPACE = " ";
  public static final String DASH = "-";
  public static final String UNDERSCORE = "_";
  public static final String TAB = "\t";
  public static final String COMMA = ",";
  public static final String COMMA_ = ", ";
  public static final String PLUS = "+";
  public static final String COLON = ":";
  public static final String COLON_ = ": ";
  public static final String TRIPLE_COLON = COLON + COLON + COLON;
  public static final String BAR = "|";
  public static final String EQUALS = "=";
  public static final String SLASH = "/";
  public static final String QUESTION_MARK = "?";
  public static final String STAR = "*";
  public static final String POUND = "#";
  public static final String AMP = "&";
  public static final String DOT = ".";

  public static final String EOL = "\n";

  /**
   * These are regex-escaped forms for `String.split`, which treats a bare dot or bar as a regex
   * metacharacter.
   */
  public static final String SLASHDOT = "\\" + DOT;
  public static final String SLASHBAR = "\\" + BAR;

  public static final String YES = "yes";
  public static final String NO = "no";
  public static final String TRUE = "true";
  public static final String FALSE = "false";

  public static final int NOT_FOUND = -1;

  public static final String INJECT_TAG_START = "{:";
  public static final String INJECT_TAG_STOP = ":}";
  public static final String INJECT_AUTH_TAG_START = "{:auth.";
  public static final String INJECT_USER_TAG_START = "{:user.";
  /**
   * This length is also used to skip past `INJECT_TAG_STOP`, which works only because both
   * delimiters are two characters long.
   */
  public static final int INJECT_TOKEN_LENGTH = INJECT_TAG_START.length();

  public static final String UTF_8 = "UTF-8";

  /**
   * Any URL that starts with one of these prefixes counts as a proxy URL in the check below.
   */
  private static final String[] IMAGE_PROXY_URLS = new String[] { "http://util.example/proxy/image", "http://img.example" };

  /**
   * Null and empty count as the same value, so (null, "") is true and ("a", null) is false.
   */
  public static boolean nullOrEmptyEquals(@Nullable String a, @Nullable String b) {
    boolean eq = true;
    if (a != null && a.length() != 0) {
      if (!a.equals(b)) {
        eq = false;
      }
    }
    else if (b != null && b.length() != 0) {
      eq = false;
    }
    return eq;
  }

  /**
   * Null and zero-length arrays are equal; otherwise the arrays must match element by element.
   */
  public static boolean nullOrEmptyEquals(@Nullable String[] a, @Nullable String[] b) {
    boolean eq = true;
    if (a != null && a.length != 0) {
      eq = (b != null && b.length > 0 && a.length == b.length && Arrays.equals(a, b));
    }
    else {
      eq = (b == null || b.length == 0);
    }
    return eq;
  }

  @Nullable
  public static String nullEmpty(@Nullable String a) {
    return (a == null || a.length() == 0) ? null : a;
  }

  public static boolean isScheme(@Nullable String url) {
    return url != null && url.contains(StringUtil.COLON + StringUtil.SLASH + StringUtil.SLASH);
  }

  public static boolean isHttp(@Nullable String url) {
    return url != null && (url.startsWith("http://") || url.startsWith("https://"));
  }

  public static boolean isEventbaseImageProxyUrl(@Nullable String url) {
    if (url != null) {
      for (String prefix : IMAGE_PROXY_URLS) {
        if (url.startsWith(prefix)) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isValidUrl(@Nullable String url) {
    return url != null && url.length() > "https://".length();
  }

  @Nullable
  public static String validHttpUrl(@Nullable String url) {
    return (url != null && url.length() > "https://".length() && isHttp(url)) ? url : null;
  }

  @Nullable
  public static String validHttpUrlOrKey(@Nullable String url) {
    return (url != null && url.length() > (isHttp(url) ? "https://".length() : 0)) ? url : null;
  }

  @Nullable
  public static String validDeepLinkUrl(@Nullable String url) {
    // A path starting with "/" is accepted at any length; anything else needs more than 8
    // characters and a "://".
    return (url != null && (url.startsWith(SLASH) || url.length() > "https://".length() && isScheme(url))) ? url : null;
  }

  @Nullable
  public static String utf8(@Nullable byte[] data) {
    if (data != null) {
      try {
        return new String(data, UTF_8);
      }
      catch (UnsupportedEncodingException ex) {
        Log.e(TAG, Log.currentMethodName(), ex);
      }
    }
    return null;
  }

  @Nullable
  public static String urlEncode(@Nullable String a) {
    if (a != null) {
      try {
        // URLEncoder writes spaces as '+', so they are turned into "%20" here; for example "a b"
        // becomes "a%20b". A literal plus sign has already been encoded as "%2B", so it is not
        // affected.
        return URLEncoder.encode(a, UTF_8).replace(PLUS, "%20");
      }
      catch (UnsupportedEncodingException ex) {
        Log.e(TAG, Log.currentMethodName(), ex);
      }
    }
    return null;
  }

  private static final String HEX = "0123456789abcdef";

  @Nullable
  public static String hex(@Nullable byte[] buf) {
    int nbuf = 0;
    int size = buf == null ? 0 : buf.length;
    byte[] result = new byte[size * 2];
    for (int ii = 0; ii < size; ++ii) {
      int bb = buf[ii];
      int low = bb & 0xF;
      int high = (bb >> 4) & 0xF;
      result[nbuf++] = (byte)HEX.charAt(high);
      result[nbuf++] = (byte)HEX.charAt(low);
    }
    // A null or empty buffer gives null rather than an empty string.
    return result.length == 0 ? null : new String(result);
  }

  @NonNull
  public static String uuid() {
    return UUID.randomUUID().toString();
  }

  @Nullable
  public static String md5(@Nullable String a) {
    // Null or empty input is returned as it is, without hashing.
    String m = a;
    if (a != null && a.length() != 0) {
      try {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // `getBytes()` uses the platform default charset, so the digest of non-ASCII text depends
        // on that charset.
        digest.update(a.getBytes());
        byte[] messageDigest = digest.digest();
        m = StringUtil.hex(messageDigest);
      }
      catch (NoSuchAlgorithmException ex) {
        Log.e(TAG, Log.currentMethodName(), ex);
        m = null;
      }
    }
    return m;
  }

  public static String randomReadableString(int length) {
    Random rand = new Random();
    StringBuilder result = new StringBuilder();
    for (int ii = 0; ii < length; ++ii) {
      // Each character code is in the range 65 to 122, which in ASCII runs from 'A' to 'z' and
      // includes the symbols between 'Z' and 'a'.
      result.append((char)(rand.nextInt(58) + 65));
    }
    return result.toString();
  }

  @Nullable
  public static String formatName(@Nullable String first, @Nullable String last) {
    // An empty part counts as missing here, so ("", "x") gives "x"; `properName` below checks only
    // for null.
    return (first == null || first.length() == 0) ? last : (last == null || last.length() == 0) ? first : (first + " " + last);
  }

  @NonNull
  public static String[] arrayValue(@Nullable String array) {
    String[] result;
    if (array == null || array.length() == 0) {
      result = EMPTY_ARRAY;
    }
    else {
      // Try JSON style (e.g., ["a","b"])
      try {
        JSONArray jsa = new JSONArray(array);
        int count = jsa.length();
        result = new String[count];
        for (int ii = 0; ii < count; ++ii) {
          result[ii] = jsa.getString(ii);
        }
      }
      catch (Exception ex) {
        // Return comma-delimited (e.g., a,b)
        result = array.split(COMMA);
      }
    }
    return result;
  }

  @NonNull
  public static String[] arrayValue(@Nullable JSONArray jsa) {
    String[] result;
    if (jsa == null) {
      result = EMPTY_ARRAY;
    }
    else {
      try {
        int count = jsa.length();
        result = new String[count];
        for (int ii = 0; ii < count; ++ii) {
          result[ii] = JsonUtil.nullString(jsa, ii);
        }
      }
      catch (Exception ex) {
        Log.e(TAG, Log.currentMethodName(), ex);
        result = EMPTY_ARRAY;
      }
    }
    return result;
  }

  @NonNull
  public static String[] arrayValue(@Nullable Object object) {
    String[] result;
    if (object instanceof JSONArray) {
      result = arrayValue((JSONArray)object);
    }
    else if (object instanceof String) {
      result = arrayValue((String)object);
    }
    else if (object == null) {
      result = EMPTY_ARRAY;
    }
    else {
      result = new String[] { object.toString() };
    }
    return result;
  }

  public static boolean booleanValue(@Nullable String value, boolean default_) {
    boolean result = default_;
    if (value != null) {
      try {
        // Numeric input counts as true only when it is 1 or more, so "2" is true and "0" or "-1"
        // is false. Non-numeric input is matched case-insensitively against yes/true and no/false,
        // and any other text keeps `default_`.
        result = Integer.parseInt(value) >= 1;
      }
      catch (NumberFormatException ex) {
        if (StringUtil.YES.equalsIgnoreCase(value) || StringUtil.TRUE.equalsIgnoreCase(value)) {
          result = true;
        }
        else if (StringUtil.NO.equalsIgnoreCase(value) || StringUtil.FALSE.equalsIgnoreCase(value)) {
          result = false;
        }
      }
    }
    return result;
  }

  public static int intValue(@Nullable String value, int default_) {
    int result = default_;
    if (value != null) {
      try {
        result = Integer.parseInt(value);
      }
      catch (NumberFormatException ex) {
        // Ignore.
      }
    }
    return result;
  }

  @Nullable
  public static String first(@Nullable String[] array) {
    return (array == null || array.length == 0) ? null : array[0];
  }

  @Nullable
  public static String properName(@Nullable String first, @Nullable String last) {
    // Only null counts as missing, so ("", "x") gives " x".
    return (first != null ? (last == null ? first : (first + StringUtil.SPACE + last)) : last);
  }

  public static boolean hasSecureInjections(@Nullable String url) {
    return url != null && (url.contains(INJECT_AUTH_TAG_START) || url.contains(INJECT_USER_TAG_START));
  }

  @Nullable
  private static Authority authorityForDotParts(@Nullable String[] dotParts) {
    Authority authority = null;
    if (dotParts != null && dotParts.length > 2) {
      String propName = dotParts[1];
      if ("eventbase".equals(propName)) {
        authority = Auth.sharedInstance().getDefaultAuthority();
      }
      else if ("custom".equals(propName)) {
        authority = Auth.sharedInstance().getDefaultAuthority().getCustomStrategyAuthority();
      }
    }
    return authority;
  }

  /**
   * Keys starting with these prefixes are resolved through `KV.getKV` in `inject`.
   */
  private static final String[] KV_PREFIXES = new String[] {
    "SEMANTICS_", "INFO_", "API_", "AUTH_"
  };

  public static boolean isTemplate(@Nullable String template) {
    return template != null && template.contains(INJECT_TAG_START);
  }

  public static boolean isKvKey(@Nullable String key) {
    if (key != null) {
      for (int ii = 0, count = KV_PREFIXES.length; ii < count; ++ii) {
        if (key.startsWith(KV_PREFIXES[ii])) {
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  public static Object objectPropertyForKey(Object obj, String key) {
    Object value;
    if (obj instanceof DataObject) {
      value = ((DataObject) obj).objectPropertyForKey(key);
    }
    else if (Map.class.isInstance(obj)) {
      value = ((Map) obj).get(key);
    }
    else {
      value = null;
    }
    return value;
  }

  @Nullable
  public static String stringPropertyForKey(Object obj, String value) {
    String result = null;
    if (obj instanceof DataObject) {
      result = ((DataObject) obj).stringPropertyForKey(value);
    }
    else if (Map.class.isInstance(obj)) {
      Object found = ((Map) obj).get(value);
      result = found == null ? null : found.toString();
    }
    return result;
  }

  @Nullable
  public static String inject(@Nullable String fmt, @Nullable Object[] objs, boolean urlEncode, boolean secure, @Nullable Authority[] authorities, @Nullable String[] checkFields) {
    String result = fmt;
    if (result != null) {
      // An empty string skips the search and is returned as it is.
      int template_pos = result.length() != 0 ? result.indexOf(INJECT_TAG_START) : StringUtil.NOT_FOUND;
      if (template_pos != StringUtil.NOT_FOUND) {
        int start_pos = 0;
        int stop_pos = start_pos;
        StringBuilder sb = new StringBuilder(result.length());
        while (template_pos != StringUtil.NOT_FOUND) {
          boolean urlEncodeValue = urlEncode;
          // This copies the literal text between the previous tag's end and this tag's start.
          sb.append(result.substring(start_pos, template_pos));
          // Fetch name between {: and a matching :}
          stop_pos = result.indexOf(StringUtil.INJECT_TAG_STOP, template_pos + INJECT_TOKEN_LENGTH);
          start_pos = stop_pos + INJECT_TOKEN_LENGTH;
          // If any tag lacks a closing ":}", the original string is returned unchanged and
          // replacements already made are dropped.
          if (stop_pos == StringUtil.NOT_FOUND) {
            Log.e(TAG, "Missing end tag, ignoring all tags: " + result);
            return result;
          }
          String name = result.substring(template_pos + INJECT_TOKEN_LENGTH, stop_pos);
          Object obj = null;
          String ext = null;
          String value = null;
          String dotPrefix = null;
          Class<?> clazz = null;
          Log.xpire(TAG, "2015-12-31", "Should not use user_full_name anymore");
          // These names are mapped onto dotted user. and auth. paths so they go through the normal
          // prefix handling below.
          if ("user_full_name".equals(name)) {
            name = "user.name";
          }
          Log.xpire(TAG, "2015-12-31", "Should not use client_auth_token or client_auth_user_id anymore");
          if ("client_auth_token".equals(name)) {
            name = "auth.custom.access_token";
          }
          if ("client_auth_user_id".equals(name)) {
            name = "auth.custom.sso_id";
          }
          if ("auth.custom.rsvp_token".equals(name)) {
            name = "user.rsvp_token";
          }
          // Default handler.
          String[] qParts = name.split(SLASHBAR);
          if (qParts.length == 2) {
            name = qParts[0];
            ext = qParts[1];
            if (isKvKey(ext)) {
              ext = KV.getKV(ext);
              // Allow injections in KV properties.
              ext = inject(ext, objs, urlEncode, secure, authorities, checkFields);
            }
          }
          // Handle different chains, can be up to 3 sets long.
          String[] dotParts = name.split(SLASHDOT);
          // The prefix chooses the target class: nav, auth and user map to fixed classes, and any
          // other prefix goes to the class of `DataObject.helperForType`.
          if (dotParts.length >= 2) {
            dotPrefix = dotParts[0];
            if ("nav".equals(dotPrefix)) {
              clazz = Nav.class;
            }
            else if ("auth".equals(dotPrefix)) {
              clazz = Authority.class;
            }
            else if ("user".equals(dotPrefix)) {
              clazz = AttendeeAuthProfile.class;
            }
            else {
              DataObject helper = DataObject.helperForType(dotPrefix);
              clazz = (helper == null) ? null : helper.getClass();
              // HACK!!!
              if (clazz == null) {
                Log.xpire(TAG, "2015-12-31", "Should only use type names for template properties now");
                if ("event".equals(dotPrefix)) {
                  clazz = Schedule.class;
                }
              }
            }
            // Set the name.
            name = dotParts[1];
          }
          if (clazz != null) {
            // For auth tags the loop stops after the first object; for other tags it stops at the
            // first object whose class matches exactly, or else checks Nav-wrapped objects.
            for (int ii = 0, count = objs == null ? 0 : objs.length; ii < count; ++ii) {
              obj = objs[ii];
              if (clazz == Authority.class) {
                // When `secure` is false, no authority value is read at this step or at the later
                // authority lookup, so auth tags then stay as tags.
                if (!secure) {
                  // Non-secure injection never reads authority values.
                }
                else if (clazz.isInstance(obj) && authorityForDotParts(dotParts) == null) {
                  Authority authority = (Authority) obj;
                  value = authority.stringPropertyForKey(name);
                }
                break;
              }
              else if (clazz == obj.getClass()) {
                // Use obj directly
                value = stringPropertyForKey(obj, name);
                break;
              }
              else if (clazz == DataObject.class) {
                DataObject dobj = ((DataObject) obj).getRelatedType(dotPrefix);
                if (dobj != null) {
                  value = dobj.stringPropertyForKey(name);
                }
              }
              else if (clazz != Nav.class && Nav.class.isInstance(obj)) {
                // Fetch data object from Nav
                DataObject navObj = ((Nav) obj).getObj();
                if (clazz.isInstance(navObj)) {
                  value = navObj.stringPropertyForKey(name);
                }
              }
            }
            if (value == null || value.length() == 0) {
              // If auth exists, search auth.
              if (clazz == Authority.class) {
                if (!secure && (authorities == null || authorities.length <= 0)) {
                  // Don't search default authority, leave template.
                }
                else {
                  Authority authority = authorityForDotParts(dotParts);
                  // Only return secure values.
                  if (authority != null && secure) {
                    // `dotParts[2]` is in range here because `authorityForDotParts` returns
                    // non-null only for three or more parts.
                    value = authority.stringPropertyForKey(dotParts[2]);
                  }
                }
                if (value == null || value.length() == 0) {
                  // Leave template for injection later
                  value = INJECT_TAG_START + TextUtils.join(DOT, dotParts) + INJECT_TAG_STOP;
                  urlEncodeValue = false;
                }
              }
              if (value == null || value.length() == 0) {
                // If a user profile exists, search it.
                if (clazz == AttendeeAuthProfile.class) {
                  value = AttendeeAuthProfile.sharedInstance().stringPropertyForKey(name);
                  if (value == null || value.length() == 0) {
                    // Leave template for injection later
                    value = INJECT_TAG_START + TextUtils.join(DOT, dotParts) + INJECT_TAG_STOP;
                    urlEncodeValue = false;
                  }
                }
              }
            }
          }
          // Check KV store
          if ((value == null || value.length() == 0) && dotPrefix == null && isKvKey(name)) {
            value = KV.getKV(name);
            // Allow injections in KV properties.
            value = inject(value, objs, urlEncode, secure, authorities, checkFields);
          }
          // Fall back to the first object's properties
          if ((value == null || value.length() == 0) && !isKvKey(name)) {
            if (objs != null && objs.length != 0) {
              obj = objs[0];
              obj = Nav.class.isInstance(obj) ? ((Nav) obj).getObj() : obj;
            }
            else {
              obj = null;
            }
            if (obj != null) {
              if (dotPrefix != null && dotPrefix.length() > 0) {
                obj = objectPropertyForKey(obj, dotPrefix);
                if (obj != null) {
                  value = stringPropertyForKey(obj, name);
                }
              }
              else {
                value = stringPropertyForKey(obj, name);
              }
            }
          }
          if ((value == null || value.length() == 0) && dotPrefix == null && "app_download_url".equals(name)) {
            // The URL is built from the configured download base, then "app/", then the selected
            // pid.
            value = KV.CONFIG_download_app_url() + "app/" + Model.sharedInstance().getSelectedPid();
          }
          // If no value replace with the default
          if (value == null || value.length() == 0) {
            // The `|default` text applies only when every lookup above came back empty.
            value = ext;
          }
          if (value != null && value.length() > 0) {
            if (urlEncodeValue) {
              sb.append(urlEncode(value));
            }
            else {
              sb.append(value);
            }
          }
          // Otherwise replace the injection with nothing.
          // Find next injection tag
          template_pos = result.indexOf(INJECT_TAG_START, stop_pos + INJECT_TOKEN_LENGTH);
        }
        // Append remainder
        if (start_pos < fmt.length()) {
          sb.append(result.substring(start_pos));
        }
        result = sb.toString();
      }
    }
    return result;
  }

  @Nullable
  public static String inject(@Nullable String fmt, @Nullable Object obj) {
    return inject(fmt, obj == null ? null : new Object[] { obj }, isHttp(fmt), false, null, null);
  }

  @Nullable
  public static String inject(@Nullable String fmt, @Nullable Object obj, @Nullable String[] checkFields) {
    return inject(fmt, obj == null ? null : new Object[] { obj }, isHttp(fmt), false, null, checkFields);
  }

  @Nullable
  public static String inject(@Nullable String fmt, @Nullable Object obj, boolean urlEncode, boolean secure, @Nullable Authority[] authorities) {
    return inject(fmt, obj == null ? null : new Object[] { obj }, urlEncode, secure, authorities, null);
  }

  @Nullable
  public static String inject(@Nullable String fmt, @Nullable Object obj, boolean urlEncode, boolean secure, @Nullable Authority[] authorities, @Nullable String[] checkFields) {
    return inject(fmt, obj == null ? null : new Object[] { obj }, urlEncode, secure, authorities, checkFields);
  }
}
