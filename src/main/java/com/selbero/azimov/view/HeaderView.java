package com.selbero.azimov.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Theme;

/**
 * The section Header view <br />
 * <br />
 * <br />
 * The section header view is used for section items in list views
 * 
 */
public class HeaderView extends LinearLayout {

	/**
	 * The text view of the title
	 */
	private TextView txtTitle;

	/** The m inflated view. */
	private View mInflatedView;

	/** The m context. */
	private Context mContext;

	/**
	 * Instantiates a new header view.
	 * 
	 * @param context
	 *            the context
	 * @param sectionTitle
	 *            the section title
	 * @param padding
	 *            the extra side padding
	 * @param themePrefix
	 *            the theme prefix
	 * @param themeSuffix
	 *            the theme suffix
	 */
	public HeaderView(Context context, String sectionTitle, int padding,
			String themePrefix, String themeSuffix) {
		super(context);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(mContext);

		// set vertical
		setOrientation(VERTICAL);

		// add the view itself
		mInflatedView = inflater.inflate(R.layout.section_header_merge, this,
				true);

		// apply styles
		styleSectionHeaderItem(sectionTitle, padding, themePrefix, themeSuffix);
	}

	/**
	 * Style section header item view.
	 * 
	 * @param title
	 *            the title
	 * @param padding
	 *            specify the padding
	 * @param themePrefix
	 *            the theme prefix
	 * @param themeSuffix
	 *            the theme suffix
	 */
	public void styleSectionHeaderItem(String title, int padding,
			String themePrefix, String themeSuffix) {
		// add the side padding
		mInflatedView.setPadding(mInflatedView.getPaddingLeft() + padding,
				mInflatedView.getPaddingTop(),
				mInflatedView.getPaddingRight() + padding,
				mInflatedView.getPaddingBottom());
		
		// The side padding above adds to the padding already present, so each further call widens
		// both sides again by padding.
		mInflatedView.setBackgroundResource(R.drawable.section_header_bg);

		// get the underline
		View v_underline = mInflatedView.findViewById(R.id.underline);
		// Apply style

		Integer serverUnderlineColor = Theme.GetColor.with(mContext)
				.prefix(themePrefix).res(R.color.section_header_underlineColor)
				.suffix(themeSuffix).getColor();

		// The themed underline height is read as a float and truncated by intValue, so 1.8 becomes
		// 1.
		v_underline.setBackgroundColor(serverUnderlineColor);

		// Set Height
		v_underline.getLayoutParams().height = Theme.GetDimension
				.with(mContext).prefix(themePrefix)
				.res(R.dimen.section_header_height).suffix(themeSuffix)
				.getDimensionFloat().intValue();

		txtTitle = (TextView) mInflatedView
				.findViewById(R.id.detail_item_title);
		// Apply style

		Integer serverTextUppercase = Theme.GetDimension.with(mContext)
				.prefix(themePrefix).res(R.integer.section_header_textUppercase)
				.suffix(themeSuffix).getDimensionInt();

		String value = title;
		// Only a themed value of exactly 1 uppercases the title, using the default locale. A null
		// title then throws NullPointerException.
		if (serverTextUppercase == 1)
			value = value.toUpperCase();

		Integer serverTextColor = Theme.GetColor.with(mContext)
				.prefix(themePrefix).res(R.color.section_header_textColor)
				.suffix(themeSuffix).getColor();

		txtTitle.setTextColor(serverTextColor);

		// The themed integer goes straight to setGravity, so it must be a Gravity flag value.
		txtTitle.setGravity(Theme.GetDimension.with(mContext)
				.prefix(themePrefix)
				.res(R.integer.section_header_textGravity).suffix(themeSuffix)
				.getDimensionInt());

		txtTitle.setText(value);
		// make this non clickable
		mInflatedView.setClickable(false);
		// The header takes neither clicks nor focus itself.
		mInflatedView.setFocusable(false);
	}
}
