/*
 * Builds and refreshes the top block of a details screen for the current data object.
 * getHeaderType reads the "type" style option, ViewUtil.makeHeaderItem inflates the matching
 * layout, and populateHeaderView fills in the name, subtitle, category chip, quick-play button and
 * picture. It may then wrap the layout in a vertical LinearLayout that adds an edit button below
 * it. For an attendee who is the signed-in user, a change-photo control is also placed over the
 * picture. The edit-profile and change-photo dialogs start imports through AttendeeApi, and when
 * those finish they post onRefresh to the UI thread, which re-populates the existing view in
 * place.
 */
package com.selbero.azimov.pojo.sections;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.DetailsType;
import com.selbero.azimov.enums.HeaderType;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.model.Attendee;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.EventCategory;
import com.selbero.azimov.model.EventObj;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.IndexCategory;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.SocialNetwork;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovButton;
import com.selbero.azimov.view.AzimovImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HeaderSectionImpl extends DetailsSectionImpl {

    private static final String TAG = "HeaderSectionImpl";

	/**
	 * Prefix used for the header placeholder drawables.
	 */
	private static final String mPrefix = "details_";

	public HeaderSectionImpl(Cursor cursor, DetailsView activity, DataObject dataObject) {
		super(cursor, activity, dataObject);
	}

	@Override
	protected View initView() {

        View view = getHeaderView();

        return view;
	}

    /**
     * The header type is read first because it decides both which layout is inflated and which
     * view ids populateHeaderView looks up; the result may be a wrapper around the inflated layout
     * rather than the layout itself.
     */
    protected View getHeaderView() {

        final HeaderType type = getHeaderType();

        final View view = ViewUtil.makeHeaderItem(getContext(), type);

        return populateHeaderView(type, view);
    }

    @Override
    public void onRefresh() {

        // invalidate the details object
        mDataObject.invalidate();

        // make sure view is init'd
        if (mView == null) {
            // When the section refreshes before its view was built, initView both inflates and
            // populates, and the populate call below then runs a second time on that same view.
            mView = initView();
        }

        // mView may already be the edit-button wrapper from an earlier pass; findViewById still
        // reaches the inner views through it, and the wrapper tag stops a second wrapping, so the
        // return value can be ignored here.
        populateHeaderView(getHeaderType(), mView);

        super.onRefresh();
    }

    /**
     * Populate the header view
     */
    @SuppressWarnings ("deprecation")
    protected View populateHeaderView(final HeaderType type, final View headerView) {

        final ImageView headerPictureView;
        final ImageView zoomThumbBtn;
        final ImageView quickplay;
        final TextView nameTv;
        final TextView subtitleTv;

        // Each header type uses its own view ids: WIDE has a wide picture and wide zoom and play
        // icons, TITLE has no picture at all, and every other type uses the thumbnail ids.
        if (type == HeaderType.WIDE) {
            headerPictureView = (ImageView) headerView.findViewById(R.id.detail_wide_picture);
            zoomThumbBtn = (ImageView) headerView.findViewById(R.id.header_wide_thumb_zoom);
            quickplay = (ImageView) headerView.findViewById(R.id.header_wide_play);

            nameTv = (TextView) headerView.findViewById(R.id.header_name);
            subtitleTv = (TextView) headerView.findViewById(R.id.subtitle);
        }
        else {
            // With no picture view and no zoom button, initHeaderImage below still resolves a
            // placeholder but skips all image loading for TITLE headers.
            if (type == HeaderType.TITLE) {
                headerPictureView = null;

                // hide these otherwise it looks weird
                headerView.findViewById(R.id.detail_picture_bg).setVisibility(View.GONE);
                headerView.findViewById(R.id.detail_header_text_padding).setVisibility(View.GONE);
                zoomThumbBtn = null;
            }
            else {
                headerPictureView = (ImageView) headerView.findViewById(R.id.thumb);
                zoomThumbBtn = (ImageView) headerView.findViewById(R.id.thumb_zoom);

            }
            quickplay = (ImageView) headerView.findViewById(R.id.header_play);
            nameTv = (TextView) headerView.findViewById(R.id.header_name);
            subtitleTv = (TextView) headerView.findViewById(R.id.subtitle);
        }

        // The category chip is shown only when the layout has the chip view and both colors are
        // non-empty; events need the config flag and always use white text, while index items need
        // no flag and take both colors from their category.
        if (isType(DetailsType.EVENT)) {
            if (Settings.getBoolean("CONFIG_enable_details_header_category_color", false)) {
                final EventCategory category = ((Event) mDataObject).getCategoryWithColor(getContext());
                if (category != null) {
                    String categoryBackgroundColor = category.backgroundColor();
                    String categoryTextColor = "#FFFFFFFF";
                    if (!TextUtils.isEmpty(categoryBackgroundColor) && !TextUtils.isEmpty(categoryTextColor)) {
                        TextView categoryView = (TextView) headerView.findViewById(R.id.details_header_text_category);
                        if (categoryView != null) {
                            categoryView.setBackgroundColor(ViewUtil.parseHexaColor(categoryBackgroundColor));
                            categoryView.setTextColor(ViewUtil.parseHexaColor(categoryTextColor));
                            categoryView.setText(category.name());
                            categoryView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else if (isType(DetailsType.INDEX)) {
            final IndexCategory category = ((Index) mDataObject).getCategoryWithColor(getContext());
            if (category != null) {
                String categoryBackgroundColor = category.backgroundColor();
                String categoryTextColor = category.textColor();
                if (!TextUtils.isEmpty(categoryBackgroundColor) && !TextUtils.isEmpty(categoryTextColor)) {
                    TextView categoryView = (TextView) headerView.findViewById(R.id.details_header_text_category);
                    if (categoryView != null) {
                        categoryView.setBackgroundColor(ViewUtil.parseHexaColor(categoryBackgroundColor));
                        categoryView.setTextColor(ViewUtil.parseHexaColor(categoryTextColor));
                        categoryView.setText(category.name());
                        categoryView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Quick play appears only for an EventObj that reports media, while the config flag is on
        // (default true); the click plays only when internetConnectedOrCrouton returns true.
        if (mDataObject instanceof EventObj && Settings.getBoolean("CONFIG_quickplay_details_header_enable", true)) {
            final EventObj eventObj = (EventObj) mDataObject;
            if (eventObj.hasMedia(getContext())) {
                quickplay.setVisibility(View.VISIBLE);
                quickplay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {
                            eventObj.quickPlayMedia(getActivity());
                        }
                    }
                });
            }
        }

        nameTv.setText(mDataObject.name());

        // show categories if there is no subtitle
        String subtitle = mDataObject.subtitle().trim();
        // An all-whitespace subtitle counts as empty after the trim, so with the flag on (default
        // true) the comma-separated category list takes its place; if that is empty too, the
        // subtitle view is hidden.
        if (TextUtils.isEmpty(subtitle) && Settings.getBoolean("CONFIG_show_details_subtitle_categories", true)) {
            subtitle = mDataObject.categoriesCSV();
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitleTv.setText(subtitle);
        } else {
            subtitleTv.setVisibility(View.GONE);
        }

        // TITLE headers pass a null picture view and a null zoom button here.
        initHeaderImage(headerPictureView, zoomThumbBtn, type == HeaderType.WIDE);

        // From here on the possibly wrapped view is used, so the change-photo control and theming
        // apply to the view that is returned, and callers must add the returned view to the screen
        // rather than the one passed in.
        final View wrapperView = addEditProfileButton(headerView);

        // isType is checked first because isAttendeeSignedInUser casts the data object to
        // Attendee.
        if (mDataObject.isType("attendee") && isAttendeeSignedInUser()) {
            addChangePhotoBtn(wrapperView);
        }

        ViewUtil.applyThemingOnHeaderView(mContext, wrapperView, "", "", R.color.details_header_textColor);

        return wrapperView;

    }

    /**
     * Marks a header that is already wrapped with an edit button, so repeated populate passes on
     * the same view neither nest another wrapper nor add a second button.
     */
    private static final String TAG_HEADER_WITH_EDIT_PROFILE = "HEADER_WITH_EDIT_PROFILE";

    /**
     * Adds the edit profile button
     */
    private View addEditProfileButton(View headerView) {

        // The header is returned unchanged unless an edit button applies: always for "Lead"
        // objects, and for an "attendee" only when profile editing is enabled by config and it is
        // the signed-in user. A header already tagged as wrapped is also returned unchanged.
        View returnView = headerView;

        if (mDataObject.isType("Lead") || (Settings.getBoolean("CONFIG_attendees_enable_profile_editing", false) && mDataObject.isType("attendee") && isAttendeeSignedInUser())) {
            if (!TAG_HEADER_WITH_EDIT_PROFILE.equals(headerView.getTag())) {
                final LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setTag(TAG_HEADER_WITH_EDIT_PROFILE);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                // The header becomes the first child and the button goes below it; the new wrapper
                // replaces the header as the returned view.
                linearLayout.addView(headerView);
                attachEditButtonView(linearLayout);

                returnView = linearLayout;
            }
        }

        return returnView;
    }

    /**
     * Adds a full-width button with 10 dp margins on every side under the header;
     * getEditBtnTextResId supplies its label so subclasses can change it.
     */
    protected void attachEditButtonView(LinearLayout linearLayout) {
        final AzimovButton button = new AzimovButton(getContext());
        button.setText(getEditBtnTextResId());
        button.setTextColor(R.color.black);
        button.setBackgroundResource(R.color.btn_details_edit_profile);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchEditMode();
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = Util.dpToPixel(10);
        layoutParams.setMargins(margin, margin, margin, margin);
        linearLayout.addView(button, layoutParams);
    }

    /**
     * The lowercased constant names are the entries expected in the profile-source config; each
     * non-MANUAL name is also passed to SocialNetwork.valueOf, so it needs a SocialNetwork
     * constant of the same name.
     */
    private enum EditProfileSource {
        MANUAL,
        FACEBOOK,
        LINKEDIN
    }

    /**
     * Launch profile editing: directly in manual mode, or through a dialog listing the configured sources
     */
    private void launchEditMode() {
        // Only the exact value "manual" skips the dialog; any other value, including a list that
        // contains "manual", goes through the chooser, so "manual,linkedin" shows two choices.
        final String sources = Settings.getString("CONFIG_import_profile_sources", "manual");

        if (sources.equals(EditProfileSource.MANUAL.toString().toLowerCase())) {
            launchManualEditMode();
        } else {
            showEditDialog(sources);
        }
    }

    private void showEditDialog(final String sources) {
        // Entries are used as written, with no trimming: "facebook" gives the label resource
        // "edit_profile_facebook" and the constant FACEBOOK, while a name with surrounding spaces
        // or an unknown name makes valueOf throw an IllegalArgumentException.
        final String[] editProfileSources = sources.split(",");
        final List<String> dialogActionsText = new ArrayList<>();
        // Kept index-aligned with dialogActionsText, so the clicked row position selects its
        // action directly.
        final List<EditProfileSource> dialogActionType = new ArrayList<>();

        // Add the declared sources into the dialog.
        for (String source : editProfileSources) {
            dialogActionsText.add(Reflect.getResourceString("edit_profile_" + source));
            dialogActionType.add(EditProfileSource.valueOf(source.toUpperCase(Locale.US)));
        }

        // Build the dialog.
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.edit_profile_dialog_title)
                .setItems(dialogActionsText.toArray(new CharSequence[dialogActionsText.size()]),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int position) {
                                // Social imports finish asynchronously; this callback moves to the
                                // UI thread and refreshes the header whether or not the import
                                // succeeded.
                                final OnFinishListener onFinishListener = new OnFinishListener() {
                                    @Override
                                    public void onFinish(Boolean success) {
                                        Util.runOnUiThread(getActivity(), new Runnable() {
                                            @Override
                                            public void run() {
                                                HeaderSectionImpl.this.onRefresh();
                                            }
                                        });
                                    }
                                };
                                EditProfileSource action = dialogActionType.get(position);
                                if (action == EditProfileSource.MANUAL) {
                                    // Manual editing navigates away instead of reporting back, so
                                    // the listener is not used on this path.
                                    launchManualEditMode();
                                } else {
                                    SocialNetwork socialNetwork = SocialNetwork.valueOf(action.name());
                                    AttendeeApi.getInstance().importProfileFromSocialNetwork(getActivity(),
                                            socialNetwork, onFinishListener);
                                }
                            }
                        });
        dialog.create().show();
    }

    private void launchManualEditMode() {
        // Posts a navigation request for the same data object with editing switched on.
        Nav nav = new Nav(mDataObject);
        nav.setEditing(true);
        ReplaceInfoUtil.post(nav);
    }

    protected int getEditBtnTextResId() {
        return R.string.edit;
    }

    /**
     * The cast requires mDataObject to be an Attendee; the result is true only when the shown
     * attendee's serial equals the current attendee id from AttendeeApi.
     */
    private boolean isAttendeeSignedInUser() {
        Attendee displayedAttendee = (Attendee) mDataObject;

        // Verify that it is the signed in user not another user
        AttendeeApi attendeeApi = AttendeeApi.getInstance();
        long attendeeId = attendeeApi.getCurrentAttendeeId(mContext);
        return displayedAttendee.serial() == attendeeId;
    }

    /**
     * Kept apart from SocialNetwork so the dialog's mixed Enum list can tell the remove action
     * from import sources with instanceof.
     */
    private enum ChangePhotoAction {
        REMOVE
    }

    /**
     * Tag of the change-photo overlay inside the picture background, used to find and remove the
     * one added by an earlier populate pass.
     */
    private static final String TAG_CHANGE_PHOTO = "CHANGE_PHOTO";

    /**
     * Add a new "Change Profile Picture" button if the current user is "this" attendee.
     * It allows to import a profile picture from the configured sources or simply
     * removing the existing picture.
     *
     * @param headerView header layout view.
     */
    private boolean addChangePhotoBtn(View headerView) {

        // An unset or empty source list means no control is added; a current attendee from
        // AttendeeApi is also required.
        final String sources = Settings.getString("CONFIG_change_photo_sources");

        if (!TextUtils.isEmpty(sources)) {
            final Attendee currentAttendee = AttendeeApi.getInstance().getCurrentAttendee(getContext());

            if (currentAttendee != null) {
                // The overlay is inflated against the picture background without being attached,
                // then added with its own params pinned to the bottom edge.
                final RelativeLayout pictureBg = (RelativeLayout) headerView.findViewById(R.id.detail_picture_bg);
                final View changePhotoView = LayoutInflater.from(getContext()).inflate(R.layout.change_photo, pictureBg, false);
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                final View previousChangePhotoView = pictureBg.findViewWithTag(TAG_CHANGE_PHOTO);
                // Removing the old overlay first keeps exactly one on screen after each refresh.
                if (previousChangePhotoView != null) {
                    pictureBg.removeView(previousChangePhotoView);
                }
                changePhotoView.setTag(TAG_CHANGE_PHOTO);
                pictureBg.addView(changePhotoView, layoutParams);

                changePhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final List<String> dialogActionsText = new ArrayList<>();
                        final List<Enum> dialogActionType = new ArrayList<>();

                        // Checked each time the dialog opens, so "Remove picture" is offered only
                        // while the attendee has a picture URL.
                        boolean hasAlreadyPhoto = !TextUtils.isEmpty(currentAttendee.picture_url());

                        // If a picture is found, show the "Remove picture" item.
                        if (hasAlreadyPhoto) {
                            dialogActionsText.add(getContext().getString(R.string.change_photo_remove));
                            dialogActionType.add(ChangePhotoAction.REMOVE);
                        }

                        // The remove row, when present, comes first and shifts the sources by one:
                        // with a picture and sources "facebook,linkedin", row 0 is REMOVE and row
                        // 1 is FACEBOOK; without a picture, row 0 is FACEBOOK. Each name must
                        // match a SocialNetwork constant after uppercasing.
                        final String[] changePhotoSources = sources.split(",");

                        // Add the declared sources into the dialog.
                        for (String source : changePhotoSources) {
                            dialogActionsText.add(Reflect.getResourceString("change_photo_import_" + source));
                            dialogActionType.add(SocialNetwork.valueOf(source.toUpperCase(Locale.US)));
                        }

                        // Build the dialog.
                        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.change_photo_dialog_title)
                                .setItems(dialogActionsText.toArray(new CharSequence[dialogActionsText.size()]),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Refresh the view whether it is successful or not.
                                                final OnFinishListener onFinishListener = new OnFinishListener() {
                                                    @Override
                                                    public void onFinish(Boolean success) {
                                                        Util.runOnUiThread(getActivity(), new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                HeaderSectionImpl.this.onRefresh();
                                                            }
                                                        });
                                                    }
                                                };

                                                // Dispatches on the enum type of the chosen row;
                                                // both AttendeeApi calls report back through the
                                                // same refreshing listener.
                                                final Enum action = dialogActionType.get(which);
                                                if (action instanceof ChangePhotoAction) {
                                                    switch ((ChangePhotoAction) action) {
                                                        case REMOVE:
                                                            AttendeeApi.getInstance().removePhoto(getActivity(), onFinishListener);
                                                            break;
                                                    }
                                                } else if (action instanceof SocialNetwork) {
                                                    AttendeeApi.getInstance().importPhoto(getActivity(),
                                                            (SocialNetwork) action, onFinishListener);
                                                }
                                            }
                                        });
                        dialog.create().show();
                    }
                });

                return false;
            }
        }

        return true;
    }

    /**
     * Get the header type
     */
    protected HeaderType getHeaderType() {

        HeaderType type;
        // With no style options the header is DEFAULT; otherwise the "type" option is uppercased
        // and matched by name, so "wide" gives WIDE, a missing option gives DEFAULT, and an
        // unknown value such as "banner" is logged and also falls back to DEFAULT.
        if (mStyleOptions == null) {
            type = HeaderType.DEFAULT;
        } else {
            // get the type of header
            try {
                type = HeaderType.valueOf(mStyleOptions.optString("type", "default").toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown HeaderType " + mStyleOptions.optString("type"), e);
                type = HeaderType.DEFAULT;
            }
        }
        return type;
    }

	/**
	 * Initialize the header image.
     */
	protected void initHeaderImage(final ImageView headerPictureView, final ImageView zoomThumbBtn, final boolean isWide) {
		// The placeholder depends only on the details type, so TITLE headers resolve it too even
		// though they load no image.
		final ViewUtil.PLACEHOLDER_TYPE placeholderType = getHeaderPicturePlaceholder();

        Drawable placeHolder = ViewUtil.getPlaceholderDrawable(getContext(), placeholderType, mPrefix);

        if (headerPictureView != null) {

            String pictureUrl = mDataObject.picture_url();
            String pictureBigUrl = mDataObject.picture_big_url();

			// zoom big picture on click when a big picture url is available
			if (!TextUtils.isEmpty(pictureBigUrl)) {
                // Receives the original placeholder, before any cached-bitmap swap below, and the
                // big URL for the full-screen view.
                initPictureZoom(headerPictureView, zoomThumbBtn, isWide, placeHolder, pictureBigUrl);
			}

            if (!TextUtils.isEmpty(pictureBigUrl)) {
                // Unless blur_picture_big is 1, an in-memory copy of the small picture is used as
                // the placeholder, so the small image shows while the big one loads; with blurring
                // on, the type placeholder is kept.
                if (mStyleOptions == null || mStyleOptions.optInt("blur_picture_big", 0) != 1) {
                    Bitmap memoryBitmap = FileCache.getMemoryBitmap(mContext, pictureUrl);
                    if (memoryBitmap != null) {
                        placeHolder = ImageUtil.bitmapToDrawable(getContext(), memoryBitmap);
                    }
                }

                ImageUtil.PopulateImageView
                        .with(getContext(), headerPictureView, pictureBigUrl)
                        .placeholder(placeHolder)
                        .run();
            } else {
                // Without a big URL, the small picture URL is loaded directly with the type
                // placeholder.
                ImageUtil.PopulateImageView
                        .with(getContext(), headerPictureView, pictureUrl)
                        .placeholder(placeHolder)
                        .run();
            }

            // Oval clipping needs both a RoundedImageView in the layout and the "rounded" style
            // option set to 1.
            if (headerPictureView instanceof RoundedImageView && mStyleOptions != null && mStyleOptions.optInt("rounded", 0) == 1) {
                ((RoundedImageView) headerPictureView).setOval(true);
            }
        
        }

	}


    private void initPictureZoom(final ImageView headerPictureView, final ImageView zoomThumbBtn, final boolean isWide, final Drawable placeHolder, final String pictureUrl) {
        // The zoom icon is shown only on WIDE headers with the config flag on, but tapping the
        // picture opens the zoom for every header type that has a picture.
        if (isWide && zoomThumbBtn != null && Settings.getBoolean("CONFIG_details_header_picture_zoom_ic_enable", false)) {
            zoomThumbBtn.setVisibility(View.VISIBLE);
        }
        headerPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap builds a new full-screen dialog holding only the image, which loads the
                // big picture with the header placeholder; tapping the image dismisses it.
                final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);

                ImageView fullScreenImageView = new AzimovImageView(getContext());
                ImageUtil.PopulateImageView
                        .with(getContext(), fullScreenImageView, pictureUrl)
                        .placeholder(placeHolder)
                        .run();

                fullScreenImageView.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

                fullScreenImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setContentView(fullScreenImageView);
                dialog.show();
            }
        });
    }

    /**
     * The first matching details type wins, and any type not listed falls back to GENERIC.
     */
    protected ViewUtil.PLACEHOLDER_TYPE getHeaderPicturePlaceholder() {
        final ViewUtil.PLACEHOLDER_TYPE placeholderType;
        if (isType(DetailsType.EVENT)) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.EVENT;
        } else if (isType(DetailsType.INDEX)) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.INDEX;
        } else if (isType(DetailsType.VENUE)) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.VENUE;
        } else if (isType(DetailsType.ATTENDEE)) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.ATTENDEE;
        } else if (isType(DetailsType.LEAD)) {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.LEAD;
        } else {
            placeholderType = ViewUtil.PLACEHOLDER_TYPE.GENERIC;
        }
        return placeholderType;
    }

    @Override
	public boolean hasPadding() {
		return false;
	}

	/**
	 * The header themes itself at the end of populateHeaderView through
	 * ViewUtil.applyThemingOnHeaderView, using the header text color resource.
	 */
	@Override
	protected boolean shouldThemeView() {
		return false;
	}

}
