package com.selbero.azimov;

import android.support.v4.app.Fragment;
import org.junit.Test;

public class TriageITest extends AppTestCase {
    @Test
    public void triage() throws Exception {
        java.io.PrintStream out = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/wti/triage.txt"), true); System.setOut(out); org.robolectric.shadows.ShadowLog.stream = out;
        String[] urls = {"gallery_livexp_upload", "photo_frame_creator", "settings", "choose_post_source", "photo_pick", "shared_post_card",
                "my_profile"};
        for (String u : urls) {
            System.out.println("TRIAGE >>> " + u);
            try {
                DualPanelActivity activity = launch(null);
                Fragment f = open(activity, "azimov://guide/" + u);
                System.out.println("TRIAGE <<< " + u + " -> " + f + " view=" + (f == null ? null : f.getView()));
            } catch (Throwable t) {
                System.out.println("TRIAGE !!! " + u + " -> " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
