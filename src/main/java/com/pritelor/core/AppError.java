/*
 * An unchecked Error carrying an optional integer code. It logs itself under one tag the moment it
 * is built, so each construction leaves a log line even if the error is later caught.
 * replaceMessage builds a new error with new text but keeps the code and a cause, and showError
 * puts any Error's message on screen.
 */
package com.pritelor.core;

import android.app.Activity;

import com.pritelor.core.util.Log;
import com.selbero.azimov.util.ViewUtil;

public class AppError extends Error{
    
    private static final String TAG = "eb.AppError";

    /**
     * Zero when a constructor without a code is used.
     */
    private final int mCode;
    
    public AppError( int code, String message, Throwable cause ) {
        super( message, cause );
        mCode = code;
        Log.e( TAG, code + ": " + message, cause );
    }
    
    public AppError( String message, Throwable cause ) {
        super( message, cause );
        mCode = 0;
        Log.e( TAG, message, cause );
    }
    
    public AppError( int code, String message ) {
        super( message );
        mCode = code;
        Log.e( TAG, code + ": " + message );
    }
    
    public AppError( String message ) {
        super( message );
        mCode = 0;
        Log.e( TAG, message );
    }
    
    public AppError replaceMessage( String message ) {
        Throwable cause = getCause();
        if ( cause == null ) {
            // With no existing cause, the old message is wrapped in a plain Throwable so it
            // survives as the cause of the replacement. Building the replacement logs once more.
            cause = new Throwable( getLocalizedMessage() );
        }
        return new AppError( getCode(), message, cause );
    }
    
    public int getCode() { return mCode; }

    // utilities
    
    public static void showError( Activity activity, Error err ) {
        
        ViewUtil.displayAlertMsgOnUI( activity, err.getLocalizedMessage() );
        
    }
}
