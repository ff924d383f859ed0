package com.selbero.azimov;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.selbero.azimov.fragments.AddLeadFromCode_Activity_Fragment;
import com.selbero.azimov.fragments.AddLead_Fragment;
import com.selbero.azimov.fragments.DetailsView_Fragment;
import com.selbero.azimov.fragments.LeadList_Fragment;
import com.selbero.azimov.model.userData.Lead;
import com.selbero.azimov.networking.LoggedInTestCase;
import com.selbero.azimov.services.Sync;
import com.welcu.android.zxingfragmentlib.BarCodeScannerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Lead capture: a badge handed to the scanner stand-in, a lead added by code or from scratch, the lead list
 * with its sync to the stand-in server and the export of selected leads, the lead's details. Signed in, the
 * badge or the code finds the attendee (users.json).
 */
public class LeadsTest extends LoggedInTestCase {

    private DualPanelActivity mActivity;

    private Fragment scan(String code) throws Exception {
        return scan(code, null);
    }

    /** Scans the badge on the main screen, signed in as the user when one is given. */
    private Fragment scan(String code, String user) throws Exception {
        mActivity = launch(null);
        if (user != null) {
            login(mActivity, user, "difference");
        }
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
        assertTrue(findText(shown.getView(), "US Navy") instanceof EditText);
    }

    @Test
    public void scannedBadgeWithoutACompanyBecomesALead() throws Exception {
        scan("B-1006^Grace Hopper^");
        assertTrue(Lead.getLeadIdByBadgeId(RuntimeEnvironment.getApplication(), "B-1006") > 0);
    }

    @Test
    public void savedLeadLeavesTheUsersOwnDataAlone() throws Exception {
        Fragment shown = scan("B-1001^Grace Hopper^US Navy");
        ((EditText) findText(shown.getView(), "US Navy")).setText("Navy Reserve");
        Views.menuButton(mActivity.getWindow().getDecorView(), mActivity.getString(R.string.save)).performClick();
        settle();
        assertEquals(null, Sync.getUserData(RuntimeEnvironment.getApplication(), "company"));
    }

    @Test
    public void scannedBadgeOfASignedInExhibitorIsTheAttendeesLead() throws Exception {
        scan("B-0001^Ada Lovelace^Analytical Engines", "charles@example.org");
        Long lead = Lead.getLeadIdByAttendeeSerial(RuntimeEnvironment.getApplication(), 1);
        assertNotNull(lead);
        // the lead carries the attendee's data extensions under their own keys
        assertEquals("Analytical Engines", new Lead(lead).getDataExtensionByKey("company"));
    }

    @Test
    public void fromCodeAddsTheAttendeeOfAKnownCode() throws Exception {
        mActivity = launch(null);
        login(mActivity, "charles@example.org", "difference");
        Fragment scanner = open(mActivity, "azimov://guide/lead_scanner");
        scanner.getView().findViewById(R.id.btn_from_code).performClick();
        settle();
        Fragment form = mActivity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(form), form instanceof AddLeadFromCode_Activity_Fragment);
        ((EditText) form.getView().findViewById(R.id.edit_registration_code)).setText("REG-0001");
        form.getView().findViewById(R.id.btn_done).performClick();
        settle();
        Long lead = Lead.getLeadIdByAttendeeSerial(RuntimeEnvironment.getApplication(), 1);
        assertNotNull(lead);
        assertEquals("Ada Lovelace", new Lead(lead).name());
        assertTrue(mActivity.getFragmentBySide(com.selbero.azimov.enums.Side.right) instanceof DetailsView_Fragment);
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
        ListView leads = ((ListFragment) list).getListView();
        leads.performItemClick(leads.getAdapter().getView(0, null, leads), 0, leads.getAdapter().getItemId(0));
        settle();
        Fragment page = mActivity.getFragmentBySide(com.selbero.azimov.enums.Side.right);
        assertTrue(String.valueOf(page), page instanceof DetailsView_Fragment);
        assertNotNull(findText(page.getView(), "Bletchley"));
    }

    @Test
    public void exportOfTwoSelectedLeadsSharesTheirCsv() throws Exception {
        scan("B-1004^Barbara Liskov^MIT");
        Fragment scanner = open(mActivity, "azimov://guide/lead_scanner");
        ((BarCodeScannerFragment) scanner.getChildFragmentManager().findFragmentById(R.id.qr_scan))
                .handleDecode(new Result("B-1005^John Backus^IBM", null, null, BarcodeFormat.QR_CODE));
        settle();
        ListView leads = ((ListFragment) open(mActivity, "azimov://guide/leads")).getListView();
        // a long press selects the first lead and opens the selection bar, a tap adds the second
        leads.setItemChecked(0, true);
        leads.performItemClick(leads.getAdapter().getView(1, null, leads), 1, leads.getAdapter().getItemId(1));
        ActionMode selection = ReflectionHelpers.getField(leads, "mChoiceActionMode");
        assertEquals("2 selected", String.valueOf(selection.getTitle()));
        selection.getMenu().performIdentifierAction(R.id.menu_item_export, 0);
        Intent share = waitForStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        String csv = new String(Files.readAllBytes(Paths.get(file.getPath())));
        assertTrue(csv, csv.contains("Barbara") && csv.contains("John"));
    }

    @Test
    public void exhibitorsLeadListSyncsItsLeadsUnderItsSyncBar() throws Exception {
        scan("B-1003^Edsger Dijkstra^Eindhoven", "charles@example.org");
        Fragment list = open(mActivity, "azimov://guide/leads");
        String bar = ViewTexts.of(list.getView().findViewById(R.id.lin_bottom_bar));
        assertTrue(bar, bar.startsWith("Sync"));
        final String token = apiLogin("charles@example.org", "difference");
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return api("v1/lead/sync", token, new JSONObject()).getJSONArray("leads").length() == 1;
            }
        }));
    }
}
