package com.selbero.azimov;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selbero.azimov.enums.Side;
import com.selbero.azimov.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test: it asserts nothing). Serves the event data folder -Devent.data on
 * 127.0.0.1, launches Loader as Android would (with the app link -Dapp.link in its intent when given),
 * follows the activities it opens until the app settles, prints what the screen shows and saves it to
 * target/screen.png.
 * <pre>
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Devent.data=examples/event \
 *     [-Devent.pid=PID|none] [-Dapp.link=azimov://guide/schedule]
 * </pre>
 * event.pid is the event chosen earlier in the picker (default: the first event of the folder); "none"
 * starts as on a first run, on the event picker.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {

    @Before
    @Override
    public void startServer() throws Exception {
        File data = new File(System.getProperty("event.data", "examples/event"));
        mServer = serve(data);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    @Test
    public void start() throws Exception {
        File data = new File(System.getProperty("event.data", "examples/event"));
        String pid = System.getProperty("event.pid", "");
        if (pid.isEmpty()) {
            File[] events = new File(data, "events").listFiles();
            java.util.Arrays.sort(events);
            pid = events.length > 0 ? events[0].getName() : "none";
        }
        if (!pid.equals("none")) {
            Model.setPid(pid);
            com.selbero.azimov.model.Database.saveNewVersion();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("app.link", "");
        if (!link.isEmpty()) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        launch.setClass(RuntimeEnvironment.getApplication(), Loader.class);

        // follow the activities the app opens, as Android would start them
        Activity activity = Robolectric.buildActivity(Loader.class, launch).setup().get();
        Intent next;
        while ((next = nextActivity(activity)) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next);
            activity = controller.setup().get();
        }
        settle();
        print(activity);
    }

    /** The intent of the next activity started, waiting longer while the launcher works. */
    private Intent nextActivity(Activity activity) throws Exception {
        long end = System.currentTimeMillis() + (activity instanceof Loader ? 20000 : 3000);
        while (System.currentTimeMillis() < end) {
            settle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                return intent;
            }
        }
        return null;
    }

    private void print(Activity activity) throws Exception {
        StringBuilder out = new StringBuilder("\n=== The app's screen ===\n");
        out.append("activity: ").append(activity.getClass().getName())
                .append(activity.isFinishing() ? " (finishing)" : "").append('\n');
        if (activity instanceof DualPanelActivity) {
            Fragment shown = ((DualPanelActivity) activity).getFragmentBySide(Side.right);
            out.append("fragment: ").append(shown == null ? "none" : shown.getClass().getName()).append('\n');
        } else if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isVisible()) {
                    out.append("fragment: ").append(fragment.getClass().getName()).append('\n');
                }
            }
        }
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        out.append("title: ").append(title).append('\n');

        View decor = activity.getWindow().getDecorView();
        List<String> menuRows = new ArrayList<>();
        for (int id : new int[]{R.id.row_menudrawer_pid, R.id.pinned_section, R.id.navigation_items_layout}) {
            View section = activity.findViewById(id);
            if (id == R.id.row_menudrawer_pid && section != null) {
                rowTexts(section, menuRows);
            }
            for (int i = 0; id != R.id.row_menudrawer_pid && section instanceof ViewGroup
                    && i < ((ViewGroup) section).getChildCount(); i++) {
                rowTexts(((ViewGroup) section).getChildAt(i), menuRows);
            }
        }
        // the closed drawers are not on screen
        List<View> skip = new ArrayList<>();
        skip.add(activity.findViewById(R.id.left_drawer));
        skip.add(activity.findViewById(R.id.right_drawer));
        List<String> texts = new ArrayList<>();
        texts(decor, skip, texts);
        out.append("visible texts:\n");
        for (String text : texts) {
            out.append("  ").append(text).append('\n');
        }
        out.append("drawer menu rows:\n");
        for (String row : menuRows) {
            out.append("  ").append(row).append('\n');
        }

        File png = new File("target/screen.png");
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        OutputStream stream = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        out.append("screen: ").append(png.getAbsolutePath()).append('\n');
        System.out.println(out);
    }

    private static void rowTexts(View row, List<String> rows) {
        List<String> texts = new ArrayList<>();
        texts(row, new ArrayList<View>(), texts);
        if (!texts.isEmpty()) {
            rows.add(android.text.TextUtils.join(" | ", texts));
        }
    }

    /** The texts of the shown text views under the view, leaving out the views to skip. */
    private static void texts(View view, List<View> skip, List<String> out) {
        if (skip.contains(view) || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), skip, out);
            }
        }
    }
}
