/*
 * Attendee list variant for the radar screen. The header is set once at construction. Rows use the
 * radar attendee layout, and after the parent's binding each row hides its active-status text. A
 * live session attendee collection can be stored through a setter.
 */
package com.selbero.azimov.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.collection.AttendeesInSessionLive;

public class WhosHereAdapter extends AttendeeAdapter {
    
    // =========================================================
    // Fields
    // =========================================================
    
    private AttendeesInSessionLive mAttendeesInSessionLive;
    
    // =========================================================
    // Constructors
    // =========================================================
    
    public WhosHereAdapter(Activity activity, View.OnClickListener onClickListener, String header) {
        super(activity, onClickListener);
        
        // Applies the header through the parent right after construction, so rows bound later get
        // it.
        super.setHeader(header);
    }
    
    // =========================================================
    // Methods
    // =========================================================
    
    @Override
    protected int getLayoutResId(Cursor cursor) {
        // The radar layout must contain txt_active, because bindView looks it up and hides it
        // unconditionally.
        return R.layout.row_radar_attendee;
    }
    
    @Override
    public void bindView(View v, Context context, Cursor cursor) {
        // The parent binds first, so the txt_active visibility set afterwards wins over anything
        // it did.
        super.bindView(v, context, cursor);
        
        cursor.getLong(0);

        ((TextView) v.findViewById(R.id.txt_active)).setVisibility(View.GONE);
    }
    
    /**
     * Only replaces the stored reference; nothing is notified, so visible rows are not rebound.
     */
    public void setAttendeesInSessionLive(AttendeesInSessionLive attendeesInSessionLive) {
        this.mAttendeesInSessionLive = attendeesInSessionLive;
    }
    
}
