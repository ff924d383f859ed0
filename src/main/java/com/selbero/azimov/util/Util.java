package com.selbero.azimov.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.dialogs.RatingDialogFragment;
import com.selbero.azimov.fragments.AzimovDialog_F;
import com.selbero.azimov.fragments.Navigation_Activity_Fragment;
import com.selbero.azimov.fragments.WebView_Fragment;
import com.selbero.azimov.interfaces.GenericListener;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.FileCacher;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Prefs;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.otto.OnProgressRunning;
import com.selbero.azimov.multievent.MultiEventMode;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.PushServiceAdapter;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {

    /**
     * Tag
     */
    private static final String TAG = "UTIL";

    /**
     * Debug mode
     */
    public static final boolean DEBUG_MODE = false;

    /**
     * The id
     */
    private static String uniqueID = null;

    /**
     * The preferenced ID
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Gets the version code of the app
     *
     * @return
     */
    public static int getVersionCode() {
        int number = 0;
        Context context = Controller.getContext();
        try {
            // Returns 0 when the package lookup fails.
            number = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            com.selbero.azimov.util.Log.e(TAG, "getVersionCode", e);
        }
        return number;
    }

    /**
     * Returns true of we are running a debug build
     *
     * @return
     */
    public static boolean isDebugBuild() {
        boolean is_debug = false;

        try {
            Context context = Controller.getContext();
            PackageManager manager = context.getPackageManager();
            try{
                PackageInfo pi = manager.getPackageInfo(context.getPackageName(), 0);
                is_debug = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (PackageManager.NameNotFoundException e) {
                com.selbero.azimov.util.Log.e(TAG, "isDebugBuild", e);
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return is_debug;
    }

    /**
     * Converts pixel to dp
     *
     * @param pixel The pixel
     * @return The pixel converted to dp
     */
    public static int pixelToDp(int pixel) {
        // Adding 0.5 before the int cast rounds to nearest for non-negative input. For example,
        // 100 px at density 1.5 gives 66.67 + 0.5, which becomes 67.
        return (int) (pixel / Controller.getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Converts dp to pixel
     *
     * @param dp The dp
     * @return The pixels
     */
    public static int dpToPixel(int dp) {
        // The cast truncates without rounding. For example, 3 dp at density 1.33 gives 3.99 and
        // returns 3.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Controller
                .getContext().getResources().getDisplayMetrics());
    }

    /**
     * Convert pixels to sp
     *
     * @param pixels The pixels
     * @return The pixels converted to sp
     */
    public static float pixelsToSp(float pixels) {
        // scaledDensity includes the user's font-size setting, so the result changes with that
        // setting and not only with screen density.
        float scale = Controller.getContext().getResources().getDisplayMetrics().scaledDensity;
        return pixels / scale;
    }

    /**
     * Generate or restores the device unique id from shared preferences
     *
     * @param ctx
     * @return
     */
    public synchronized static String deviceUniqueId(Context ctx) {
        // Synchronized so that concurrent first calls cannot generate two different UUIDs. Once
        // read or created, the value is cached for the process lifetime and the Context is no
        // longer consulted.
        if (uniqueID == null) {
            SharedPreferences sp = ctx.getSharedPreferences(PREF_UNIQUE_ID,
                    Context.MODE_PRIVATE);
            uniqueID = sp.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes synchronously, so the id is persisted before it is returned. The
                // id then stays the same across launches until the app's data is cleared.
                editor.commit();
            }
        }
        return uniqueID;
    }

    /**
     * Return the calling class name
     *
     * @param obj
     * @return
     */
    public static String name(Object obj) {
        // obj must not be null. An anonymous class yields an empty name.
        return obj.getClass().getSimpleName();
    }

    /**
     * Returns a string containing the serials joined by commas.
     * The delimeter argument is not used.
     *
     * @param serialsToKeep
     * @return
     */
    public static String join(ArrayList<Long> serialsToKeep, String delimeter) {
        String serial_list = "";
        for (long serial : serialsToKeep) {
            if (serial_list.length() > 0) {
                serial_list += ",";
            }
            serial_list += String.valueOf(serial);
        }

        return serial_list;
    }

    public static String currency(Double price) {
        if (price == null) {
            return "";
        }
        // Formats in the default locale's currency; null gives "".
        return NumberFormat.getCurrencyInstance().format(price);
    }

    public static void browser_intent(Context context, String uri, String chooser_instructions) {
        browser_intent(context, uri, chooser_instructions, true);
    }

    /**
     * Opens the uri with an external view intent. Nothing is opened unless fixHttpLinks is set
     * and the uri has at least 4 characters.
     *
     * @param context              Sending context
     * @param uri                  The uri to go to
     * @param chooser_instructions The instruction text to display
     * @param fixHttpLinks         If set, uris without http and without the app url scheme get an http:// prefix
     */
    public static void browser_intent(Context context, String uri, String chooser_instructions, boolean fixHttpLinks) {
        if (fixHttpLinks && uri != null && uri.length() >= 4) {
            // If no http[s] specified, then assume that it should be http
            // so all urls will become fully qualified
            if (!uri.substring(0, 4).equalsIgnoreCase("http") && !uri.startsWith(context.getString(R.string.app_url_scheme))) {
                uri = "http://" + uri;
            }

            // The tracked path includes the uri after any prefix was added.
            AnalyticsUtils.getInstance().trackPageView(Model.getPid() + "/Browser/" + uri);
            intent_actionView(context, uri, chooser_instructions);
        }
    }

    /**
     * Shows action bar
     */
    public static void showActionBar(FragmentActivity activity) {

        // The activity must be an ActionBarActivity with a support action bar.
        ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
        if (actionBar.isShowing() == false) {
            actionBar.show();
        }
        // The optional padding view mirrors the action bar's visibility.
        View pad = activity.findViewById(R.id.view_padding);
        if (pad != null) {
            pad.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides action bar
     */
    public static void hideActionBar(FragmentActivity activity) {

        ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
        if (actionBar.isShowing() == true) {
            actionBar.hide();
        }
        View pad = activity.findViewById(R.id.view_padding);
        if (pad != null) {
            pad.setVisibility(View.GONE);
        }
    }

    /**
     * This will make sure that we can use an IN clause with an unknown # of parameters
     *
     * @param len
     * @return
     */
    public static String makePlaceholders(int len) {
        // A length below 1 throws rather than returning an empty string.
        if (len < 1) {
            // It will lead to an invalid query anyway
            throw new RuntimeException("No placeholders invalid length");
        } else {
            // Capacity is exact: len placeholders plus len - 1 commas. For example, len 3 gives
            // "?,?,?", which is 5 characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }

    /**
     * @return The Bluetooth Adapter
     */
    private static BluetoothAdapter getBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager) Controller.getInstance().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // On a device without Bluetooth the adapter is null, and isBluetoothEnabled then answers
        // false.
        return bluetoothManager.getAdapter();
    }

    /**
     * @return Whether Bluetooth is currently enabled
     */
    public static boolean isBluetoothEnabled() {
        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Will switch the bluetooth state from enabled/disabled as indicated
     *
     * @param onFinishListener Returns true if switch successful, false if not.
     */
    public static void flipBluetoothState(final OnFinishListener onFinishListener) {

        final Context context = Controller.getInstance().getApplicationContext();

        // Add a receiver for listening for bluetooth state changes
        final boolean bluetoothEnabled = isBluetoothEnabled();
        // bluetoothEnabled is captured before the request, so the receiver compares against the
        // state before the flip. Intermediate TURNING_ON and TURNING_OFF broadcasts match neither
        // branch, and the receiver stays registered through them.
        BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // A broadcast without the extra reads as ERROR and is reported as failure.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // If it was previously enabled and is now off, or previously disabled and is now on
                if (bluetoothEnabled && state == BluetoothAdapter.STATE_OFF ||
                        !bluetoothEnabled && state == BluetoothAdapter.STATE_ON) {

                    onFinishListener.onFinish(true);
                    context.unregisterReceiver(this);

                } else if (state == BluetoothAdapter.ERROR) {
                    // Unsuccessful in toggling bluetooth state
                    onFinishListener.onFinish(false);
                    context.unregisterReceiver(this);
                }
            }
        };
        // Registered before enable or disable is called, so the resulting state broadcast cannot
        // arrive before the receiver exists.
        context.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        final BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        // Request new bluetooth state
        if (bluetoothEnabled) {
            bluetoothAdapter.disable();
        } else {
            bluetoothAdapter.enable();
        }
    }

    /**
     * Will load and open pdf from url
     *
     * @param pdfFileUrl pdf url
     * @param activity   activity
     */
    public static void loadPdfUrl(String pdfFileUrl, final Activity activity) {
        // Progress is shown before loading starts. Each branch below posts the matching hide.
        BusProvider.getInstance().post(new OnProgressRunning(true));
        FileCacher.loadPdf(activity, pdfFileUrl, false, null, new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, final File fileDownloaded, final String errorMsg, boolean newThread) {
                // The toast and startActivity in the block need the main thread. If the activity
                // is null or finishing, nothing in the block runs.
                Util.runOnUiThread(activity, new Runnable() {
                    @Override
                    public void run() {
                        if (fileDownloaded != null) {
                            openPdf(activity, fileDownloaded);
                            BusProvider.getInstance().post(new OnProgressRunning(false));
                        } else {
                            BusProvider.getInstance().post(new OnProgressRunning(false));
                            if (!TextUtils.isEmpty(errorMsg)) {
                                Toast.makeText(activity, errorMsg, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        }, new OnProgressListener() {
            @Override
            public void onProgressChange(long progress, long total) {

            }
        });
    }

    /**
     * Will open pdf file
     *
     * @param context        context
     * @param downloadedFile downloaded file
     */
    public static void openPdf(Context context, File downloadedFile) {
        if (context == null || downloadedFile == null) {
            return;
        }

        Uri path = Uri.fromFile(downloadedFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(path, "application/pdf");
        // The chooser throws ActivityNotFoundException when no pdf viewer exists; that case is
        // reported with a toast.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            context.startActivity(
                    Intent.createChooser(intent, context.getString(R.string.open_using)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.err_missing_pdf_viewer), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Open PDF if downloaded otherwise download it first then open
     *
     * @param context      context
     * @param downloadUrl  pdf url
     * @param progressBlob progress listener
     */
    public static void openPdf(final Context context, String downloadUrl, final GenericListener progressBlob) {
        if (context == null || TextUtils.isEmpty(downloadUrl) || progressBlob == null) {
            return;
        }

        progressBlob.onStarted();
        // getFile returns the file when it is already cached; otherwise the listener handles the
        // result. openPdf(Context, File) does nothing for a null file.
        File ret = FileCache.getInstance().getFile(downloadUrl, new FileCache.Listener() {
            @Override
            public void resourceLoaded(String uri, File fileDownloaded, String errorMsg, boolean newThread) {
                progressBlob.onSuccess(null);
                if (context != null) {
                    openPdf(context, fileDownloaded);
                }
            }
        });

        if (ret != null) {
            // file is downloaded already, just open it
            progressBlob.onSuccess(null);
            openPdf(context, ret);
        }
    }

    public static void youtube_intent(Context context, String uri, String chooser_instructions) {
        AnalyticsUtils.getInstance().trackPageView("/Youtube/" + uri);
        intent_actionView(context, uri, chooser_instructions);
    }

    public static void mp3_intent(Context context, String uri, String chooser_instructions) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(uri), "audio/*");
        context.startActivity(Intent.createChooser(intent, chooser_instructions));
    }

    public static void mapquestMapWebpage(Context context, LatLng latLng, String locationName, String chooser_instructions) {
        String uri = "http://m.mapquest.com/maps?city=" + locationName + "&latitude=" + latLng.latitude + "&longitude=" + latLng.longitude;
        intent_actionView(context, uri, chooser_instructions);
    }

    /**
     * When sending a name to gmaps, we must make sure it is not just
     * empty parentheses. This string contains only the name and is surrounded
     * by an open and closed parentheses
     *
     * @param name The name to clean
     * @return The name, or empty string if name was just parentheses
     */
    private static String getGMapsNameField(String name) {
        String nameField = "";
        if (!TextUtils.isEmpty(name)) {
            // Parentheses are stripped so the name cannot close the wrapper early. For example,
            // "Hall (B)" becomes " (Hall B)", and null or empty gives "".
            nameField = " (" + name.replace("(", "").replace(")", "") + ")";
        }
        return nameField;
    }

    public static void gmapsDirections_intent(Context context, LatLng latLng, String locationName, String chooser_instructions) {
        String directionsMarker;
        // A coordinate of exactly (0, 0) counts as unset and falls back to the name. Only one zero
        // component, for example (0, 12.5), still uses coordinates.
        if (latLng != null && (latLng.latitude != 0 || latLng.longitude != 0)) {
            // Must combine the address to look at for the directions
            directionsMarker = latLng.latitude + "," + latLng.longitude;
        } else {
            directionsMarker = locationName;
        }

        String uri = "http://maps.google.com/maps?daddr=" + directionsMarker;
        intent_actionView(context, uri, chooser_instructions);
    }

    public static void dial_intent(Context context, String phone_number, String chooser_instructions) {
        String uri = "tel:" + phone_number;
        Uri dialUri = Uri.parse(uri);
        dialUri(context, chooser_instructions, dialUri);
    }

    public static void dialUri(Context context, String chooser_instructions, Uri dialUri) {
        Intent intent = new Intent(Intent.ACTION_DIAL, dialUri);
        context.startActivity(Intent.createChooser(intent, chooser_instructions));
    }

    public static void intent_actionView(Context context, String uri, String chooser_instructions) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void email(Context context, String[] emails, String subject, final String body, File attachment, String chooser_instructions) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // HTML is detected only when both "<html>" and "</html>" appear. That body is then sent as
        // a Spanned from Html.fromHtml.
        if (body != null && body.contains("<html>") && body.contains("</html>")) {
            intent.setType("text/html");
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        } else {
            intent.setType("plain/text");

            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
        }

        // opens chooser for email app with the email preloaded
        context.startActivity(Intent.createChooser(intent, TextUtils.isEmpty(chooser_instructions) ? context.getString(R.string.email) : chooser_instructions).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static String getDeviceDescription(Context context) {
        String body;
        body = "\n\n\n---"
                + "\n" + "Brand: " + Build.BRAND
                + "\n" + "Device: " + Build.DEVICE
                + "\n" + "Model: " + Build.MODEL
                + "\n" + "Android Version: " + Build.VERSION.RELEASE
                + "\n" + "Eventbase product version: " + context.getString(R.string.product_version)
                + "\n" + "Application version: " + Util.getVersionCode()
                + "\n" + "Schedule name: " + Model.getCID(context) + " " + Model.getPid() + " " + (Settings.getBoolean("is_live_api", true) ? "live" : "dev")
                + "\n" + "Schedule version: " + Database.getDatabaseVersion(context);
        String pushId = PushServiceAdapter.getInstance().getDevicePushId();
        // The push id line is appended only when a push id exists.
        if (TextUtils.isEmpty(pushId) == false) {
            body += "\n" + "APID: " + pushId;
        }
        return body;
    }

    public static void email(Context context, String url) {
        // Only "mailto:" urls are handled; anything else does nothing.
        if (context != null && !TextUtils.isEmpty(url) && url.startsWith("mailto:")) {
            MailTo mt = MailTo.parse(url);
            email(context, new String[]{mt.getTo()}, mt.getSubject(), mt.getBody(), null, null);
        }
    }

    public static void sendSms(final Context context, final String destAddress, String text) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.putExtra("sms_body", text);
        if (destAddress != null) {
            smsIntent.putExtra("address", destAddress); // The destination phone number should be passed as a string argument value with the key "address".
        }
        context.startActivity(Intent.createChooser(smsIntent, "Send SMS"));
    }


    public static void market(Context context, String chooser_instructions) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        context.startActivity(Intent.createChooser(intent, chooser_instructions));
    }

    /**
     * This will open the given app in the google play market
     *
     * @param context       The current context
     * @param packageOfApp  The package of the app to open. Nothing happens if empty
     */
    public static void openInMarket(Context context, String packageOfApp) {
        if (!TextUtils.isEmpty(packageOfApp)) {
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageOfApp));

            // if the context is not an activity, we will have to add some extra flags to the intent
            if (!(context instanceof Activity)) {
                goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(goToMarket);
		}
	}

    /**
     * will launch google play store app on user's device
     *
     * @param context context
     */
    public static void launchPlayStore(Context context) {
        Intent onlinePlaystoreIntent = new Intent(Intent.ACTION_VIEW);
        // setPackage limits resolution to that package. When it is not installed, startActivity
        // throws ActivityNotFoundException.
        onlinePlaystoreIntent.setPackage("com.android.vending");
        context.startActivity(onlinePlaystoreIntent);
    }

    /**
     * Encodes the bundle as a url query string
     **/
    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (first) first = false;
            else sb.append("&");
            // The single-argument URLEncoder.encode uses the platform default charset and encodes
            // spaces as "+". For example, {q: "a b"} becomes "q=a+b". Pair order follows the
            // Bundle's key set, which has no defined order.
            sb.append(URLEncoder.encode(key) + "=" +
                    URLEncoder.encode(parameters.getString(key)));
        }
        return sb.toString();
    }

    public static Bundle parseUrl(String url) {
        // hack to prevent MalformedURLException
        url = url.replace("#", "?");
        try {
            URL u = new URL(url);
            Bundle b = decodeUrl(u.getQuery());
            return b;
        } catch (MalformedURLException e) {
            // A malformed url gives an empty Bundle, never null.
            return new Bundle();
        }
    }

    public static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            String array[] = s.split("&");
            for (String parameter : array) {
                // Only the first "=" separates name from value. "k=a=b" yields k -> "a", and "k"
                // with no "=" yields k -> "". A repeated name keeps its last value.
                String v[] = parameter.split("=");
                params.putString(URLDecoder.decode(v[0]), v.length > 1 ? URLDecoder.decode(v[1]) : "");
            }
        }
        return params;
    }

    public static String encodePostBody(Bundle parameters, String boundary) {
        if (parameters == null) return "";
        StringBuilder sb = new StringBuilder();

        for (String key : parameters.keySet()) {
            // Byte-array values are skipped here and written by openUrl as file parts. A text part
            // looks like "--b\r\nContent-Disposition: form-data; name=\"k\"\r\n\r\nvalue\r\n". No
            // closing delimiter is written here.
            if (parameters.getByteArray(key) != null) {
                continue;
            }

            sb.append("--" + boundary + "\r\n");
            sb.append("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + parameters.getString(key));
            sb.append("\r\n");
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(in), 1000);
        // readLine strips line terminators, so a multi-line body comes back as one joined line.
        // Bytes are decoded with the platform default charset.
        for (String line = r.readLine(); line != null; line = r.readLine()) {
            sb.append(line);
        }
        in.close();
        return sb.toString();
    }

    public static String openUrl(String url, String method, Bundle params) throws MalformedURLException, IOException {
        // random string as boundary for multi-part http post
        String strBoundary = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
        String endLine = "\r\n";

        String response = "";
        if (method.equals("GET")) {
            // For GET the query is always appended after "?". With null or empty params the url
            // ends in a bare "?". For non-GET methods params must not be null.
            url = url + "?" + encodeUrl(params);
        }
        android.util.Log.d("Util", method + " URL: " + url);
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", System.getProperties().getProperty("http.agent"));
        if (!method.equals("GET")) {
            // Byte-array entries are collected before "method" is added. They are written as file
            // parts after the text parts, and encodePostBody skips them.
            Bundle dataparams = new Bundle();
            for (String key : params.keySet()) {
                if (params.getByteArray(key) != null) {
                    dataparams.putByteArray(key, params.getByteArray(key));
                }
            }

            // use method override
            if (!params.containsKey("method")) {
                params.putString("method", method);
            }

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + strBoundary);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Body order is text parts, then file parts, then the closing "--boundary--". Each
            // part starts with "--" plus the same boundary, which is also declared in
            // Content-Type.
            conn.connect();
            OutputStream os = new DataOutputStream(conn.getOutputStream());
            // write params into the request
            String encodedPostBody = encodePostBody(params, strBoundary);

            os.write(encodedPostBody.getBytes());

            if (!dataparams.isEmpty()) {
                for (String key : dataparams.keySet()) {
                    os.write(("--" + strBoundary + endLine).getBytes());
                    os.write(("Content-Disposition: form-data; filename=\"" + key + "\"" + endLine).getBytes());
                    os.write(("Content-Type: content/unknown" + endLine + endLine).getBytes());
                    os.write(dataparams.getByteArray(key));
                    os.write(endLine.getBytes());
                }
            }

            os.write(("--" + strBoundary + "--").getBytes());
            os.flush();
        }

        try {
            // Any other IOException from the connection propagates to the caller.
            response = read(conn.getInputStream());
        } catch (FileNotFoundException e) {
            // On error responses, read the error stream instead
            response = read(conn.getErrorStream());
        }

        return response;
    }

    /**
     * Get class from settings
     *
     * @param settingKey        key
     * @param defaultClassValue default value
     * @return class
     */
    public static Class<?> getClassFromSettings(String settingKey, Class defaultClassValue) {
        String classStr = Settings.getString(settingKey);
        if (TextUtils.isEmpty(classStr) == false) {
            return getClassFromString(classStr);
        }
        return defaultClassValue;
    }

    /**
     * Resolves a class by name, trying the fragments package, then the app package,
     * then the name as given
     *
     * @param className
     * @return The class, or null if not found
     */
    @Nullable
    public static Class<?> getClassFromString(@Nullable String className) {
        Class<?> clazz = null;
        if (TextUtils.isEmpty(className) == false) {
            try {
                // The fragments package is tried first, then the app package, then the name as
                // given. A name present in both prefixed packages resolves to the fragments one.
                // Only a miss on the last attempt is logged.
                clazz = Class.forName("com.selbero.azimov.fragments." + className);
            } catch (ClassNotFoundException e) {

            }
            try {
                if (clazz == null) {
                    clazz = Class.forName("com.selbero.azimov." + className);
                }
            } catch (ClassNotFoundException e) {

            }
            if (clazz == null) {
                try {
                    clazz = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    com.selbero.azimov.util.Log.e(TAG, "Class " + className + " not found");
                }
            }
        }
        return clazz;
    }

    /**
     * Returns a fragment built from a string, or an instance of defaultFragmentClass
     *
     * @param fragmentClassName      The name of the fragment class, with or without the fully qualified name
     * @param defaultFragmentClass   Used to build the fragment if cannot build from fragmentClassName
     * @return
     */
    public static Fragment getFragmentFromString(String fragmentClassName, Class defaultFragmentClass) {
        Fragment fragment = null;
        // If instantiating the named class throws, the catch is reached before the default is
        // tried, and null is returned. A named class that is not a Fragment throws
        // ClassCastException, which is not caught here.
        try {
            if (TextUtils.isEmpty(fragmentClassName) == false) {
                Class<?> clazz = getClassFromString(fragmentClassName);
                if (clazz != null) {
                    // newInstance needs an accessible no-argument constructor.
                    fragment = (Fragment) clazz.newInstance();
                }
            }
            if (fragment == null && defaultFragmentClass != null) {
                fragment = (Fragment) defaultFragmentClass.newInstance();
            }
        } catch (InstantiationException e) {
            com.selbero.azimov.util.Log.e(TAG, "getFragmentFromString", e);
        } catch (IllegalAccessException e) {
            com.selbero.azimov.util.Log.e(TAG, "getFragmentFromString", e);
        }

        return fragment;
    }

    public static void showSoftKeyboardForEditText(Context context, View editTextToFocus) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextToFocus, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Fragment fragment) {
        hideKeyboard(fragment.getActivity(), fragment.getView());
    }

    public static void hideKeyboard(Activity activity, View view) {
        // The view must not be null, so hideKeyboard(Fragment) needs a fragment whose view exists.
        hideKeyboard(activity, view.getWindowToken());
    }

    public static void hideKeyboard(Activity activity, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Expands the touch area of the view
     *
     * @param delegate The view to set the delegate on
     * @param dp       The size in dp to expand the touch zone
     */
    public static void touchDelegate(final View delegate, final int dp) {
        if (delegate != null) {
            touchDelegate(delegate, delegate.getParent(), dp);
        }
    }

    /**
     * Expands the touch area of the view
     *
     * @param delegate The view to set the delegate on
     * @param dp       The size in dp to expand the touch zone
     * @param parent   The parent object that will also get the delegate
     */
    public static void touchDelegate(final View delegate, final ViewParent parent, final int dp) {
        // Only a parent that is itself a View can hold a TouchDelegate. Other ViewParents are
        // ignored.
        if (parent != null && parent instanceof View) {
            touchDelegate(delegate, (View) parent, dp);
        }
    }


    /**
     * Expands the touch area of the view
     *
     * @param delegate The view to set the delegate on
     * @param dp       The size in dp to expand the touch zone
     * @param parent   The parent object that will also get the delegate
     */
    public static void touchDelegate(final View delegate, final View parent, final int dp) {
        if (parent != null && delegate != null) {
            // Posting defers the work until after layout, so getHitRect returns laid-out bounds. A
            // parent holds a single TouchDelegate, so a later call for another child of the same
            // parent replaces this one.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    final Rect delegateArea = new Rect();
                    delegate.getHitRect(delegateArea);
                    final Resources res = delegate.getContext().getResources();
                    int sizeInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
                    // A negative inset grows the rectangle on all four sides. For example, a 48x48
                    // px view with dp 8 at density 2 expands by 16 px per side to 80x80.
                    delegateArea.inset(-sizeInPixels, -sizeInPixels);
                    final TouchDelegate expandedArea = new TouchDelegate(delegateArea, delegate);
                    parent.setTouchDelegate(expandedArea);
                }
            });
        }
    }

    /**
     * Recreates this activity, saving all intent extras information
     *
     * @param activity        Current activity object
     * @param activityToStart Activity class to start
     */
    public static void recreateActivity(Activity activity, Class activityToStart) {
        Intent intent = new Intent(activity, activityToStart);
        // Data and extras are copied before finish, so the new instance receives the same input.
        intent.setData(activity.getIntent().getData());
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.finish();
        activity.startActivity(intent);
    }

    /**
     * This will test if a thread running on the UIThread will be able to run data changes, etc.
     * This should be used for any important would-be synchronous code
     *
     * @return Whether this thread is on the Main UIThread
     */
    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Runs the task on the UI thread. if this has been called on the main thread, then
     * the task will be run in this thread, without adding a new runnable to the
     * queue.
     * <p/>
     * IN MOST CASES (outside the constructor of an Activity), it should
     * be run on the main thread if possible.
     *
     * @param fragment Needed to check if fragment is still valid
     * @param task     Thread to run
     * @return True if task was successfully run on UiThread
     */
    public static boolean runOnUiThread(final Fragment fragment, final Runnable task) {
        return runOnUiThread(fragment, task, true);
    }

    /**
     * Same as above but adds a control to run even if the fragment is not visible
     * 
     * @param fragment     Needed to check if fragment is still valid
     * @param task         Thread to run
     * @param checkVisible Whether the fragment must be visible for the task to run
     * @return True if task was successfully run on UiThread
     */  
    public static boolean runOnUiThread(final Fragment fragment, final Runnable task, final boolean checkVisible) { 
        // With checkVisible, the default, tasks for hidden fragments are dropped and false is
        // returned.
        if(fragment == null || fragment.isDetached() || !fragment.isAdded() || (checkVisible && !fragment.isVisible())) { 
			com.selbero.azimov.util.Log.d(TAG, "runOnUiThread:cannot run task!");
            return false;
        }
        return runOnUiThread(fragment.getActivity(), new Runnable() {

            @Override
            public void run() {
                // Make sure fragment is still added
                if (fragment.isDetached() == false && fragment.isAdded()) {
                    task.run();
                }
            }
        });
    }

    /*
     * Activity
     */

    /**
     * Runs the task on the UI thread. if this has been called on the main thread, then
     * the task will be run in this thread, without adding a new runnable to the
     * queue.
     * <p/>
     * IN MOST CASES (outside the constructor of an Activity), it should
     * be run on the main thread if possible.
     *
     * @param activity Needed to check if activity is still valid
     * @param task     Thread to run
     * @return True if task was successfully run on UiThread; False if activity is null or finishing
     * @deprecated when possible call {@link #runOnUiThread(Fragment, Runnable)} instead of this method
     */
    @Deprecated
    public static boolean runOnUiThread(final Activity activity, final Runnable task) {
        boolean success = false;

        // Fragments can get detached from activities. Make sure activity is
        // valid (i.e. not null and not finishing) so we don't crash.
        if (activity != null && !activity.isFinishing()) {
            // On the main thread the task runs before this returns. Otherwise it is only queued,
            // so true means run or queued, not finished.
            if (isOnMainThread()) {
                task.run();
            } else {
                activity.runOnUiThread(task);
            }
            success = true;
        }
        return success;
    }

    /**
     * Runs the task on the UI thread. if this has been called on the main thread, then
     * the task will be run in this thread, without adding a new runnable to the
     * queue.
     * <p/>
     * IN MOST CASES (outside the constructor of an Activity), it should
     * be run on the main thread if possible.
     *
     * @param task     Thread to run
     */
    public static void runOnUiThread(final Runnable task) {

        if (isOnMainThread()) {
            task.run();
        } else {
            // Runs without any activity or fragment check, so the task must handle a torn-down UI
            // itself.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(task);
        }
    }

    /**
     * Returns if app is installed
     *
     * @param context     Current context
     * @param packageName Package of the app to check if installed
     * @return If the app is installed or not
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Returns true if google maps v2 available
     *
     * @param context Context
     * @return true/false
     */
    public static boolean isGoogleMapsV2Installed(Context context) {
        // Checks only that the Maps app package is installed.
        return isAppInstalled(context, "com.google.android.apps.maps");
    }

    /**
     * Returns true if device supports open gl 2+
     *
     * @param context Context
     * @return true/false
     */
    public static boolean isOpenGlV2Ready(Context context) {
        return getOpenGlVersionFromPackageManager(context) >= 2;
    }

    /**
     * @param context
     * @return if google play service APK available on device
     */
    public static boolean isGooglePlayStoreAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Checks if screen is a tablet
     *
     * @param context Context
     * @return true if it is a tablet
     */
    public static boolean isTablet(Context context) {
        // Both the sw600 resource and the setting must be true; the setting defaults to true.
        return context.getResources().getBoolean(R.bool.screen_sw600) && Settings.getBoolean("CONFIG_enable_tablet", true);
    }

    /**
     * Checks if device is in landscape
     *
     * @param context Context
     * @return true if it is landscape
     */
    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * returns if tablet and landscape
     *
     * @param context
     * @return
     */
    public static boolean isTabletLandscape(Context context) {
        return isTablet(context) && isLandscape(context);
    }

    /**
     * Checks if current activity is in multi-pane mode
     *
     * @param fragment
     * @return true if it is multi-pane
     */
    public static boolean isTabletDualPane(Activity fragment) {
        // Requires the dual_pane resource, a layout_right view in this activity, and a tablet.
        return fragment != null && fragment.getResources().getBoolean(R.bool.dual_pane) && fragment.findViewById(R.id.layout_right) != null && isTablet(fragment);
    }

    /**
     * Checks if current fragment is in multi-pane mode
     * NOTE: this info is known when fragment's view is not null
     *
     * @param fragment
     * @return true if it is multi-pane
     */
    public static boolean isTabletDualPane(Fragment fragment) {
        Fragment navFragment = DataObject.getNavigationFragment(fragment);
        return navFragment != null &&
                navFragment instanceof Navigation_Activity_Fragment &&
                navFragment.getResources().getBoolean(R.bool.dual_pane) &&
                navFragment.getView() != null &&
                navFragment.getView().findViewById(R.id.layout_right) != null &&
                isTablet(navFragment.getActivity());
    }

    public static boolean isTabletDualPaneShown(Activity fragment) {
        // isTabletDualPane has already checked layout_right, so findViewById cannot return null
        // here.
        return isTabletDualPane(fragment) && fragment.findViewById(R.id.layout_right).isShown();
    }

    public static boolean isTabletDualPaneShown(Fragment fragment) {
        Fragment navFragment = DataObject.getNavigationFragment(fragment);
        // Unlike isTabletDualPane(Fragment), this does not require a Navigation_Activity_Fragment
        // or a tablet.
        return navFragment != null && navFragment.getResources().getBoolean(R.bool.dual_pane) && navFragment.getView() != null && navFragment.getView().findViewById(R.id.layout_right) != null && navFragment.getView().findViewById(R.id.layout_right).isShown();
    }

    /**
     * Returns openGL version from package manager
     *
     * @param context
     * @return version number
     */
    private static int getOpenGlVersionFromPackageManager(Context context) {
        // Stays 1 when no feature reports a GL ES version, so isOpenGlV2Ready answers false in
        // that case.
        int openGlVersion = 1;
        PackageManager packageManager = context.getPackageManager();
        FeatureInfo[] featureInfos = packageManager.getSystemAvailableFeatures();
        if (featureInfos != null && featureInfos.length > 0) {
            for (FeatureInfo featureInfo : featureInfos) {
                // The system feature with a null name is the entry that carries the GL ES version.
                // The loop stops at the first such entry, whether or not it defines a version.
                if (featureInfo.name == null) {
                    if (featureInfo.reqGlEsVersion != FeatureInfo.GL_ES_VERSION_UNDEFINED) {
                        openGlVersion = getOpenGlMajorVersion(featureInfo.reqGlEsVersion);
                    }
                    break;
                }
            }
        }

        return openGlVersion;
    }

    /**
     * Returns open gl major version
     *
     * @param glEsVersion
     * @return
     */
    private static int getOpenGlMajorVersion(int glEsVersion) {
        // The major version sits in the upper 16 bits and the minor in the lower 16. For example,
        // 0x00030001 (GL ES 3.1) gives 3, and 0x00020000 gives 2.
        return ((glEsVersion & 0xffff0000) >> 16);
    }

    /**
     * Checks if the given fragment or any of its ancestors is shown as a dialog
     *
     * @param fragment The fragment
     * @return Whether any of the fragments in the hierarchy is shown as dialog
     */
    public static boolean isFragmentOrAncestorShownAsDialog(Fragment fragment) {
        if (fragment == null) {
            return false;
        } else if (fragment instanceof AzimovDialog_F && ((AzimovDialog_F) fragment).isDialog()) {
            return true;
        } else {
            // Walks up parent fragments and stops at the first AzimovDialog_F shown as a dialog.
            // It returns false at the root.
            return isFragmentOrAncestorShownAsDialog(fragment.getParentFragment());
        }
    }

    /**
     * Checks if the given fragment or any of its ancestors is shown as a dialog and if so returns that dialog
     *
     * @param fragment The fragment
     * @return The dialog
     */
    public static Dialog getFragmentOrAncestorDialog(Fragment fragment) {
        if (fragment == null) {
            return null;
        } else if (fragment instanceof AzimovDialog_F && ((AzimovDialog_F) fragment).isDialog()) {
            return ((AzimovDialog_F) fragment).getDialog();
        } else {
            return getFragmentOrAncestorDialog(fragment.getParentFragment());
        }
    }

    /**
     * Converts json array string to list
     *
     * @param jsonArrayString A JSON array in string represenataion
     * @return List
     */
    public static List<String> jsonArrayToStringList(String jsonArrayString) {
        List<String> stringList;

        // Null, empty and unparsable input all give Collections.emptyList(), which is immutable.
        if (TextUtils.isEmpty(jsonArrayString)) {
            stringList = Collections.emptyList();
        } else {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                stringList = jsonArrayToStringList(jsonArray);
            } catch (org.json.JSONException e) {
                com.selbero.azimov.util.Log.e("Util", "jsonArrayToStringList", e);
                stringList = Collections.emptyList();
            }
        }

        return stringList;
    }

    /**
     * Converts a JSON array to a set of Strings
     *
     * @param jsonArray The JSON array
     * @return The set of strings
     */
    public static Set<String> jsonArrayToStringSet(JSONArray jsonArray) {
        Set<String> stringSet;
        stringSet = new HashSet<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // Duplicate strings collapse, so the set can be smaller than the array.
            stringSet.add(jsonArray.optString(i));
        }

        return stringSet;
    }


    public static ArrayList<String> jsonArrayToStringList(JSONArray jsonArray) throws JSONException {
        ArrayList<String> stringList = new ArrayList<String>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // getString throws JSONException, unlike the optString used in jsonArrayToStringSet.
            stringList.add(jsonArray.getString(i));
        }
        return stringList;
    }

    public static List<Integer> jsonArrayToIntegerList(String jsonArrayString) {
        List<Integer> intList;

        if (TextUtils.isEmpty(jsonArrayString)) {
            intList = Collections.emptyList();
        } else {
            try {
                JSONArray jsonArray = new JSONArray(jsonArrayString);
                intList = jsonArrayToIntegerList(jsonArray);
            } catch (org.json.JSONException e) {
                com.selbero.azimov.util.Log.e("Util", "jsonArrayToIntegerList", e);
                intList = Collections.emptyList();
            }
        }

        return intList;
    }

    public static ArrayList<Integer> jsonArrayToIntegerList(JSONArray jsonArray) {
        ArrayList<Integer> intList = new ArrayList<Integer>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            // optInt yields 0 for values it cannot convert. For example, [1,"x",3] gives [1,0,3].
            int value = jsonArray.optInt(i);
            intList.add(value);
        }

        return intList;
    }

    public static <T> Set<T> intersection(Set<T> set1, Set<T> set2) {
        // Always a new set, and neither input is modified. The cost is one set2.contains per
        // element of set1.
        Set<T> commonSet = new HashSet<>();

        // Iterate over the first set and for each of its elements see if
        // the second set also contains that element.
        for (T s : set1) {
            if (set2.contains(s)) {
                commonSet.add(s);
            }
        }

        return commonSet;
    }

    public static String[] longArrayToStringArray(long[] longArray) {
        String[] stringArray = new String[longArray.length];
        for (int i = 0; i < longArray.length; i++) {
            stringArray[i] = Long.toString(longArray[i]);
        }
        return stringArray;
    }

    public static Map<String, String> jsonObjectToMapOfStrings(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>(jsonObject.length());
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = jsonObject.optString(key);
            map.put(key, value);
        }
        return map;
    }

    public static JSONObject mapToJsonObject(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            try {
                // JSONObject rejects some values, such as non-finite numbers, and those entries
                // are dropped.
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                // entries that cannot be put are skipped
            }
        }
        return jsonObject;
    }

    /**
     * Returns the size of the window used to display content in a first pair (x) and height in second (y)
     *
     * @param context The context
     * @return Window size
     */
    @TargetApi (Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Pair<Integer, Integer> getWindowSize(Context context) {
        int width = 0;
        int height = 0;
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        // Display.getSize needs API 13. Older devices use the deprecated getWidth and getHeight.
        if (Reflect.isApiLevelAtLeast(Build.VERSION_CODES.HONEYCOMB_MR2)) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        } else {
            width = display.getWidth();
            height = display.getHeight();
        }
        return new Pair<>(width, height);
    }

    public static DialogFragment getRatingDialog(Activity activity) {
        // Returns null once "market_opened" is set, so callers must handle null.
        boolean marketAlreadyOpened = Prefs.getInstance().get("market_opened", false);
        return marketAlreadyOpened ? null : new RatingDialogFragment();
    }

    public static boolean isEmptyOrWhiteSpaces(String string) {
        // trim removes all characters up to and including a space, so tabs and newlines also count
        // as blank.
        return string == null || string.trim().length() == 0;
    }

    public static SecretKey generateKey() throws NoSuchAlgorithmException {
        SecureRandom secureRandom = new SecureRandom();
        // Produces a 256-bit AES key from a fresh SecureRandom on each call.
        int outputKeyLength = 256;
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(outputKeyLength, secureRandom);
        return keyGenerator.generateKey();
    }

    /**
     * Extract a list of URL parameters from an URI
     *
     * @param uri The URI
     * @return A map that maps between each parameter name to the parameter value
     */
    public static Map<String, String> extractParamsFromURL(URI uri) {
        List<NameValuePair> pairs = URLEncodedUtils.parse(uri, "UTF-8");
        Map<String, String> map = new HashMap<>(pairs.size());
        for (NameValuePair p : pairs) {
            // The query is decoded as UTF-8. A repeated parameter name keeps its last value.
            map.put(p.getName(), p.getValue());
        }
        return map;
    }

    /**
     * Converts a string array to a JSONArray
     *
     * @param strings The string array
     * @return The JSON array, empty if strings is null
     */
    public static JSONArray jsonArrayFromStringArray(String[] strings) {
        JSONArray json = new JSONArray();

        if (strings != null) {
            for (String s : strings) {
                json.put(s);
            }
        }

        return json;
    }

    /**
     * Utility class that handles opening web site information depending on the scheme and the app context
     */
    public static class OpenWebSite {
        private Context mContext;
        private FragmentActivity mActivity;
        private String mUri;
        private String mHtmlString;
        private boolean mOpenExternal;
        private boolean mAskExternal;
        private boolean mBackEnabled = true; // Set default to true
        private String mChooserInstructions;
        private String mPostData;
        private boolean mNoActionBar;
        private boolean mForceLandscape;
        private boolean mDisableMenuDrawer;
        private boolean mDisableLoginCheck;
        private boolean mOpenAsDialog;
        private String mTitle;

        @Deprecated
        public static OpenWebSite with(Context context, String uri) {
            OpenWebSite openWebSite = new OpenWebSite();
            openWebSite.mContext = context;
            openWebSite.mUri = uri;
            return openWebSite;
        }

        public static OpenWebSite with(FragmentActivity activity, String uri) {
            OpenWebSite openWebSite = new OpenWebSite();
            // mContext holds the application context; mActivity is kept for the fragment manager
            // and dialogs.
            openWebSite.mContext = activity.getApplicationContext();
            openWebSite.mActivity = activity;
            openWebSite.mUri = uri;
            return openWebSite;
        }

        public static OpenWebSite withHtml(FragmentActivity activity, String htmlString) {
            OpenWebSite openWebSite = new OpenWebSite();
            openWebSite.mContext = activity.getApplicationContext();
            openWebSite.mActivity = activity;
            openWebSite.mHtmlString = htmlString;
            return openWebSite;
        }

        /**
         * @param askExternal                 Should user be asked for confirmation if should open internally or externally when
         *                                    the web page will load in an external browser. It is ignored
         *                                    if opens internally
         * @param overrideChooserInstructions Overrides default request to chose app, which is "Open in external
         *                                    browser?". If empty uses default.
         * @return
         */
        public OpenWebSite setOpenExternal(boolean askExternal, String overrideChooserInstructions) {
            mOpenExternal = true;
            mAskExternal = askExternal;
            // mContext must already be set, which every factory method does. An empty override
            // falls back to the default title string.
            mChooserInstructions = (TextUtils.isEmpty(overrideChooserInstructions) ? mContext.getString(R.string.open_in_browser_title) : overrideChooserInstructions);
            return this;
        }

        public OpenWebSite setOpenExternal(boolean askExternal) {
            return setOpenExternal(askExternal, null);
        }

        public OpenWebSite setBackEnabled(boolean backEnabled) {
            mBackEnabled = backEnabled;
            return this;
        }

        public OpenWebSite setNoActionBar() {
            mNoActionBar = true;
            return this;
        }

        public OpenWebSite setForceLandscape(boolean forceLandscape) {
            mForceLandscape = forceLandscape;
            return this;
        }

        public OpenWebSite setPostData(String postData) {
            mPostData = postData;
            return this;
        }

        public OpenWebSite disableMenuDrawer() {
            mDisableMenuDrawer = true;
            return this;
        }

        public OpenWebSite disableLoginCheck() {
            mDisableLoginCheck = true;
            return this;
        }

        public OpenWebSite openAsDialog() {
            mOpenAsDialog = true;
            return this;
        }

        public OpenWebSite setTitle(String title) {
            mTitle = title;
            return this;
        }

        /**
         * Routing order matters. Empty uri shows mHtmlString, then mailto, then the app scheme for
         * in-app navigation. After that comes the in-app web view or pdf, and finally the external
         * browser.
         */
        public void open() {
            // If no url, then this is html data
            if (TextUtils.isEmpty(mUri)) {
                openWebViewFragment();
                return;
            }
            String urlScheme = mContext.getString(R.string.app_url_scheme);

            // A root-relative path gets the app scheme. For example, "/agenda" becomes scheme +
            // ":///agenda", with three slashes because the path keeps its own leading "/".
            if (mUri.startsWith("/")) {
                mUri = urlScheme + "://" + mUri;
            }

            // First, see if we have the nav: handler which will allow for navigating within the app
            if (mUri.startsWith("mailto:")) {
                Util.email(mContext, mUri);
            } else if (!TextUtils.isEmpty(urlScheme) && mUri.startsWith(urlScheme)) {
                URI uri = URI.create(mUri);
                Nav nav = new Nav(uri);

                // The title was set, so modify nav
                if (mTitle != null && TextUtils.isEmpty(nav.getTitle())) {
                    nav.setTitle(mTitle);
                }
                ReplaceInfoUtil.post(nav);
            }
            // open inside the app (pdf viewer or web view)
            else if (!mOpenExternal && !MultiEventMode.isMultieventMode()
                    && !mUri.contains("/play.spotify.com/")) {
                // With the deprecated with(Context) mActivity is null. In that case pdf and dialog
                // options are ignored, and the page opens through openWebViewFragment.
                if (null != mActivity) {
                    // Pdf detection is by suffix only. A uri with a query or fragment after ".pdf"
                    // goes to the web view instead.
                    if (mUri.endsWith(".pdf")) {
                        loadPdfUrl(mUri, mActivity);
                    } else if(mOpenAsDialog) {
                        WebView_Fragment wv_fragment = new WebView_Fragment();
                        // Same arguments as openWebViewFragment, but the fragment is shown
                        // directly as a dialog instead of being posted for navigation.
                        Nav nav = new Nav("/web");
                        setArgs(nav);
                        Bundle args = new Bundle();
                        NavUtil.insertNavToBundle(nav, args);
                        wv_fragment.setArguments(args);
                        wv_fragment.setStyle(DialogFragment.STYLE_NO_TITLE, wv_fragment.getTheme());
                        wv_fragment.show(mActivity.getSupportFragmentManager(), "dialog");
                    } else {
                        openWebViewFragment();
                    }

                } else if (null != mContext) {
                    openWebViewFragment();
                }

            } else {
                if (mAskExternal == true) {
                    // Prefers the activity as the dialog context, falling back to mContext.
                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity != null ? mActivity : mContext);
                    alert.setTitle(R.string.open_in_browser_title);
                    alert.setMessage(R.string.open_in_browser_question);
                    alert.create();
                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Opens externally
                            browser_intent(mContext, mUri, mChooserInstructions);
                        }
                    });
                    alert.setNegativeButton(R.string.cancel, null);
                    alert.show();
                } else {
                    // Opens externally
                    browser_intent(mContext, mUri, mChooserInstructions);
                }
            }
        }

        private void openWebViewFragment() {
            Nav nav = new Nav("/web");
            setArgs(nav);
            ReplaceInfoUtil.post(nav);
        }

        private void setArgs(Nav nav) {
            nav.setTargetUrl(mUri);
            nav.setTitle(mTitle);
            nav.setHtml(mHtmlString);
            nav.setCanGoBack(mBackEnabled);
            nav.setHideActionBar(mNoActionBar);
            nav.setForceLandscape(mForceLandscape);
            nav.setDisableSideMenu(mDisableMenuDrawer);
            nav.setDisableLoginCheck(mDisableLoginCheck);
            // Post data is applied only when given, leaving the Nav's own default otherwise.
            if (mPostData != null) {
                nav.setPostData(mPostData);
            }
        }
    }
}
