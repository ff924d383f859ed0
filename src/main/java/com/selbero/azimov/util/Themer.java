package com.selbero.azimov.util;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

/**
 * Applies the app's theme (its custom font) to the views of a fragment.
 */
public class Themer {

    public static void theme(Fragment fragment) {
        View root = fragment.getView();
        if (root == null) {
            return;
        }
        final CustomFont customFont = CustomFont.getInstance(root.getContext());
        new ViewWalker().walk(root, new ViewWalker.ViewVisitor() {
            @Override
            public void visit(View view) {
                if (view instanceof TextView) {
                    customFont.applyfont((TextView) view);
                }
            }
        });
    }
}
