package com.pritelor.core.service;

/**
 * A singleton class responsible for managing and launching interactions with DeepMaps.
 */

public class DeepMapsService {
  private static DeepMapsService sInstance;

  /**
   * Get the shared instance of the deep maps service.
   *
   * @return The instance of the service.
   */
  public static DeepMapsService sharedInstance() {
    // Created on first request and reused afterwards.
    if (sInstance == null) {
      sInstance = new DeepMapsService();
    }

    return sInstance;
  }

  /**
   * @return Returns whether or not the DeepMaps service is enabled.
   */
  public boolean isEnabled() {
    // Reports the service as disabled in every case.
    return false;
  }
}
