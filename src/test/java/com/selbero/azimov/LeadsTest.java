package com.selbero.azimov;

import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.selbero.azimov.fragments.AddLead_Fragment;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.LeadList_Fragment;
import com.selbero.azimov.model.userData.Lead;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Lead capture: a badge handed to the scanner stand-in, a lead added by code or from scratch, the lead list
 * with its sync to the stand-in server, the lead's details.
 */
public class LeadsTest extends AppTestCase {

    private DualPanelActivity mActivity;

    private Fragment scan(String code) throws Exception {
        mActivity = launch(null);
        Fragment scanner = open(mActivity, "azimov://guide/lead_scanner");
        assertTrue(String.valueOf(scanner), scanner instanceof AddLead_Fragment);
        BarCodeScannerFragment camera = (BarCodeScannerFragment) scanner.getChildFragmentManager()
                .findFragmentById(R.id.qr_scan);
        camera.handleDecode(new Result(code, null, null, BarcodeFormat.QR_CODE));
        settle();
        return mActivity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
    }

    @Test
    public void scannedBadgeBecomesALeadOpenForEditing() throws Exception {
        Fragment shown = scan("B-1001^Grace Hopper^US Navy");
        long lead = Lead.getLeadIdByBadgeId(RuntimeEnvironment.getApplication(), "B-1001");
        assertTrue(lead > 0);
        assertEquals("Grace Hopper", new Lead(lead).name());
        assertTrue(String.valueOf(shown), shown instanceof DetailsView_Fragment);
        assertTrue(((DetailsView_Fragment) shown).getNav().isEditing());
    }

    @Test
    public void fromScratchOpensABlankLeadForEditing() throws Exception {
        mActivity = launch(null);
        Fragment scanner = open(mActivity, "azimov://guide/lead_scanner");
        scanner.getView().findViewById(R.id.btn_from_scratch).performClick();
        settle();
        Fragment shown = mActivity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(shown), shown instanceof DetailsView_Fragment);
        assertEquals("/lead", ((DetailsView_Fragment) shown).getNav().getPath());
        assertTrue(((DetailsView_Fragment) shown).getNav().isEditing());
    }

    @Test
    public void leadListShowsTheScannedLeads() throws Exception {
        scan("B-1002^Alan Turing^Bletchley");
        Fragment list = open(mActivity, "azimov://guide/leads");
        assertTrue(String.valueOf(list), list instanceof LeadList_Fragment);
        assertEquals("Alan\n", ViewTexts.listed(((ListFragment) list).getListView(), Lead.COL_FIRST_NAME));
    }
}
