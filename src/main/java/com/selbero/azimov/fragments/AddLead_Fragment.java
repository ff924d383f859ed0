package com.selbero.azimov.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.Result;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;
import com.selbero.azimov.Navigation_Activity;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.services.LeadSyncApi;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.Log;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Add a lead by Scanning the Lead's barcode.
 * 
 * 
 * 
 */
public class AddLead_Fragment extends Azimov_F  implements BarCodeScannerFragment.IResultCallback {
	
	/**
	 * Static log tag
	 */
	private static final String TAG = AddLead_Fragment.class.toString() ;
	
	/**
	 * The barcode fragment
	 */
	private BarCodeScannerFragment mBarcodeFragment;

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.lead_gen_add, container, false) ;
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState) ;		
		
		// The scanner is a child fragment inside R.id.qr_scan. Its callback is set before the
		// commit so that decoded results reach result().
		mBarcodeFragment = new BarCodeScannerFragment();
		mBarcodeFragment.setmCallBack(this);
		
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.qr_scan, mBarcodeFragment);
		fragmentTransaction.commit();
		
		boolean btnFromCodeEnabled = Settings.getBoolean("CONFIG_lead_gen_add_from_code_enabled", true);
		boolean btnFromScratchEnabled = Settings.getBoolean("CONFIG_lead_gen_add_from_scratch_enabled", true);
		
		// With both buttons disabled, the whole button row is hidden.
		if ( !btnFromCodeEnabled && !btnFromScratchEnabled){
			view.findViewById(R.id.btns_or).setVisibility(View.GONE);
		} else {
			
			View btnFromCode = view.findViewById(R.id.btn_from_code);
			if ( btnFromCodeEnabled ) {
				btnFromCode.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Pops this scanner screen off the back stack so that leaving the next
						// screen does not return here.
						getActivity().getSupportFragmentManager().popBackStack();
						Navigation_Activity.addFragment(new AddLeadFromCode_Activity_Fragment());
					}
				}) ;				
			} else {
				btnFromCode.setVisibility(View.GONE);
			}
			
			
			View btnFromScratch = view.findViewById(R.id.btn_from_scratch) ;
			if ( btnFromScratchEnabled){
				btnFromScratch.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnalyticsUtils.getInstance().trackEvent("QR Scanner", "Create new", null, 0);
						getActivity().getSupportFragmentManager().popBackStack();
						Lead.openLeadForEditing(-1L);
					}
				}) ;
			} else {
				btnFromScratch.setVisibility(View.GONE);
			}
			
		}

        
	}

	/**
	 * Receives every decoded barcode from the scanner fragment.
	 */
	@Override
	public void result(Result lastResult) {
		
		boolean validBadgeFound = false;
        if(!TextUtils.isEmpty(lastResult.getText())){        	
        	
        	//Read badge barcode parsing config.
        	final JSONObject badgeParsingConfig = Settings.getJSONObject("CONFIG_lead_barcode_config") ;
            
        	final String delimiter = badgeParsingConfig.optString("delimiter", "^");
        	final JSONArray badgeInfoKeysArray = badgeParsingConfig.optJSONArray("keys");    
        	
        	String badgeString = lastResult.getText() ;  
            
    		// Pattern.quote makes the delimiter literal, since the default "^" is a regex anchor.
    		// The -1 limit keeps trailing empty fields: "A^B^" gives 3 fields, not 2, so the count
    		// still lines up with the keys.
    		String[] badgeSplit = badgeString.split(Pattern.quote(delimiter), -1) ;
    		// A scan is a valid badge only when it has exactly one field per configured key. The
    		// config must hold a "keys" array, because optJSONArray returns null when it is
    		// missing.
    		if(badgeSplit.length == badgeInfoKeysArray.length()){
    			validBadgeFound = true;
    			HashMap<String, String> badgeInfoMap = new HashMap<String, String>();
    			 
    			for(int i = 0; i < badgeInfoKeysArray.length(); i++ ){
    				String badgeInfoKey = badgeInfoKeysArray.optString(i);
    				String badgeInfo =  badgeSplit[i];
    				// Empty fields are never put in the map, so a later get() for that key returns
    				// null.
    				if(!TextUtils.isEmpty(badgeInfo)){
    					if(badgeInfoKey.equals("name")){
    						//Special case as name might be First and Last Name
    						String[] nameSplit =  badgeInfo.split(" ", 2);
    						// Splits at the first space only. "Ada Mary Lovelace" gives first_name
    						// "Ada" and last_name "Mary Lovelace". The full text is still stored
    						// under "name".
    						badgeInfoMap.put("first_name", nameSplit[0]);
    						if(nameSplit.length == 2){
    							badgeInfoMap.put("last_name", nameSplit[1]);
    						}    						
    					}
    					badgeInfoMap.put(badgeInfoKey, badgeInfo);
    				}
    			}
    			
    			// This is null when the config has no "badge_code_clear" key or that field was
    			// empty.
    			final String badgeCode = badgeInfoMap.get("badge_code_clear");
    			final Context context = getApplicationContext();     			
    			//Check if we have a lead in the DB 

				long leadSerial = Lead.getLeadIdByBadgeId(context, badgeCode);
				// Any serial above 0 means a lead for this badge already exists.
				if(leadSerial > 0){
					showLeadAlreadyExistsDialog(leadSerial) ;
				} else{
    			
	    			//Check if we have the attendee in the DB 
					Long attendeeSerial = Attendee.getAttendeeFromBadgeCode(context, badgeCode);
	    			
					// Null or a negative serial means no matching attendee.
					if(attendeeSerial != null && attendeeSerial > -1 ){	    				
						Attendee attendee = new Attendee(attendeeSerial.intValue());
						String attendeeName = attendee.name();
						String badgeName = badgeInfoMap.get("name");
						
						// The full badge name is compared without regard to case. If the badge
						// name field was empty, badgeName is null, this is false, and the badge
						// info is used instead.
						if(attendeeName.equalsIgnoreCase(badgeName)){
							//Names match, so add the lead from the attendee
		        			addLeadFromAttendee(context, attendeeSerial, badgeCode);
	        			} else {
	        				Log.e("AddLead_F", "Names don't match. Badge name=" + badgeName +  ". Attendee name=" + attendeeName);
	        				// Though we found the attendee, the names don't match so add the badge info 
	        				addLeadFromBadgeInfo(context, badgeInfoMap, badgeCode);
	        			}
					} else {
						createEmptyBadge(badgeInfoMap, badgeCode, context);
					}
					
					//NOTE: Don't sync if we don't have a badge code but everything else is available in the badge info
					if(!TextUtils.isEmpty(badgeCode)){
						//Sync Lead even Attendee is found.
						LeadSyncApi.getInstance().getPrivateDataWithBadgeCode(badgeCode);
					}	
				}
    			
    		}    
  
            // A valid badge stops scanning while a dialog or the lead screen takes over. An
            // invalid one restarts it for another try. An empty scan result does neither.
            if(validBadgeFound){
            	mBarcodeFragment.stopScan();
            } else{
            	mBarcodeFragment.startScan();
            }
        }
	}

	/**
	 * Create an empty badge and open it for editing
	 * @param badgeInfoMap
	 * @param badgeCode
	 * @param context
	 */
	private void createEmptyBadge(HashMap<String, String> badgeInfoMap,
			final String badgeCode, final Context context) {
		//If we get here we could not find the attendee in the local DB so create an empy badge and open it for editing so 
		// the user can fill in additional badge lead info.			    						
		if (TextUtils.isEmpty(badgeCode)) {
			// Without a badge code there is nothing to fetch later, because syncing only runs for
			// a non-empty code. The lead is marked as already synced.
			badgeInfoMap.put("additional_info_synced", "1");
		}
		addLeadFromBadgeInfo(context, badgeInfoMap, badgeCode);
	}

	/**
	 * Add a lead based on the badge info retrieved from the lead barcode
	 * @param context
	 * @param badgeInfoMap
	 * @param badgeCode
	 */
	private void addLeadFromBadgeInfo(Context context, HashMap<String, String> badgeInfoMap, final String badgeCode) {
		
		// Final check if lead already exists
		long leadSerial = Lead.getLeadIdByBadgeId(context, badgeCode);
		// Repeats the lookup so this method never creates a second lead for a badge code that
		// already has one.
		if(leadSerial > 0){
			showLeadAlreadyExistsDialog(leadSerial) ;
		} else{
			AnalyticsUtils.getInstance().trackEvent("QR Scanner", "Scan badge", badgeCode, 0);
			long newLeadSerial = Lead.updateOrCreateLead(-1L, badgeInfoMap, 0);
			openLeadEdit(newLeadSerial);
		}
	}
	
	/**
	 * Add a lead based on the attendee model and badge info
	 * @param context
	 * @param attendeeSerial
	 * @param badgeCode
	 */
	private void addLeadFromAttendee(Context context, Long attendeeSerial,
			final String badgeCode) {
		
		// attendeeSerial is non-null here because the caller checks it first.
		AnalyticsUtils.getInstance().trackEvent("QR Scanner", "Scan attendee", attendeeSerial.toString(), 0);
		
		long newLeadSerial = Lead.addLeadFromAttendee(new Attendee(attendeeSerial.intValue()), badgeCode);
		openLeadEdit(newLeadSerial);
	}


	/**
	 * Ask whether to open a lead that was already added
	 * @param leadSerial
	 */
	private void showLeadAlreadyExistsDialog(final Long leadSerial) {
		new AlertDialog.Builder(getActivity()).setMessage(R.string.lead_gen_add_already_added)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() 
        {					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				openLeadEdit(leadSerial);
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the No button restarts scanning. Yes hands over to the lead screen.
				mBarcodeFragment.startScan();
			}
		}).create().show();
	}

	/**
	 * Open the edit screen for a lead
	 * @param leadSerial
	 */
	public void  openLeadEdit(Long leadSerial){
		getActivity().getSupportFragmentManager().popBackStack();
		Lead.openLeadForEditing(leadSerial);
	}
	
	
	
}
