package com.selbero.azimov;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.selbero.azimov.fragments.Splash_F;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.model.Intro;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.PrefsGlobal;
import com.selbero.azimov.multievent.MultiEventPicker;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.Util;

/**
 * The launcher: shows the splash, lets the user pick an event when the app holds several, opens or
 * downloads the event database, shows the startup intro pages, asks for the login the event needs,
 * then opens DualPanelActivity with the "navigation" extra that an app link or a notification carries.
 */
public class Loader extends AzimovBase_Activity implements Splash_F.OnSplashAttachedListener,
        Database.OnModelInitializeListener {

    private static final String TAG = Loader.class.getSimpleName();

    // LoaderIntro_Activity answers with this result code once the intro pages are done
    public static final int RESULT_INTRO_DONE = 342;
    private static final int REQUEST_INTRO = 1;

    private boolean mStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout, new Splash_F()).commit();
        }
    }

    @Override
    public void OnSplashAttached() {
        if (mStarted) {
            return;
        }
        mStarted = true;

        // a new app version first drops the databases and the event chosen before (a first start records it)
        Database.init(getApplicationContext());

        // an app holding several events starts on the picker until an event is chosen
        if (getResources().getBoolean(R.bool.CONFIG_multi_db_picker)
                && !PrefsGlobal.getInstance().contains("currentDbName")) {
            MultiEventPicker.launch(this);
            finish();
            return;
        }

        Model.step1_initApp(this);
        Model.step2_initDatabaseAndCache(getApplicationContext(), this);
    }

    /*
     * Database.OnModelInitializeListener (called from background threads)
     */

    @Override
    public void databaseAvailableLocally(boolean available) {
        if (available) {
            if (Database.openAvailableDatabase(getApplicationContext())) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showIntros();
                    }
                });
                return;
            }
        }
        Database.downloadDb(getApplicationContext(), true, this);
    }

    @Override
    public void promptDownloadDatabase() {
        Database.downloadDb(getApplicationContext(), true, this);
    }

    @Override
    public void onNewDatabaseReady() {
        databaseAvailableLocally(true);
    }

    @Override
    public void setDatabaseDownloadProgress(int progress) {
        Log.d(TAG, "database download " + progress + "%");
    }

    @Override
    public void onDatabaseDownloadError(final String message) {
        Util.runOnUiThread(this, new Runnable() {
            @Override
            public void run() {
                Toast.makeText(Loader.this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /*
     * After the database is open
     */

    private void showIntros() {
        if (isFinishing()) {
            return;
        }
        if (!Intro.getIntrosForPage(this, Intro.IntroPage.STARTUP).isEmpty()) {
            startActivityForResult(new Intent(this, LoaderIntro_Activity.class), REQUEST_INTRO);
        } else {
            login();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INTRO) {
            if (resultCode == RESULT_INTRO_DONE) {
                login();
            } else {
                finish();
            }
        }
    }

    private void login() {
        if (AttendeeApi.needsLoginOnAppStart(this) && !AttendeeApi.getInstance().isLoggedIn(this)) {
            AttendeeApi.getInstance().authenticate(this, new OnFinishListener() {
                @Override
                public void onFinish(Boolean success) {
                    if (success != null && success) {
                        startMain();
                    } else {
                        finish();
                    }
                }
            });
        } else {
            startMain();
        }
    }

    private void startMain() {
        Intent intent = new Intent(this, DualPanelActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (getIntent().getData() != null) {
            // an app link: scheme://path/serial?query
            intent.putExtra(DualPanelActivity.EXTRA_NAVIGATION, getIntent().getData());
        }
        startActivity(intent);
        finish();
    }
}
