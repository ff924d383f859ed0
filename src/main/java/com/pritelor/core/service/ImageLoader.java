/*
 * Holds the context, image URL, placeholder URL and completion listener given to the constructor.
 * Listener is an abstract callback that receives the context, a bitmap and an error flag, and can
 * keep a parent listener.
 */
package com.pritelor.core.service;

import android.graphics.Bitmap;

public class ImageLoader {
  private final Object   mContext;
  private final String   mUrl;
  private final String   mPlaceholderUrl;
  private final Listener mListener;

  public ImageLoader(Object context, String url, String placeholderUrl, Listener listener) {
    mContext = context;
    mUrl = url;
    mPlaceholderUrl = placeholderUrl;
    mListener = listener;
  }

  public void exec() {
  }

  /**
   * As a non-static inner class, a Listener can only be created through an existing ImageLoader
   * instance.
   */
  public abstract class Listener {
    private final Listener mParent;

    public Listener() {
      this(null);
    }

    public Listener(Listener parent) {
      mParent     = parent;
    }

    public abstract void onCompletion(Object context, Bitmap bitmap, boolean error);
  }
}
