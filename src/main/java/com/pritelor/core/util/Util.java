/*
 * Provides Android app helpers: whether the app is a debug build, whether JUnit is on the
 * classpath (cached in static flags after the first check), a "versionName.versionCode" string, a
 * JPEG screenshot of a view saved to the cache directory, null-aware Integer comparisons, and
 * average run time of a Runnable.
 */
package com.pritelor.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.selbero.azimov.Controller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class Util {
  private static final String TAG = "eb.Util";

  public static boolean isDebugBuild() {
    boolean result = false;
    Context context = Controller.getContext();
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
      // Reads the debuggable flag from this app's own package info; if the lookup fails, false is
      // returned.
      result = (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
    catch (PackageManager.NameNotFoundException nnfe) {
      Log.e(TAG, Log.currentMethodName(), nnfe);
    }
    return result;
  }

  private static boolean sUnitTestChecked = false;
  private static boolean sIsUnitTest = false;

  public static boolean isUnitTest() {
    // The first call decides the result by looking for the JUnit `Test` class, and the two static
    // fields then return that answer without checking again.
    if (!sUnitTestChecked) {
      try {
        Class<?> cl = Class.forName("org.junit.Test");
        sIsUnitTest = (cl != null);
      }
      catch (ClassNotFoundException nnfe) {
        sIsUnitTest = false;
      }
      sUnitTestChecked = true;
    }
    return sIsUnitTest;
  }

  @Nullable
  public static String version(@Nullable Context context) {
    String result = null;
    if (context != null) {
      try {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // For example, version name "1.2" with code 37 gives "1.2.37"; any failure is logged and
        // gives null.
        result = packageInfo.versionName + StringUtil.DOT + Integer.toString(packageInfo.versionCode);
      }
      catch (Exception ex) {
        Log.e(TAG, "version", ex);
      }
    }
    return result;
  }

  @Nullable
  public static String takeScreenshot(@Nullable Context context, @Nullable View view) {
    String result = null;
    if (context != null && view != null) {
      // The drawing cache is turned on only if it was off, the bitmap copy is taken, and the cache
      // is then set back to its original state.
      boolean wasCached = view.isDrawingCacheEnabled();
      if (!wasCached) {
        view.setDrawingCacheEnabled(true);
      }
      Bitmap screenShot = Bitmap.createBitmap(view.getDrawingCache());
      if (!wasCached) {
        view.setDrawingCacheEnabled(false);
      }
      OutputStream fout = null;
      try {
        File imageFile = File.createTempFile("screenshot", ".jpg", context.getCacheDir());
        fout = new FileOutputStream(imageFile);
        // The image is written as JPEG at quality 90 to a new temp file in the cache directory,
        // and the file's path is returned; on any error the result is null.
        screenShot.compress(Bitmap.CompressFormat.JPEG, 90, fout);
        fout.flush();
        result = imageFile.toString();
      }
      catch (Exception ex) {
        Log.e(TAG, Log.currentMethodName(), ex);
      }
      finally {
        if (fout != null) {
          try {
            fout.close();
          }
          catch (Exception ex) {
            Log.e(TAG, Log.currentMethodName() + " close", ex);
          }
        }
      }
    }
    return result;
  }

  public static boolean nullEquals(@Nullable Integer a, @Nullable Integer b) {
    if (a == null) {
      return b == null;
    }
    else return b != null && a.equals(b);
  }

  public static boolean nullOrZeroEquals(@Nullable Integer a, @Nullable Integer b) {
    // Null and 0 are treated as equal, so (null, 0) is true and (0, 5) is false.
    if (a == null || a == 0) {
      return b == null || b == 0;
    }
    else return b != null && a.equals(b);
  }

  public static long measure(@NonNull Runnable runnable) {
    return measure(3, runnable);
  }

  public static long measure(int iterations, @NonNull Runnable runnable) {
    long start = System.currentTimeMillis();
    for (int ii = 0; ii < iterations; ++ii) {
      runnable.run();
    }
    long stop = System.currentTimeMillis();
    // This is the average whole milliseconds per run, using integer division: three runs taking 10
    // ms in total give 3. Zero iterations throw an ArithmeticException.
    return (stop - start) / iterations;
  }
}
