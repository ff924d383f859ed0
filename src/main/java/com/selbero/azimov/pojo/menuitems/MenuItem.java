package com.selbero.azimov.pojo.menuitems;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.MenuItemInterface;
import com.selbero.azimov.model.NavigationItem;

/**
 * Base Nav Menu drawer item
 * 
 */
public abstract class MenuItem implements MenuItemInterface {

	/**
	 * The menu item view
	 */
	protected View mView;

	/**
	 * The navigation tab
	 */
	protected NavigationItem mTab;

	/**
	 * The text view holding the name
	 */
	protected TextView mTxtName;

	/**
	 * The name to be displayed
	 */
	protected String mName;
	
	/**
	 * The global context
	 */
	protected Context mContext;

	/**
	 * Constructor
	 * 
	 * @param tab the tab
	 */
	public MenuItem(NavigationItem tab) {
	    // Called only for its side effect, since the result is discarded. It runs before the
	    // context is read.
	    Controller.getInstance();
      mContext = Controller.getContext();
		mTab = tab;	
		// Subclass overrides of createView run here, before the subclass constructor body and its
		// field initializers.
		inflateView();
		createView();

		// Needs both mTxtName and mName, which createView must have set.
		setText();
	}
	
	@Override
	public long getSerial(){
		return mTab.getSerial();
	}

	/**
	 * Inflates the view
	 */
	private void inflateView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		
		// With a null parent, the layout_* attributes on the layout's root are not applied.
		mView = inflater.inflate(getInflationView(), null);
		
	}

	/**
	 * Creates the view object
	 */
	protected abstract void createView();

	/**
	 * Returns the inflation view for this menu item
	 * 
	 * @return the int layout identifier
	 */
	protected abstract int getInflationView();

	/**
	 * Returns the implementation of the menu item view
	 * 
	 * @return the implementation of the menuitem for the nav panel
	 */
	@Override
	public View getView() {
		return mView;

	}

	/*
	 * Sets the index of the menu item
	 */
	@Override
	public void setTag(int tag) {
		if (mView != null){
			mView.setTag(tag);
		}
	}
	
	@Override
	public void setUpperCase(boolean uppercase){
		// Only true has an effect. False never restores the original case. Uppercasing uses the
		// default locale.
		if (uppercase){
			mName = mName.toUpperCase();
			setText();
		}
	}

	/**
	 * Sets the text of the menu item
	 */
	protected void setText() {
		mTxtName.setText(mName);
	}
	
	/**
	 * Sets the size of the menu item text
	 */
	@Override
	public void setTextSize(float textSize){
		mTxtName.setTextSize(textSize);
	}

	/**
	 * Sets the color of the menu item text
	 */
	@Override
	public void setTextColor(int color) {
		mTxtName.setTextColor(color);
	}
}
