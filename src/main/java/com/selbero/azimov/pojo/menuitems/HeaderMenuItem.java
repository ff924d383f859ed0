/*
 * Section header row for the drawer: it shows the tab's section name over a themed background and
 * hides itself when that name is empty, while its refresh, register and unregister do nothing, so
 * it never joins the bus.
 */
package com.selbero.azimov.pojo.menuitems;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.NavigationItem;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;

/**
 * Section header item of the Nav Menu drawer
 * 
 */
public class HeaderMenuItem extends MenuItem {


	/**
	 * Constructor
	 * 
	 * @param tab the tab
	 */
	public HeaderMenuItem(NavigationItem tab) {
		super(tab);		
	}
	
	@Override
   protected void createView() {
	  // Replaces the parent flow entirely; the header text view must be found before the
	  // background is set on it.
	  initGlobalViews();
	  
	  mName = mTab.getSectionName();
	  
	  // A null or empty section name collapses the row with GONE, but the background below is
	  // still applied.
	  if (TextUtils.isEmpty(mName)){
	     mView.setVisibility(View.GONE);
	  } 
      Drawable menuDrawerHeaderBg = Theme.DrawableBuilder
            .with(mContext).res(R.color.menudrawer_header_bg).build();
      Reflect.setViewBackgroundDrawable(mTxtName, menuDrawerHeaderBg);
   }
	
	/**
    * Initializes a few global views.
    */
   private void initGlobalViews(){
      mTxtName = (TextView)mView.findViewById(R.id.row_menudrawer_header);
     
   }
	@Override
	protected int getInflationView() {
		return R.layout.row_menudrawer_header;
	}
	
	@Override
	public void refreshView() {
		
	}

	@Override
	public void unregister() {
	}

	@Override
	public void register() {		
	}
	
	
}
