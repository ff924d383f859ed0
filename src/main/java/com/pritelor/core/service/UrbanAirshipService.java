/*
 * Keeps one shared instance: initialize builds it on the first call and ignores later calls, and
 * sharedInstance returns whatever initialize has stored.
 */
package com.pritelor.core.service;

import android.content.Context;
import android.support.annotation.NonNull;

public class UrbanAirshipService {
  private static UrbanAirshipService sInstance;

  public UrbanAirshipService() {
  }

  public static void initialize(Context context) {
    if (sInstance == null) {
      sInstance = new UrbanAirshipService();
    }
  }

  @NonNull
  public static UrbanAirshipService sharedInstance() {
    return sInstance;
  }

  public void stop() {
  }

  public void activate() {
  }

  public void deactivate() {
  }

  public void registerTags(boolean enabled) {
  }
}
