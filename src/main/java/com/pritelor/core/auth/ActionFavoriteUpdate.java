/*
 * An auth action of the favorite-update type for one data object, carrying either a toggle request
 * or a target degree. The two public constructors each pick one mode and pass into the private
 * one. Toggling sets the degree to 0, and giving a target degree sets toggle to false.
 */
package com.pritelor.core.auth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.model.DataObject;

public class ActionFavoriteUpdate extends AuthAction {
    
    // members
    
    private final int mTargetDegree;
    private final boolean mToggle;
    
    // impl
    
    @SuppressWarnings( "unused" )
    public ActionFavoriteUpdate(
            @NonNull DataObject obj,
            boolean toggle,
            @Nullable AuthAction.IListener inListener
            ) {
        
        this( obj, toggle, 0, inListener );
        
    }
    
    public ActionFavoriteUpdate(
            @NonNull DataObject obj,
            int targetDegree,
            @Nullable AuthAction.IListener inListener
            ) {
        
        this( obj, false, targetDegree, inListener );
        
    }
    
    private ActionFavoriteUpdate(
            @NonNull DataObject obj,
            boolean toggle,
            int targetDegree,
            @Nullable AuthAction.IListener inListener
            ) {
        
        // Unlike the database update, this action keeps the object, so the authority can tell
        // which item the favorite change applies to.
        super( Type.ACTION_FAVORITE_UPDATE, obj, inListener );
        
        mTargetDegree = targetDegree;
        mToggle = toggle;
        
    }
    
    // queries
    
    public int getTargetDegree() {
        return mTargetDegree;
    }

    public boolean getToggle() {
        return mToggle;
    }
}
