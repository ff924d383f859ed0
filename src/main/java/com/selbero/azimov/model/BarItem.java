package com.selbero.azimov.model;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.ViewUtil;

import java.util.Collection;
import java.util.HashSet;

/**
 * Represents a single item that is added to the bottom bar.
 */
public class BarItem {

    private static final String TAG = BarItem.class.toString();
    private View view;
    private Integer labelTextColor;
    private CharSequence label;
    private ViewGroup bar;
    private Drawable icon;
    private Object tag;
    private View.OnClickListener onClickListener;
    /**
     * Shared by all items and loaded once by the first item built. Later changes to the setting
     * are not picked up.
     */
    private static Collection<BarOptions> options;

    /**
     * Build an item from the builder
     *
     * @param builder the builder
     */
    private BarItem(BarItemBuilder builder) {
        // Order matters. Options and label colour must be set before initView reads them, and the
        // view must exist before the tag, click listener and bar are applied.
        processBuilder(builder);

        loadOptions();
        initView();
        setTag();
        setOnClick();
        attachToBar();
    }

    /**
     * Set a tag for this view
     */
    private void setTag() {
        fatalViewCheck();
        view.setTag(this.tag);
    }

    /**
     * Load all options if not already loaded
     */
    private void loadOptions() {
        if (BarItem.options == null) {
            BarItem.options = new HashSet<>();
            // Values must match the enum names exactly, e.g. "text,icon". Unknown names are logged
            // and skipped. If none match, the set is empty and items show neither label nor icon.
            String[] optionFromDB = Settings.getArray("CONFIG_bottom_bar_display_options", ",");

            //nothing in db so use all options
            if (optionFromDB == null) {
                for (BarOptions curOptions : BarOptions.values()) {
                    BarItem.options.add(curOptions);
                }
            } else {
                for (String option : optionFromDB) {
                    try {
                        BarOptions curOption = BarOptions.valueOf(option);
                        BarItem.options.add(curOption);
                    } catch (IllegalArgumentException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Set the onClick
     */
    private void setOnClick() {
        if (this.onClickListener != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    /**
     * Attach to bar
     */
    private void attachToBar() {
        if (bar != null) {
            // Width 0 with weight 1 splits the bar equally, e.g. three items each take one third.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // The bar is made visible as soon as any item is added to it.
            bar.setVisibility(View.VISIBLE);
            bar.addView(view, param);
        }
    }

    /**
     * Process the builder and set all the corresponding values
     *
     * @param builder the builder
     */
    private void processBuilder(BarItemBuilder builder) {
        this.label = builder.label;
        this.icon = builder.icon;
        this.bar = builder.bar;
        this.tag = builder.tag;
        this.onClickListener = builder.itemClickListener;

        if (builder.labelTextColor != null) {
            labelTextColor = builder.labelTextColor;
        } else {
            // With no colour from the builder, the theme's bottom bar text colour is used for both
            // the label and the icon tint.
            labelTextColor = Theme.GetColor.with(Controller.getInstance()).res(R.color.bottombar_textColor).getColor();
        }
    }

    /**
     * Check if view is null (normally if this happens it is a fatal exception)
     *
     * @return true if view is found, else it throws exception
     */
    private boolean fatalViewCheck() {
        if (view == null) {
            throw new BarItemException("Error: This item doesn't have a view");
        }

        return true;
    }

    /**
     * Loads and sets a layout for the item
     */
    private void initView() {
        this.view = inflateView();
        fatalViewCheck();
        setLabel();
        setIcon();
    }

    /**
     * Set the icon if needed
     */
    private void setIcon() {
        if (this.icon != null && BarItem.options.contains(BarOptions.icon)) {
            ImageView v = (ImageView) view.findViewById(R.id.img_icon);
            if (v == null) {
                Log.w(TAG, "ImageView missing from bottom bar view");
            }

            // Mutating first keeps the tint from changing other drawables that share the same
            // resource state.
            Drawable mutated = icon.mutate();
            ViewUtil.tintDrawableWithColor(mutated, labelTextColor);

            v.setImageDrawable(icon);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the label if needed
     */
    private void setLabel() {
        // An empty label, or a missing text option, leaves the TextView as inflated.
        if (!TextUtils.isEmpty(this.label) && BarItem.options.contains(BarOptions.text)) {
            TextView v = (TextView) view.findViewById(R.id.txt_name);
            if (v == null) {
                Log.w(TAG, "TextView missing from bottom bar view");
            }
            v.setTextColor(labelTextColor);
            v.setText(label);
        }
    }

    /**
     * inflates a view
     */
    private View inflateView() {
        LayoutInflater inflater = LayoutInflater.from(Controller.getInstance());
        // Inflated without a parent; layout params are supplied later when the view is added to
        // the bar.
        return inflater.inflate(R.layout.bottom_bar_item, null);
    }

    /**
     * Sets a label to the Text of the bar
     *
     * @param label String for item
     */
    public void setLabel(String label) {
        // If the new label is empty, the previously shown text stays.
        this.label = label;
        setLabel();
    }

    /**
     * the builder for a BarItem
     */
    public static class BarItemBuilder {
        private final Drawable icon;
        private final CharSequence label;
        private ViewGroup bar;
        private View.OnClickListener itemClickListener;
        private Object tag;
        private Integer labelTextColor;

        /**
         * @param label the label for the item
         * @param icon  the icon for the item (possibly null)
         */
        public BarItemBuilder(CharSequence label, Drawable icon) {
            this.label = label;
            this.icon = icon;
        }

        /**
         * Optional -
         *
         * @param clickListener the listener for when the view is clicked
         */
        public BarItemBuilder onClickListener(View.OnClickListener clickListener) {
            this.itemClickListener = clickListener;
            return this;
        }

        /**
         * The OnClick listener which will be executed in the UI thread.
         *
         * @param runnable the runnable to execute
         */
        public BarItemBuilder onClickListener(final Runnable runnable) {
            // Wraps the runnable in a click listener, which Android invokes on the main thread.
            this.itemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // this is now executed on a UI thread
                    runnable.run();
                }
            };
            return this;
        }

        /**
         * Optional
         *
         * @param bar the bar that the item will be added to
         */
        public BarItemBuilder addToBar(ViewGroup bar) {
            this.bar = bar;
            return this;
        }

        /**
         * Optional
         *
         * @param tag the tag to set to this bar item
         */
        public BarItemBuilder addTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /**
         * Optional -
         *
         * @param labelTextColor the color of the label in the BarItem
         */
        public BarItemBuilder setLabelTextColor(Integer labelTextColor) {
            this.labelTextColor = labelTextColor;
            return this;
        }

        /**
         * Build the {@link BarItem} and returns it
         *
         * @return the built {@link BarItem}
         */
        public BarItem build() {
            // Building also inflates the view and, if a bar was given, adds the item to it
            // immediately.
            return new BarItem(this);
        }
    }

    /**
     * Thrown when an item has no view
     */
    public class BarItemException extends RuntimeException {

        public BarItemException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Bar options - for now: text and icon
     */
    private static enum BarOptions {
        /**
         * Constant names are matched against the CONFIG_bottom_bar_display_options setting, so
         * renaming one changes which setting value enables it.
         */
        text, icon
    }
}
