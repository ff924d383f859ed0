/*
 * Android view helpers for the app's screens. CroutonBuilder collects settings for a Crouton
 * notification, and on show() it picks the target container (a tagged dialog's crouton place if
 * one is open), cancels earlier croutons and renders either a styled text message or a persistent
 * custom view. The displayMsgOnUI and showCrouton helpers are thin wrappers around it. MakeRowItem
 * and MakeSectionHeaderItem are builders that feed the private row and header inflaters, while
 * styleSectionHeaderItem and applyThemingOnHeaderView look up colours, dimensions and drawables
 * through Theme builders keyed by a prefix and suffix. Description helpers turn HTML-like text
 * into spans with in-app links and add a show-more toggle that is decided after layout; the rest
 * are stateless helpers for padding, margins, tinting, colour parsing, placeholders and expand or
 * fade animations.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.HeaderType;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.InteractiveNotifAction;
import com.selbero.azimov.view.AzimovTagHandler;
import com.selbero.azimov.view.HeaderView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class ViewUtil {

    /**
     * Tag under which doShow looks up a support DialogFragment. When such a fragment is showing a
     * dialog whose layout has dialog_crouton_place, croutons are drawn inside that view instead of
     * the activity.
     */
    public static final String DIALOG_FRAGMENT_WITH_CROUTON = "login";

    /**
     * Log tag, used by parseHexaColor when a colour string fails to parse.
     */
    private static final String TAG = ViewUtil.class.toString();

    /**
     * Kinds of placeholder image chosen by getPlaceholderDrawable. DETAILS_EVENT has no case of
     * its own there and so gets the generic placeholder, while LEAD shares the attendee one.
     */
    public enum PLACEHOLDER_TYPE {
        GENERIC, EVENT, INDEX, VENUE, ATTENDEE, SPEAKER, EXHIBITOR, LEAD, DETAILS_EVENT
    }

    /**
     * Fluent builder for one Crouton notification: setters only store values, and nothing is
     * created or shown until show(). There are two render paths, a plain styled text crouton, or
     * after asInfinite a custom inflated view with infinite duration. Text comes from either a
     * string resource id or a String, and a non-null String wins everywhere the text is read.
     */
    public static class CroutonBuilder {

        private Activity mActivity;
        /**
         * Container id in the activity layout, used only when mViewGroup is null; doShow restores
         * this default if withViewGroupId(null) was passed.
         */
        private Integer mViewGroupId = R.id.crouton_place;
        /**
         * Explicit container that takes precedence over mViewGroupId; doShow overwrites it with
         * the dialog's crouton place when a tagged dialog fragment is open.
         */
        private ViewGroup mViewGroup;
        private int mTextResId;
        private String mTextString;
        /**
         * Style for the text crouton path, ignored on the custom-view path. If mStyleBuilder is
         * non-null, its built style replaces this value at show time, so it wins over withStyle,
         * asInfo, asAlert and asConfirm.
         */
        protected Style mStyle;
        /**
         * When true, show() posts the work through Util.runOnUiThread; the showCroutonAlert and
         * showCroutonInfo helpers turn it off, so they must already be on the UI thread.
         */
        private boolean mRunOnUiThread = true;
        protected Style.Builder mStyleBuilder;

        /**
         * Created only by asInfinite; while it is null the crouton keeps the library's default
         * configuration.
         */
        private Configuration.Builder mConfigurationBuilder;
        // Infinite crouton
        private View mCustomView;
        /**
         * These fields up to mInteractiveBtnTextColor are read only by initInfiniteCustomView, so
         * they have no effect unless asInfinite was called. A null colour means the layout's own
         * colour is kept.
         */
        private Integer mBackgroundColor;
        private Integer mTitleTextColor;
        private Integer mMessageTextColor;
        private String mTitle;
        private String mIconUrl;
        private Drawable mIconDrawable;
        private List<InteractiveNotifAction> mInteractiveActions;
        private boolean mAsInfinite;
        private View.OnClickListener mOnClickListener;
        private Integer mInteractiveBtnTextColor;

        /**
         * Message from a string resource; mTextString stays null, so every text read falls back to
         * this id.
         */
        public CroutonBuilder(Activity activity, int textResId) {
            mActivity = activity;
            mTextResId = textResId;
        }

        /**
         * Message from a literal string, preferred over any resource id wherever the text is read.
         */
        public CroutonBuilder(Activity activity, String textString) {
            mActivity = activity;
            mTextString = textString;
        }

        /**
         * Static factories mirroring the constructors so calls chain, e.g. with(activity,
         * "Saved").asConfirm().show().
         */
        public static CroutonBuilder with(Activity activity, int textResId) {
            return new CroutonBuilder(activity, textResId);
        }

        public static CroutonBuilder with(Activity activity, String textString) {
            return new CroutonBuilder(activity, textString);
        }

        public CroutonBuilder withStyle(Style style) {
            mStyle = style;
            return this;
        }

        public CroutonBuilder withViewGroupId(Integer viewGroupId) {
            mViewGroupId = viewGroupId;
            return this;
        }

        public CroutonBuilder withViewGroup(ViewGroup viewGroup) {
            mViewGroup = viewGroup;
            return this;
        }

        /**
         * Shorthands that set one of the library's predefined styles through withStyle; the last
         * style call before show() wins.
         */
        public CroutonBuilder asInfo() {
            return withStyle(Style.INFO);
        }

        public CroutonBuilder asAlert() {
            return withStyle(Style.ALERT);
        }

        public CroutonBuilder asConfirm() {
            return withStyle(Style.CONFIRM);
        }

        public CroutonBuilder withoutRunOnUiThread() {
            mRunOnUiThread = false;
            return this;
        }

        public CroutonBuilder withBackgroundColor(Integer backgroundColor) {
            mBackgroundColor = backgroundColor;
            return this;
        }

        public CroutonBuilder withTitleTextColor(Integer titleTextColor) {
            mTitleTextColor = titleTextColor;
            return this;
        }

        public CroutonBuilder withMessageTextColor(Integer messageTextColor) {
            mMessageTextColor = messageTextColor;
            return this;
        }

        public CroutonBuilder withTitle(String title) {
            mTitle = title;
            return this;
        }

        public CroutonBuilder withIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
            return this;
        }

        public CroutonBuilder withIconDrawable(Drawable iconDrawable) {
            mIconDrawable = iconDrawable;
            return this;
        }

        public CroutonBuilder withInteractiveActions(List<InteractiveNotifAction> interactiveActions) {
            mInteractiveActions = interactiveActions;
            return this;
        }

        public CroutonBuilder withInteractiveBtnTextColor(Integer interactiveBtnTextColor) {
            mInteractiveBtnTextColor = interactiveBtnTextColor;
            return this;
        }

        /**
         * Switches to the persistent custom-view path. It sets an infinite duration on the
         * configuration and inflates infinite_crouton right away, which needs a non-null activity.
         * The view is only filled in doShow, so setters called after this still take effect.
         */
        public CroutonBuilder asInfinite() {
            if (mConfigurationBuilder == null) {
                mConfigurationBuilder = new Configuration.Builder();
            }
            mConfigurationBuilder.setDuration(Configuration.DURATION_INFINITE);
            mCustomView = View.inflate(mActivity, R.layout.infinite_crouton, null);
            mAsInfinite = true;
            return this;
        }

        public CroutonBuilder withOnClickListener(View.OnClickListener onClickListener) {
            mOnClickListener = onClickListener;
            return this;
        }

        /**
         * With mRunOnUiThread true, doShow runs through Util.runOnUiThread, so this may be called
         * from a background thread.
         */
        public void show() {
            if (mRunOnUiThread) {
                Util.runOnUiThread(mActivity, new Runnable() {

                    @Override
                    public void run() {
                        doShow();
                    }
                });
            } else {
                doShow();
            }
        }

        /**
         * Builds and displays the crouton, and the order of steps matters. The dialog container is
         * chosen first, then all existing croutons are cancelled so only this one is visible. The
         * infinite view is filled before it is handed to the library, and the configuration is
         * applied just before show().
         */
        private void doShow() {
            // check if there is a dialog fragment active
            DialogFragment dialogFragment = (DialogFragment) ((FragmentActivity) mActivity).getSupportFragmentManager().findFragmentByTag(
                    DIALOG_FRAGMENT_WITH_CROUTON);
            // The redirect happens only when the fragment exists, its dialog exists and the dialog
            // layout contains dialog_crouton_place; if any link is missing, the earlier target is
            // kept.
            if (dialogFragment != null) { // we have an active dialog fragment
                Dialog fragmentView = dialogFragment.getDialog();
                if (fragmentView != null) { // set the fragment's crouton place as viewgroup to show crouton in that place
                    ViewGroup dialogCroutonPlace = (ViewGroup) fragmentView.findViewById(R.id.dialog_crouton_place);
                    if (dialogCroutonPlace != null) {
                        mViewGroup = dialogCroutonPlace;
                    }
                }
            }
            // Clears any crouton still on screen or queued, so repeated show() calls replace
            // earlier messages rather than stacking them.
            Crouton.cancelAllCroutons();
            if (mViewGroupId == null) {
                mViewGroupId = R.id.crouton_place;
            }

            if (mAsInfinite) {
                initInfiniteCustomView();
            }

            Crouton crouton;
            // mCustomView is non-null only after asInfinite. Tapping anywhere on it runs the
            // caller's listener if one was given, otherwise it dismisses every crouton.
            if (mCustomView != null) {
                mCustomView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnClickListener != null) {
                            mOnClickListener.onClick(v);
                        } else {
                            Crouton.cancelAllCroutons();
                        }
                    }
                });
                if (mViewGroup != null) {
                    crouton = Crouton.make(mActivity, mCustomView, mViewGroup);
                } else {
                    crouton = Crouton.make(mActivity, mCustomView, mViewGroupId);
                }
            } else {
                // mStyleBuilder is never assigned in this class; when it has been set, its built
                // style replaces whatever withStyle stored.
                if (mStyleBuilder != null) {
                    mStyle = mStyleBuilder.build();
                }

                // Four combinations: container view or container id, and string or resource text.
                // For example, with(activity, "Saved").asConfirm() with no container set goes to
                // makeText(activity, "Saved", CONFIRM, R.id.crouton_place).
                if (mViewGroup != null) {
                    if (mTextString != null) {
                        crouton = Crouton.makeText(mActivity, mTextString, mStyle, mViewGroup);
                    } else {
                        crouton = Crouton.makeText(mActivity, mTextResId, mStyle, mViewGroup);
                    }
                } else {
                    if (mTextString != null) {
                        crouton = Crouton.makeText(mActivity, mTextString, mStyle, mViewGroupId);
                    } else {
                        crouton = Crouton.makeText(mActivity, mTextResId, mStyle, mViewGroupId);
                    }
                }
            }

            // Only asInfinite creates the configuration builder, so text croutons from the display
            // helpers keep the library's default duration.
            if (mConfigurationBuilder != null) {
                crouton.setConfiguration(mConfigurationBuilder.build());
            }

            crouton.show();
        }

        /**
         * Fills the inflated infinite_crouton view from the builder fields. Each optional part is
         * hidden, or keeps its layout default, when its field is unset.
         */
        private void initInfiniteCustomView() {
            // Icon
            ImageView iconIV = (ImageView) mCustomView.findViewById(R.id.infinite_crouton_icon);
            // The icon is hidden only when there is neither a drawable nor a non-empty URL. With
            // only a drawable, it becomes the placeholder while the URL passed to ImageUtil stays
            // null or empty.
            if (mIconDrawable == null && TextUtils.isEmpty(mIconUrl)) {
                iconIV.setVisibility(View.GONE);
            } else {
                ImageUtil.PopulateImageView.with(mActivity, iconIV, mIconUrl)
                        .placeholder(mIconDrawable)
                        .run();
            }

            // Title
            TextView titleTV = (TextView) mCustomView.findViewById(R.id.infinite_crouton_title);
            // A null title hides the title view; an empty string keeps it visible but blank.
            if (mTitle != null) {
                titleTV.setText(mTitle);
            } else {
                titleTV.setVisibility(View.GONE);
            }
            if (mTitleTextColor != null) {
                titleTV.setTextColor(mTitleTextColor);
            }

            // Message
            TextView messageTV = (TextView) mCustomView.findViewById(R.id.infinite_crouton_message);
            // Same text precedence as the text crouton: a non-null mTextString, otherwise the
            // resource id.
            if (mTextString != null) {
                messageTV.setText(mTextString);
            } else {
                messageTV.setText(mTextResId);
            }
            if (mMessageTextColor != null) {
                messageTV.setTextColor(mMessageTextColor);
            }

            // Close button
            ImageButton closeBtn = (ImageButton) mCustomView.findViewById(R.id.infinite_crouton_close);
            // Enlarges the close button's touch area through Util.touchDelegate with 40, so the
            // small icon is easier to hit.
            Util.touchDelegate(closeBtn, 40);
            closeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Crouton.cancelAllCroutons();
                }
            });
            // The close icon reuses the title colour so it matches the text; tintDrawableWithColor
            // multiplies the button's background drawable by that colour.
            if (mTitleTextColor != null) {
                Drawable icCloseBtn = closeBtn.getBackground();
                tintDrawableWithColor(icCloseBtn, mTitleTextColor);
            }

            if (mBackgroundColor != null) {
                mCustomView.setBackgroundColor(mBackgroundColor);
            }

            // Interactive actions
            if (mInteractiveActions != null && !mInteractiveActions.isEmpty()) {
                // One button per action. Each is inflated with the container as parent for its
                // layout params but not attached, then added at wrap-content size with the
                // action's own title and click listener.
                LinearLayout btnsContainer = (LinearLayout) mCustomView.findViewById(R.id.infinite_crouton_buttons_container);
                btnsContainer.setVisibility(View.VISIBLE);
                for (InteractiveNotifAction interactiveAction : mInteractiveActions) {
                    TextView interactiveButton = (TextView) LayoutInflater.from(mActivity).inflate(R.layout.infinite_crouton_interactive_btn,
                            btnsContainer,
                            false);
                    interactiveButton.setText(interactiveAction.getTitle());
                    if (mInteractiveBtnTextColor != null) {
                        interactiveButton.setTextColor(mInteractiveBtnTextColor);
                    }
                    interactiveButton.setOnClickListener(interactiveAction.getOnClickListener());
                    btnsContainer.addView(interactiveButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }
    }

    /**
     * Maps a flag to VISIBLE or GONE. GONE removes the view from layout, instead of leaving blank
     * space as INVISIBLE would.
     */
    public static int getVisibility(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    /**
     * Inflates a one-line row. The serial is stored as the view tag (a boxed Integer), so a shared
     * click listener can tell rows apart through getTag().
     */
    private static View makeRow1LineItem(Context context, String bitmapUrl, Drawable resDrawable, String labelStr, int serial,
            View.OnClickListener clickListener, int layoutId, boolean showDivider) {

        View view = View.inflate(context, layoutId, null);
        view.setTag(serial);
        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(labelStr);

        ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);

        // Without a URL or drawable the thumbnail is hidden. The title's left padding is then
        // replaced by the thumbnail's left padding plus Util.pixelToDp(5), keeping the text off
        // the row edge.
        if (bitmapUrl == null && resDrawable == null) {
            iv.setVisibility(View.GONE);
            title.setPadding(iv.getPaddingLeft() + Util.pixelToDp(5), title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
        } else {
            iv.setVisibility(View.VISIBLE);
            ImageUtil.populateImageView(context, iv, bitmapUrl, resDrawable);
        }

        View divider = view.findViewById(R.id.divider);
        // The divider view must exist in every layout passed here; showDivider only toggles its
        // visibility.
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Two-line variant with the same tag and divider handling, plus a subtitle and a different
     * treatment of a missing thumbnail.
     */
    private static View makeRow2LineItem(Context context, String bitmapUrl, Drawable resDrawable, String labelStr, String infoStr, int serial,
            View.OnClickListener clickListener, int layoutId, boolean showDivider) {

        View view = View.inflate(context, layoutId, null);
        view.setTag(serial);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(labelStr);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        subtitle.setText(infoStr);

        ImageView iv = (ImageView) view.findViewById(R.id.thumbnail);

        if (bitmapUrl == null && resDrawable == null) {
            // we leave 10dp on each side
            int sp = Util.dpToPixel(10);
            // Here the whole row's padding is replaced, not added to: 10dp left and right and 5dp
            // top and bottom, e.g. 20px and 10px at density 2.0.
            int ver = Util.dpToPixel(5);
            view.setPadding(sp, ver, sp, ver);
            // hide the icon
            iv.setVisibility(View.GONE);
        } else {
            iv.setVisibility(View.VISIBLE);
            // Unlike the one-line row, the drawable serves as the placeholder for the URL load
            // through the PopulateImageView builder.
            ImageUtil.PopulateImageView.with(context, iv, bitmapUrl)
                    .placeholder(resDrawable)
                    .run();
        }

        if (clickListener != null) {
            view.setOnClickListener(clickListener);
        }

        View divider = view.findViewById(R.id.divider);
        divider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        return view;
    }

    /**
     * Same as MakeSectionHeaderItem.with(context, resId).getView() with no padding, prefix or
     * suffix.
     */
    @Deprecated
    public static View makeSectionHeaderItem(Context context, int resourceStrin) {
        return MakeSectionHeaderItem.with(context, resourceStrin).getView();
    }

    /**
     * Inflates section_header and passes it to styleSectionHeaderItem, which can also restyle a
     * header that has already been inflated.
     */
    private static View makeSectionHeaderItem(Context context, String data, int paddingSides, String prefix, String suffix) {
        final View view = View.inflate(context, R.layout.section_header, null);
        styleSectionHeaderItem(context, data, paddingSides, prefix, suffix, view);
        return view;
    }

    /**
     * Style the section header view
     * 
     * @param context
     * @param data
     * @param paddingSides
     * @param prefix
     * @param suffix
     * @param view
     */
    public static void styleSectionHeaderItem(Context context, String data, int paddingSides, String prefix, String suffix, View view) {
        // Side padding is added to the existing left and right padding, so calling this twice on
        // one view adds it twice. Every themed value is looked up through a Theme builder with the
        // same prefix and suffix around a base resource, so passing a different prefix restyles
        // the whole header consistently.
        view.setPadding(view.getPaddingLeft() + paddingSides, view.getPaddingTop(), view.getPaddingRight() + paddingSides, view.getPaddingBottom());
        Reflect.setViewBackgroundDrawable(
                view,
                Theme.DrawableBuilder.with(context).prefix(prefix)
                        .res(R.drawable.section_header_bg)
                        .suffix(suffix).build());

        View underline = view.findViewById(R.id.underline);
        Integer bgColor = Theme.GetColor.with(context)
                .prefix(prefix)
                .res(R.color.section_header_underlineColor)
                .suffix(suffix)
                .getColor();
        underline.setBackgroundColor(bgColor);
        // The themed dimension is a float truncated by intValue, so 2.7 becomes 2.
        underline.getLayoutParams().height = Theme.GetDimension.with(context)
                .prefix(prefix)
                .res(R.dimen.section_header_height)
                .suffix(suffix)
                .getDimensionFloat()
                .intValue();
        // With null or empty data the title view is left untouched, but the background and
        // underline are still styled.
        if (!TextUtils.isEmpty(data)) {
            TextView titleText = (TextView) view.findViewById(R.id.detail_item_title);
            Integer uppercase = Theme.GetDimension.with(context)
                    .prefix(prefix)
                    .res(R.integer.section_header_textUppercase)
                    .suffix(suffix)
                    .getDimensionInt();
            // Only the value 1 turns caps on. Any other value leaves the TextView's existing
            // setting, so a header once styled uppercase stays uppercase.
            if (uppercase == 1) {
                titleText.setAllCaps(true);
            }
            titleText.setText(data);
            Integer textColor = Theme.GetColor.with(context)
                    .prefix(prefix)
                    .res(R.color.section_header_textColor)
                    .suffix(suffix)
                    .getColor();
            titleText.setTextColor(textColor);
            Integer gravity = Theme.GetDimension.with(context)
                    .prefix(prefix)
                    .res(R.integer.section_header_textGravity)
                    .suffix(suffix)
                    .getDimensionInt();
            titleText.setGravity(gravity);
            // The getDimensionSp result goes to setTextSize(float), which interprets it as sp.
            titleText.setTextSize(Theme.GetDimension.with(context)
                    .prefix(prefix)
                    .res(R.dimen.section_header_textSize)
                    .suffix(suffix)
                    .getDimensionSp());
        }

        // Set last, so the header view itself does not handle clicks.
        view.setClickable(false);
    }

    /**
     * Header with a title and an optional subtitle, both coloured with row_list_header_textColor.
     * A null infoStr hides the subtitle, while an empty string keeps it visible and blank.
     */
    @Deprecated
    public static View makeListHeaderItem2Lines(Context context, String labelStr, String infoStr) {
        View view = View.inflate(context, R.layout.list_header_2lines, null);
        TextView title = (TextView) view.findViewById(R.id.title);

        int headerTxtColor = Theme.getColor(context, R.color.row_list_header_textColor);
        title.setTextColor(headerTxtColor);

        title.setText(labelStr);

        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        if (infoStr != null) {
            subtitle.setTextColor(headerTxtColor);
            subtitle.setText(infoStr);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            subtitle.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * - Show the first {@param numChars} characters and a bottom row with 'more...' which expands the showing view
     */
    @Deprecated
    public static View makeExpandableTextView(Context context, final String text, final int numChars) {
        // The expand button's tag is true while the full text is shown and false while it is
        // truncated; the listener's isContracted reads that same tag. Example: 250 chars with
        // numChars 100 shows the first 100 plus "..." and the button. A click shows the full text
        // with the up arrow, and another click truncates it again. Text no longer than numChars is
        // shown in full with the button hidden.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.expandable_text, null, false);

        final View button = view.findViewById(R.id.expandBtn);
        final TextView text1 = (TextView) view.findViewById(R.id.text1);
        text1.setVisibility(View.VISIBLE);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                TextView showMore = (TextView) button.findViewById(R.id.label);
                ImageView showMoreArror = (ImageView) button.findViewById(R.id.image);
                // view is the clicked button, the only view carrying this listener, so its tag is
                // the state flag set below.
                boolean isContracted = (Boolean) view.getTag();
                if (isContracted) {
                    view.setTag(false);
                    text1.setText(text.substring(0, numChars) + "...");
                    showMore.setText(R.string.show_more);
                    button.setVisibility(View.VISIBLE);
                    showMoreArror.setImageResource(R.drawable.showall_downarrow);

                } else {
                    view.setTag(true);
                    text1.setText(text);
                    showMore.setText(R.string.show_less);
                    showMoreArror.setImageResource(R.drawable.showall_uparrow);
                }
            }
        };

        // Initial state is set before the listener is attached; the tag must exist before the
        // first click because the listener unboxes it.
        if (text.length() > numChars) {
            button.setTag(false);
            text1.setText(text.substring(0, numChars) + "...");
            button.setVisibility(View.VISIBLE);
        } else {
            button.setTag(true);
            text1.setText(text);
            button.setVisibility(View.GONE);
        }

        button.setOnClickListener(listener);

        return view;
    }

    /**
     * Uses the configured line limit from getMaxDescrLines.
     */
    public static View makeDescriptionShowMoreView(Context context, String description) {
        return makeDescriptionShowMoreView(context, description, getMaxDescrLines());
    }

    /**
     * For {@link Settings#getInt(String, int) Settings.getInt(CONFIG_description_show_more_max_lines, 4)}
     */
    private static final String CONFIG_description_show_more_max_lines = "CONFIG_description_show_more_max_lines";
    /**
     * Fallback line count when the Settings key is absent.
     */
    public static final int MAX_DESCR_LINES                            = 4;

    /**
     * Reads the collapsed-description line limit from Settings, defaulting to MAX_DESCR_LINES.
     */
    private static int getMaxDescrLines() {
        return Settings.getInt(CONFIG_description_show_more_max_lines, MAX_DESCR_LINES);
    }

    /**
     * Inflates description_show_more and fills it. The layout must contain the label,
     * expandDescriptionBtn and descriptionText views, with an image inside the button, as
     * populateDescriptionShowMoreView looks them up.
     */
    public static View makeDescriptionShowMoreView(Context context, String description, final int maxLines) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View descriptionShowMoreView = layoutInflater.inflate(R.layout.description_show_more, null);

        populateDescriptionShowMoreView(descriptionShowMoreView, description, maxLines);

        return descriptionShowMoreView;
    }

    public static void populateDescriptionShowMoreView(final View descriptionShowMoreView, String description) {
        populateDescriptionShowMoreView(descriptionShowMoreView, description, getMaxDescrLines());
    }

    /**
     * Works on an existing view, so it can refill a recycled one. The description TextView's tag
     * holds the collapsed flag: true at the start and flipped on each click. Whether the toggle
     * row is shown is decided only once the text has been laid out, in a pre-draw callback.
     */
    public static void populateDescriptionShowMoreView(final View descriptionShowMoreView, final String description, final int maxLines) {
        final TextView showMoreLabel = (TextView) descriptionShowMoreView.findViewById(R.id.label);
        showMoreLabel.setText(R.string.show_more);

        final View expandDescriptionView = descriptionShowMoreView.findViewById(R.id.expandDescriptionBtn);
        final TextView descriptionTV = (TextView) descriptionShowMoreView.findViewById(R.id.descriptionText);
        descriptionTV.setVisibility(View.VISIBLE);
        // Starts collapsed: lines are capped and the tag is set to true, so the first click
        // expands.
        descriptionTV.setMaxLines(maxLines);
        descriptionTV.setTag(true);
        descriptionTV.setBackgroundResource(R.color.transparent);

        // Extra line spacing comes from the theme, with a multiplier of 1 so only the added amount
        // changes.
        descriptionTV.setLineSpacing(Theme.GetDimension.with(descriptionTV.getContext())
                .res(R.dimen.line_space_extra_description)
                .getDimensionFloat(), 1);

        ViewUtil.setDescriptionText(description, descriptionTV);

        final View.OnClickListener expandDescriptionClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ImageView arrowRight = (ImageView) expandDescriptionView.findViewById(R.id.image);
                TextView expandTextView = (TextView) expandDescriptionView.findViewById(R.id.label);
                Boolean isCollapsed = (Boolean) descriptionTV.getTag();
                // Expanding lifts the line limit to Integer.MAX_VALUE, and collapsing restores
                // maxLines; the tag is flipped after either branch.
                if (isCollapsed) { // if collapsed -> expand it
                    descriptionTV.setMaxLines(Integer.MAX_VALUE);
                    arrowRight.setImageResource(R.drawable.showall_uparrow);
                    expandTextView.setText(R.string.show_less);
                } else {
                    descriptionTV.setMaxLines(maxLines);
                    arrowRight.setImageResource(R.drawable.showall_downarrow);
                    expandTextView.setText(R.string.show_more);
                }
                descriptionTV.setTag(!isCollapsed);
            }
        };

        // before the view is drawn, check whether the text has more than maxLines lines
        ViewTreeObserver viewTreeObserver = descriptionTV.getViewTreeObserver();
        // getLineCount is only meaningful after layout, so the check waits for the first pre-draw.
        // Example: with maxLines 4, text wrapping to 6 lines shows the down arrow and show_more,
        // while 3 lines hides the toggle row.
        if (viewTreeObserver != null) {
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

                @Override
                public boolean onPreDraw() {
                    if (descriptionTV.getLineCount() > maxLines) { // more than maxLines lines
                        expandDescriptionView.setVisibility(View.VISIBLE);
                        ImageView arrowRight = (ImageView) expandDescriptionView.findViewById(R.id.image);
                        TextView expandTextView = (TextView) expandDescriptionView.findViewById(R.id.label);
                        arrowRight.setImageResource(R.drawable.showall_downarrow);
                        expandTextView.setText(R.string.show_more);
                        expandDescriptionView.setOnClickListener(expandDescriptionClickListener);
                    } else {
                        expandDescriptionView.setVisibility(View.GONE);
                    }
                    // Removed after its first run, so later redraws, including the expanded state
                    // with more lines, do not repeat the check and reset the arrow and label.
                    // Returning true lets the frame draw.
                    descriptionTV.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
    }

    /**
     * Shorthand that passes false for hideCustomBackBtn.
     */
    public static void setDescriptionText(String description, TextView descriptionTV) {
        setDescriptionText(description, descriptionTV, false);
    }

    /**
     * Text is treated as HTML only when it contains one of the markers <html>, </p> or </a>.
     * Anything else, including null, empty, or text whose only tags are others such as <b>, is set
     * as plain text.
     */
    public static void setDescriptionText(String description, TextView descriptionTV, boolean hideCustomBackBtn) {
        if (!TextUtils.isEmpty(description)
                && (description.contains("<html>") || description.contains("</p>") || description.contains("</a>"))) {
            AzimovTagHandler azimovTagHandler = new AzimovTagHandler();

            // Tabs and right double quotes are normalised before Html.fromHtml parses the text,
            // and AzimovTagHandler receives the tags the framework parser does not handle itself.
            description = description.replaceAll("\t", " "); // replace tab characters with space
            description = description.replaceAll("\u201d", "\""); // replace right double quotation mark
            Spanned spannedDescription = Html.fromHtml(description, null, azimovTagHandler);
            descriptionTV.setText(spannedDescription);

            // LinkMovementMethod makes link spans respond to taps; without it the links render but
            // do nothing.
            descriptionTV.setMovementMethod(LinkMovementMethod.getInstance());

            // Links are rewritten in the text the TextView now holds. Each URLSpan is replaced by
            // an InAppBrowserURLSpan with the same URL over the same start and end range, so taps
            // go through that span instead of the default URLSpan handling.
            SpannableString current = (SpannableString) descriptionTV.getText();
            URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = current.getSpanStart(span);
                int end = current.getSpanEnd(span);
                current.removeSpan(span);
                InAppBrowserURLSpan inAppSpan = new InAppBrowserURLSpan(span.getURL(), hideCustomBackBtn, descriptionTV.getContext());
                current.setSpan(inAppSpan, start, end, 0);
            }
        } else {
            descriptionTV.setText(description);
        }
    }

    /**
     * Default separator: divider_line colour with margins.
     */
    public static View makeListSeparatorItem(Context context) {
        return makeListSeparatorItem(context, true);
    }

    public static View makeListSeparatorItem(Context context, boolean hasMargin) {

        return makeListSeparatorItem(context, context.getResources().getColor(R.color.divider_line), hasMargin);
    }

    /**
     * Inflates listitem_separator and colours its inner separator view. With hasMargin, 4dp is set
     * above and below (8px at density 2.0) and 0 at the sides; the cast requires the separator to
     * sit in a LinearLayout in that layout.
     */
    public static View makeListSeparatorItem(Context context, int color, boolean hasMargin) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.listitem_separator, null, false);

        View separator = view.findViewById(R.id.separator);
        separator.setBackgroundColor(color);
        int marginInPx = Util.dpToPixel(4);
        if (hasMargin)
            ((LinearLayout.LayoutParams) separator.getLayoutParams()).setMargins(0, marginInPx, 0, marginInPx);

        return view;
    }

    /**
     * Uses HeaderType.DEFAULT.
     */
    public static View makeHeaderItem(Context context) {

        return makeHeaderItem(context, HeaderType.DEFAULT);
    }

    /**
     * Chooses the header layout by type: WIDE and WIDE_XL share the wide layout, CENTERED has its
     * own, and DEFAULT or any other value uses details_header. The result is themed with empty
     * prefix and suffix and section_header_textColor.
     */
    public static View makeHeaderItem(Context context, HeaderType type) {

        View header;
        switch (type) {
            case WIDE:
            case WIDE_XL:
                header = View.inflate(context, R.layout.details_header_wide, null);
                break;
            case CENTERED:
                header = View.inflate(context, R.layout.details_header_centered, null);
                break;
            case DEFAULT:
            default:
                header = View.inflate(context, R.layout.details_header, null);
                break;
        }
        applyThemingOnHeaderView(context, header, "", "", R.color.section_header_textColor);
        return header;
    }

    /**
     * apply specific theme upon the header
     * 
     * @param context
     * @param header
     */
    public static void applyThemingOnHeaderView(Context context, View header, String prefix, String suffix, int resColor) {
        {
            // Category label margins come from an integer resource treated as dp and applied to
            // all four sides, but only for LinearLayout or RelativeLayout params; other parent
            // types keep their margins. The null checks let one method serve header layouts that
            // lack some of these views.
            TextView text = (TextView) header.findViewById(R.id.details_header_text_category);
            if (text != null) {
                ViewGroup.LayoutParams layoutParams = text.getLayoutParams();

                int margins = Util.dpToPixel(Theme.getDimensionIntRes(R.integer.details_header_category_margin));
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(margins, margins, margins, margins);
                } else if (layoutParams instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) layoutParams).setMargins(margins, margins, margins, margins);
                }
            }
        }

        // header text
        int detailHeaderTextColor = Theme.GetColor.with(context)
                .prefix(prefix)
                .suffix(suffix)
                .res(resColor)
                .getColor();
        // Title colour comes from the theme lookup above. Size is the integer resource in sp, plus
        // 6 on tablets, e.g. 18 becomes 24sp.
        TextView nameTV = (TextView) header.findViewById(R.id.header_name);
        if (nameTV != null) {
            nameTV.setTextColor(detailHeaderTextColor);
            int titleTextSize = Theme.getDimensionIntRes(R.integer.details_header_title_textSize);
            if (Util.isTablet(context)) {
                titleTextSize = titleTextSize + 6;
            }
            nameTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleTextSize);
        }
        TextView subtitleTV = (TextView) header.findViewById(R.id.subtitle);
        if (subtitleTV != null) {
            // The subtitle is hidden when CONFIG_show_details_header_subtitle is false in
            // Settings. By default it is true, and the subtitle gets the header colour and its
            // themed size.
            if (Settings.getBoolean("CONFIG_show_details_header_subtitle", true)) {
                subtitleTV.setTextColor(detailHeaderTextColor);
                int subtitleTextSize = Theme.getDimensionIntRes(R.integer.details_header_subtitle_textSize);
                subtitleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSize);
            } else {
                subtitleTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Blank spacer, full width and h dp tall, e.g. h=16 gives 32px at density 2.0. It uses
     * AbsListView params, the type list views expect for their child views.
     */
    public static View makeEmptyListViewItem(Context context, int h) {
        View view = new View(context);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, Util.dpToPixel(h));
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * Modify a view padding based on what is already set
     *
     * @param view
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public static void addPadding(View view, int left, int top, int right, int bottom) {
        // Offsets are added, so negative values shrink the existing padding; e.g. left 8 on a left
        // padding of 16 gives 24.
        view.setPadding(view.getPaddingLeft() + left, view.getPaddingTop() + top, view.getPaddingRight() + right, view.getPaddingBottom() + bottom);
    }

    /**
     * Modify a view margin based on what is already set
     *
     * @param layoutParams
     * @param left
     * @param top
     * @param right
     * @param bottom
     */
    public static void addMargin(ViewGroup.MarginLayoutParams layoutParams, int left, int top, int right, int bottom) {
        // Adds to the existing margins on the params object; the view moves only when a layout
        // pass picks up the changed params.
        layoutParams.setMargins(layoutParams.leftMargin + left, layoutParams.topMargin + top, layoutParams.rightMargin + right, layoutParams.bottomMargin
                + bottom);
    }

    /**
     * Resolves the colour resource, then tints through tintDrawableWithColor.
     */
    public static void tintDrawableWithResourceColor(Context context, Drawable drawable, int resourceColor) {
        int color = context.getResources().getColor(resourceColor);
        tintDrawableWithColor(drawable, color);
    }

    /**
     * A colour of 0 (fully transparent) means no tint, and any existing filter is left in place.
     * MULTIPLY scales each channel, so white areas take the colour and black stays black.
     */
    public static void tintDrawableWithColor(Drawable drawable, int color) {
        if (0 != color) {
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }
    }

    /**
     * Null or empty text hides the view. Otherwise the view is shown with the text, so a view
     * hidden earlier becomes visible again.
     */
    public static void setTvText(TextView tv, String tx) {
        if (TextUtils.isEmpty(tx)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(tx);
        }
    }

    /**
     * With a null context nothing changes, not even visibility; an empty resolved string hides the
     * view.
     */
    public static void setTvTextRes(TextView tv, int txRes, Context context) {
        if (context != null) {
            String tx = context.getString(txRes);
            if (TextUtils.isEmpty(tx)) {
                tv.setVisibility(View.GONE);
            } else {
                tv.setVisibility(View.VISIBLE);
                tv.setText(tx);
            }
        }
    }

    /**
     * Apply an alpha tranzition animation
     *
     * @param iv
     * @param startA
     * @param endA
     * @param duration
     */
    public static void addFadinAnim(ImageView iv, float startA, float endA, long duration) {
        // fillAfter keeps the end alpha once the animation finishes; e.g. 0f to 1f over 300ms
        // fades in and stays opaque.
        AlphaAnimation fade = new AlphaAnimation(startA, endA);
        fade.setDuration(duration);
        fade.setFillAfter(true);
        iv.startAnimation(fade);
    }

    /**
     * Parse a hex color text, falling back to black
     *
     * @param colorText
     * @return
     */
    public static int parseHexaColor(@Nullable String colorText) {
        // Defaults to Color.BLACK, so this overload never yields null.
        return parseHexaColor(colorText, Color.BLACK);
    }

    /**
     * Strings of 5 characters or fewer are not parsed and return defaultColor, so a short form
     * like "#fff" falls back. A missing "#" is added, e.g. "336699" becomes "#336699". Unparseable
     * input is logged and returns defaultColor, which may itself be null.
     */
    @Nullable
    public static Integer parseHexaColor(@Nullable String colorText, @Nullable Integer defaultColor) {
        Integer color = defaultColor;
        if (!TextUtils.isEmpty(colorText) && colorText.length() > 5) {
            if (!colorText.startsWith("#")) {
                colorText = "#" + colorText;
            }
            try {
                color = Color.parseColor(colorText);
            } catch (Exception e) {
                Log.e(TAG, "parseHexaColor: " + colorText, e);
            }
        }
        return color;
    }

    /**
     * The background is set only on first setup (fromCreate), so applying the style again later
     * keeps any existing background. The rest sets a cache colour hint of 0, the configured fading
     * edge length, fast scroll, and a 1px divider.
     */
    public static void applyListStyle(Activity activity, ListView listview, boolean fromCreate) {
        if (fromCreate) {
            Reflect.setViewBackgroundDrawable(
                    listview,
                    Theme.DrawableBuilder.with(activity).res(R.color.default_main_bg).build());
        }
        listview.setCacheColorHint(0);
        listview.setFadingEdgeLength(activity.getResources().getInteger(R.integer.listFadingEdgeLength));

        listview.setFastScrollEnabled(true);
        listview.setDividerHeight(1);
    }

    /**
     * These text crouton helpers keep UI-thread posting on, so they can be called from any thread.
     */
    public static void displayInfoMsgOnUI(Activity activity, int resId) {
        displayMsgOnUI(activity, resId, Style.INFO);
    }

    public static void displayInfoMsgOnUI(Activity activity, String textString) {
        displayMsgOnUI(activity, textString, Style.INFO);
    }

    /**
     * Shows generic_error_msg in the alert style.
     */
    public static void displayGenericAlertMsgOnUI(Activity activity) {
        displayMsgOnUI(activity, R.string.generic_error_msg, Style.ALERT);
    }

    public static void displayAlertMsgOnUI(Activity activity, int resId) {
        displayMsgOnUI(activity, resId, Style.ALERT);
    }

    public static void displayAlertMsgOnUI(Activity activity, String textString) {
        displayMsgOnUI(activity, textString, Style.ALERT);
    }

    public static void displayMsgOnUI(final Activity activity, final String textString, final Style style) {
        CroutonBuilder.with(activity, textString)
                .withStyle(style)
                .show();
    }

    public static void displayMsgOnUI(final Activity activity, final int resId, final Style style) {
        CroutonBuilder.with(activity, resId)
                .withStyle(style)
                .show();
    }

    /**
     * These run immediately on the calling thread because of withoutRunOnUiThread, so they must be
     * called from the UI thread.
     */
    public static void showCroutonAlert(final Activity activity, final int stringRes) {
        CroutonBuilder.with(activity, stringRes)
                .asAlert()
                .withoutRunOnUiThread()
                .show();
    }

    public static void showCroutonAlert(final Activity activity, final String string) {
        CroutonBuilder.with(activity, string)
                .asAlert()
                .withoutRunOnUiThread()
                .show();
    }

    public static void showCroutonInfo(final Activity activity, final int stringRes) {
        CroutonBuilder.with(activity, stringRes)
                .asInfo()
                .withoutRunOnUiThread()
                .show();
    }

    public static void showCroutonInfo(final Activity activity, final String string) {
        CroutonBuilder.with(activity, string)
                .asInfo()
                .withoutRunOnUiThread()
                .show();
    }

    /**
     * Delegates to Util.runOnUiThread.
     */
    @Deprecated
    public static void runOnUiThread(final Activity activity, Runnable runnable) {
        Util.runOnUiThread(activity, runnable);
    }

    /**
     * Uses an empty theme prefix.
     */
    public static Drawable getPlaceholderDrawable(Context context, PLACEHOLDER_TYPE placeholderType) {
        return getPlaceholderDrawable(context, placeholderType, "");
    }

    /**
     * Each type maps to a placeholder drawable through the theme builder with the given prefix.
     * LEAD shares the attendee image, and SPEAKER and EXHIBITOR pass a theme name along with the
     * index placeholder resource. DETAILS_EVENT and GENERIC use placeholder_generic.
     */
    public static Drawable getPlaceholderDrawable(Context context, PLACEHOLDER_TYPE placeholderType, String prefix) {
        Drawable placeHolderDrawable;

        switch (placeholderType) {
            case EVENT:
                placeHolderDrawable = Theme.DrawableBuilder.with(context).prefix(prefix).res(R.drawable.placeholder_generic_event).build();
                break;
            case INDEX:
                placeHolderDrawable = Theme.DrawableBuilder.with(context).prefix(prefix).res(R.drawable.placeholder_generic_index).build();
                break;
            case LEAD:
            case ATTENDEE:
                placeHolderDrawable = Theme.DrawableBuilder.with(context).prefix(prefix).res(R.drawable.placeholder_generic_attendee).build();
                break;
            case SPEAKER:
                placeHolderDrawable = Theme.DrawableBuilder.with(context).prefix(prefix).name("placeholder_generic_speaker").res(R.drawable.placeholder_generic_index).build();
                break;
            case EXHIBITOR:
                placeHolderDrawable = Theme.DrawableBuilder.with(context).prefix(prefix).name("placeholder_generic_exhibitor").res(R.drawable.placeholder_generic_index).build();
                break;
            case VENUE:
                placeHolderDrawable = Theme.DrawableBuilder.with(context).prefix(prefix).res(R.drawable.placeholder_generic_venue).build();
                break;
            case GENERIC:
            default:
                placeHolderDrawable = Theme.DrawableBuilder.with(context).prefix(prefix).res(R.drawable.placeholder_generic).build();
                break;
        }

        return placeHolderDrawable;
    }

    /**
     * Animates the view open from 0 to its measured height. The height is measured once up front
     * and set to 0 before the view becomes visible, so it does not flash at full size for a frame;
     * it then grows on each frame.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Intermediate frames use a fraction of the target, e.g. a target of 300 at time
                // 0.5 gives 150. The last frame switches to WRAP_CONTENT instead of the fixed
                // value, so later content changes can still resize the view.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        // Duration is targetHeight divided by density, 1dp per ms: 300px at density 2.0 gives
        // 150ms. A target of 0 gives a 0ms animation.
        v.startAnimation(a);
    }

    /**
     * Builder for a list row; getView picks the one-line or two-line layout depending on whether a
     * subtitle is set.
     */
    public static class MakeRowItem {
        private int          mLayoutRes;
        private Context      mContext;
        private String       mTitle;
        private String       mSubTitle;
        /**
         * The divider is shown unless setShowDivider(false) is called.
         */
        private boolean      mShowDivider = true;
        private String       mThumbnailUrl;
        /**
         * Stored as the row's view tag; 0 unless set.
         */
        private int          mSerial;
        private View.OnClickListener mOnClickListener;
        private Drawable     mThumbnailDefaultDrawable;

        private MakeRowItem(Context context, String title) {
            this.mContext = context;
            this.mTitle = title;
        }

        public static MakeRowItem with(Context context, String title) {
            return new MakeRowItem(context, title);
        }

        /**
         * Resolves the title immediately, so the context must be non-null here.
         */
        public static MakeRowItem with(Context context, int titleRes) {
            return new MakeRowItem(context, context.getString(titleRes));
        }

        public MakeRowItem setSubtitle(String subTitle) {
            mSubTitle = subTitle;
            return this;
        }

        public MakeRowItem setThumbnailUrl(String thumbnailUrl) {
            this.mThumbnailUrl = thumbnailUrl;
            return this;
        }

        public MakeRowItem setOnClickListener(View.OnClickListener onClickListener) {
            this.mOnClickListener = onClickListener;
            return this;
        }

        public MakeRowItem setThumbnailDefault(Drawable thumbnailDefaultDrawable) {
            this.mThumbnailDefaultDrawable = thumbnailDefaultDrawable;
            return this;
        }

        /**
         * Resolves the drawable at once. With a null context the call is ignored and the previous
         * default is kept.
         */
        public MakeRowItem setThumbnailDefault(int thumbnailDefaultRes) {
            if (mContext != null) {
                this.mThumbnailDefaultDrawable = mContext.getResources().getDrawable(thumbnailDefaultRes);
            }
            return this;
        }

        public MakeRowItem setSerial(int serial) {
            this.mSerial = serial;
            return this;
        }

        /**
         * 0, the default, means getView picks row_1line or row_2lines.
         */
        public MakeRowItem setLayout(int layoutRes) {
            this.mLayoutRes = layoutRes;
            return this;
        }

        public MakeRowItem setShowDivider(boolean showDivider) {
            this.mShowDivider = showDivider;
            return this;
        }

        /**
         * A null or empty subtitle selects the one-line path. A layout given through setLayout is
         * used for whichever path is chosen, so it must contain the ids that path looks up: title,
         * thumbnail and divider, plus subtitle for two lines. A default layout chosen here is
         * stored back into mLayoutRes.
         */
        public View getView() {
            View view;
            if (TextUtils.isEmpty(mSubTitle)) {
                if (mLayoutRes == 0) {
                    mLayoutRes = R.layout.row_1line;
                }
                view = makeRow1LineItem(mContext, mThumbnailUrl, mThumbnailDefaultDrawable, mTitle, mSerial, mOnClickListener, mLayoutRes, mShowDivider);
            } else {
                if (mLayoutRes == 0) {
                    mLayoutRes = R.layout.row_2lines;
                }
                view = makeRow2LineItem(mContext, mThumbnailUrl, mThumbnailDefaultDrawable, mTitle, mSubTitle, mSerial, mOnClickListener, mLayoutRes,
                        mShowDivider);
            }

            return view;
        }
    }

    /**
     * Builder for section headers. getView returns a newly inflated section_header view, and
     * getHeader returns a HeaderView built from the same title, padding, prefix and suffix.
     */
    public static class MakeSectionHeaderItem {
        private Context mContext;
        private String  mThemePrefix    = "";
        private String  mThemeSuffix    = "";
        private String  mTitle;
        /**
         * Added to the existing left and right padding by styleSectionHeaderItem; 0 by default.
         */
        private int     mSidePadding;

        private MakeSectionHeaderItem(Context context, String title) {
            this.mContext = context;
            this.mTitle = title;
        }

        public static MakeSectionHeaderItem with(Context context, String title) {
            return new MakeSectionHeaderItem(context, title);
        }

        /**
         * The title is resolved immediately from the resource, so the context must be non-null.
         */
        public static MakeSectionHeaderItem with(Context context, int titleRes) {
            return new MakeSectionHeaderItem(context, context.getString(titleRes));
        }

        /**
         * Padding on both sides for the label (e.g. for a nested row) Default is 0
         */
        public MakeSectionHeaderItem sidePadding(int sidePadding) {
            this.mSidePadding = sidePadding;
            return this;
        }

        /**
         * - theme prefix for the header drawables/colors - default is ""
         */
        public MakeSectionHeaderItem prefix(String prefix) {
            this.mThemePrefix = prefix;
            return this;
        }

        /**
         * - theme suffix for the header drawables/colors - default is ""
         */
        public MakeSectionHeaderItem suffix(String suffix) {
            this.mThemeSuffix = suffix;
            return this;
        }

        /**
         * Each call inflates and styles a new view.
         */
        public View getView() {
            return makeSectionHeaderItem(mContext, mTitle, mSidePadding, mThemePrefix, mThemeSuffix);
        }

        public HeaderView getHeader() {
            return new HeaderView(mContext, mTitle, mSidePadding, mThemePrefix, mThemeSuffix);
        }
    }
}
