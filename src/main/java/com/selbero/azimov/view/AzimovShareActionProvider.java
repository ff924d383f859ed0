package com.selbero.azimov.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import java.util.List;

/**
 * The share menu item's provider: its sub-menu lists the apps that can take the share intent.
 * Picking one hands the targeted intent to the listener first; when the listener returns true
 * it has handled the share itself, otherwise the provider starts the app.
 */
public class AzimovShareActionProvider extends ActionProvider {

    private final Context mContext;
    private Intent mShareIntent;
    private OnShareTargetSelectedListener mOnShareTargetSelectedListener;

    public AzimovShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    public void setShareIntent(Intent shareIntent) {
        mShareIntent = shareIntent;
    }

    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        mOnShareTargetSelectedListener = listener;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return true;
    }

    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        subMenu.clear();
        if (mShareIntent == null) {
            return;
        }
        final PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(mShareIntent, 0);
        for (final ResolveInfo resolveInfo : activities) {
            subMenu.add(resolveInfo.loadLabel(packageManager))
                    .setIcon(resolveInfo.loadIcon(packageManager))
                    .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            shareTo(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                            return true;
                        }
                    });
        }
    }

    private void shareTo(ComponentName componentName) {
        Intent intent = new Intent(mShareIntent);
        intent.setComponent(componentName);
        boolean handled = mOnShareTargetSelectedListener != null
                && mOnShareTargetSelectedListener.onShareTargetSelected(this, intent);
        if (!handled) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    public interface OnShareTargetSelectedListener {
        /**
         * @param source the provider
         * @param intent the share intent, aimed at the chosen app
         * @return true if the listener handled the share itself
         */
        boolean onShareTargetSelected(AzimovShareActionProvider source, Intent intent);
    }
}
