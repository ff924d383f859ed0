package com.pritelor.core.service;

/**
 * Singleton used to track what's happening in the app.
 */
public class AnalyticsService {

  private static AnalyticsService sInstance;

  /**
   * Returns the shared instance of the analytics service (creates a new instance if
   * necessary).
   *
   * @return The shared instance of the analytics service.
   */
  public static AnalyticsService sharedInstance() {
    // Created on first request and reused afterwards.
    if (sInstance == null) {
      sInstance = new AnalyticsService();
    }

    return sInstance;
  }

  /**
   * Indicate that the user has moved to this screen.
   *
   * @param screen - The name of the activity or fragment. i.e. Exhibitors
   * @param action - the action
   * @param label  - the label
   */
  public void onScreen(String screen, String action, String label) {
  }
}
