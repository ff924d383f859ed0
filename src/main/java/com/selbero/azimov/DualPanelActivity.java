package com.selbero.azimov;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.selbero.azimov.constants.Constants;
import com.selbero.azimov.controllers.ActionBarProgressControllerImpl;
import com.selbero.azimov.controllers.AlertControllerImpl;
import com.selbero.azimov.controllers.DBDownloadControllerImpl;
import com.selbero.azimov.controllers.DialogController;
import com.selbero.azimov.controllers.DrawerControllerImpl;
import com.selbero.azimov.controllers.DualPanelControllerImpt;
import com.selbero.azimov.controllers.SyncControllerImpl;
import com.selbero.azimov.enums.Side;
import com.selbero.azimov.interfaces.DBDownloadController;
import com.selbero.azimov.interfaces.DrawerController;
import com.selbero.azimov.interfaces.DualPanelController;
import com.selbero.azimov.interfaces.DualPanelView;
import com.selbero.azimov.interfaces.LifeCycleObserver;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.pojo.info.ReplaceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The main host: every screen is a fragment in its master (tablets) or slave panel, with the side menu
 * drawer on the left and the screen's filters in the right drawer.
 */
public class DualPanelActivity extends Azimov_Activity implements DualPanelView {

    public static final String EXTRA_NAVIGATION = "navigation";
    public static final String EXTRA_MENU_ITEM_SERIAL = "menu_item_serial";
    public static final String EXTRA_MENU_SCROLL_POSITION = "menu_scroll_position";

    private DualPanelController mDualPanelController;
    private DrawerController mDrawerController;
    private DBDownloadController mDBDownloadController;

    // the controllers following this activity's life cycle
    private final List<LifeCycleObserver> mObservers = new ArrayList<LifeCycleObserver>();

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_dual_panel);

        Intent intent = getIntent();
        cancelNotification(intent);
        long selectedMenuItemSerial = intent.getLongExtra(EXTRA_MENU_ITEM_SERIAL, -1);
        int scrollPosition = intent.getIntExtra(EXTRA_MENU_SCROLL_POSITION, 0);

        mDualPanelController = new DualPanelControllerImpt(this, getSupportFragmentManager());
        DrawerControllerImpl drawerController = new DrawerControllerImpl(this, selectedMenuItemSerial,
                scrollPosition);
        mDrawerController = drawerController;
        mDBDownloadController = new DBDownloadControllerImpl(this, savedInstanceState);

        mObservers.add(mDualPanelController);
        mObservers.add(mDrawerController);
        mObservers.add(mDBDownloadController);
        mObservers.add(new SyncControllerImpl(this));
        mObservers.add(new AlertControllerImpl(this));
        mObservers.add(new ActionBarProgressControllerImpl(this));
        mObservers.add(new DialogController(getSupportFragmentManager()));

        for (LifeCycleObserver observer : mObservers) {
            observer.onCreate(savedInstanceState);
        }
        mDualPanelController.onMasterAttachedListener(drawerController);
        mDualPanelController.updateFromOnCreate(savedInstanceState);
    }

    private void cancelNotification(Intent intent) {
        int notificationId = intent.getIntExtra(Constants.NOTIFICATION_ID, -1);
        if (notificationId != -1) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        cancelNotification(intent);
        ReplaceInfo info = getInfoFromExtras();
        if (info != null) {
            BusProvider.post(info);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerController.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerController.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerController.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        for (LifeCycleObserver observer : mObservers) {
            observer.onRestore(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        for (LifeCycleObserver observer : mObservers) {
            observer.onSave(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (LifeCycleObserver observer : mObservers) {
            observer.onStart();
        }
        Navigation_Activity.requestToRateApp(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (LifeCycleObserver observer : mObservers) {
            observer.onRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LifeCycleObserver observer : mObservers) {
            observer.onResume();
        }
    }

    @Override
    protected void onPause() {
        for (LifeCycleObserver observer : mObservers) {
            observer.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        for (LifeCycleObserver observer : mObservers) {
            observer.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        for (LifeCycleObserver observer : mObservers) {
            observer.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mDualPanelController.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        for (LifeCycleObserver observer : mObservers) {
            if (observer.onBackPress()) {
                return;
            }
        }
        super.onBackPressed();
    }

    /*
     * DualPanelView
     */

    @Override
    public Fragment getFragmentBySide(Side side) {
        return getSupportFragmentManager().findFragmentById(side.holder);
    }

    @Override
    public void showSlave(boolean show) {
        // without a master panel the slave is the only panel and always shows
        View slave = findViewById(Side.right.holder);
        if (hasHelper() && slave != null) {
            slave.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void switchDB() {
        mDBDownloadController.switchToNewDb();
    }

    @Override
    public boolean hasHelper() {
        return findViewById(Side.left.holder) != null;
    }

    @Override
    public ReplaceInfo getInfoFromExtras() {
        Object navigation = getIntent().getExtras() != null ? getIntent().getExtras().get(EXTRA_NAVIGATION) : null;
        if (navigation instanceof Uri) {
            return new ReplaceInfo(new Nav((Uri) navigation));
        } else if (navigation instanceof String) {
            return new ReplaceInfo(new Nav(Uri.parse((String) navigation)));
        }
        return null;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public int getDrawerScrollPosition() {
        View scrollView = findViewById(R.id.scroll_view);
        return scrollView != null ? scrollView.getScrollY() : 0;
    }

    public boolean isDualPane() {
        return mDualPanelController.isDualMode();
    }

    public void setLogo(int resId) {
        getSupportActionBar().setLogo(resId);
    }

    public void enableTransparentOverlayActionBar() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void disableTransparentOverlayActionBar() {
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Theme.getColor(this, R.color.actionbar_bg)));
    }
}
