/*
 * Lists the reader themes, each marked as dark or light and as using custom colors or not, and
 * maps them to and from style resources. fromStyle turns a non-translucent style id back into a
 * theme, and getStyleRes picks the style for a theme, using the translucent variant on reading
 * screens. The two methods have to stay in step: a constant added to the enum needs a branch in
 * each, or fromStyle returns LIGHT_SEPIA for its style and getStyleRes falls back to the dark
 * black styles.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.activity.ArticleActivity;
import allen.town.focus.reader.ui.activity.ArticleImageActivity;
import allen.town.focus.reader.ui.activity.ReadingGroupActivity;

import android.app.Activity;

public enum ReaderTheme {
	/**
	 * The first flag is dark and the second customColors; for example, DARK_BLACK is dark with
	 * custom colors, and LIGHT_SEPIA is neither.
	 */
	DARK_REGULAR(true, false),
	LIGHT_REGULAR(false, false),
	DARK_BLACK(true, true) ,
	LIGHT_SEPIA(false,false),

	/**
	 * Each of these constants pairs with the style of the same name pattern in both fromStyle and
	 * getStyleRes, plus a translucent variant in getStyleRes.
	 */
	Light_FFF7F2DF_Regular(false, true),
	Light_FFE5D7BD_Regular(false, true),
	Light_FFDCD3C4_Regular(false, true),
	Dark_FFA4A4A4_Regular(true, true),
	Light_FFC8EDCC_Regular(false, true),
	Light_FFD9C8C1_Regular(false, true),
	Light_FFE2DBD1_Regular(false, true),
	Light_FFDCDFCE_Regular(false, true),
	Light_FFD1DFD2_Regular(false, true),
	Dark_BLUE_Regular(true, false),
	Dark_181818_Regular(true, true),
	LIGHT_TOOLBAR_WHITE(false, false),
	Dark_202125_Regular(true, true),
	LIGHT_TOOLBAR_WHITE_BLUE(false, false)
	;

	/**
	 * dark is read through isDark, while customColors is public and read directly.
	 */
	private boolean dark;
	public boolean customColors;

	ReaderTheme(boolean dark, boolean customColors) {
		this.dark = dark;
		this.customColors = customColors;
	}

	public boolean isDark() {
		return dark;
	}

	/**
	 * Compares the id against each regular style in turn. Any id not listed, including every
	 * translucent variant that getStyleRes can return, falls to the final else and yields
	 * LIGHT_SEPIA. For example, passing AppTheme_Dark_Regular gives DARK_REGULAR, but
	 * AppTheme_Dark_Regular_Translucent gives LIGHT_SEPIA.
	 */
	public static ReaderTheme fromStyle(int style) {
		if (style == R.style.AppTheme_Dark_Black) {
			return DARK_BLACK;
		} else if (style == R.style.AppTheme_Light_Regular) {
			return LIGHT_REGULAR;
		} else if (style == R.style.AppTheme_Dark_Regular) {
			return DARK_REGULAR;
		} else if (style == R.style.AppTheme_Light_FFF7F2DF_Regular) {
			return Light_FFF7F2DF_Regular;
		} else if (style == R.style.AppTheme_Light_Sepia) {
			return LIGHT_SEPIA;
		} else if (style == R.style.AppTheme_Light_FFE5D7BD_Regular) {
			return Light_FFE5D7BD_Regular;
		} else if (style == R.style.AppTheme_Light_FFDCD3C4_Regular) {
			return Light_FFDCD3C4_Regular;
		} else if (style == R.style.AppTheme_Dark_FFA4A4A4_Regular) {
			return Dark_FFA4A4A4_Regular;
		} else if (style == R.style.AppTheme_Light_FFC8EDCC_Regular) {
			return Light_FFC8EDCC_Regular;
		} else if (style == R.style.AppTheme_Light_FFD9C8C1_Regular) {
			return Light_FFD9C8C1_Regular;
		} else if (style == R.style.AppTheme_Light_FFE2DBD1_Regular) {
			return Light_FFE2DBD1_Regular;
		} else if (style == R.style.AppTheme_Light_FFDCDFCE_Regular) {
			return Light_FFDCDFCE_Regular;
		} else if (style == R.style.AppTheme_Light_FFD1DFD2_Regular) {
			return Light_FFD1DFD2_Regular;
		} else if (style == R.style.AppTheme_Dark_BLUE_Regular) {
			return Dark_BLUE_Regular;
		} else if (style == R.style.AppTheme_Dark_181818_Regular) {
			return Dark_181818_Regular;
		} else if (style == R.style.AppTheme_Light_Toolbar_White) {
			return LIGHT_TOOLBAR_WHITE;
		} else if (style == R.style.AppTheme_Dark_202125_Regular) {
			return Dark_202125_Regular;
		} else if (style == R.style.AppTheme_Light_Toolbar_White_Blue) {
			return LIGHT_TOOLBAR_WHITE_BLUE;
		} else {
			// Unknown style ids fall back to the sepia theme.
			return LIGHT_SEPIA;
		}
	}

	/**
	 * The result depends on both the theme and the activity type. For example, DARK_REGULAR on an
	 * ArticleActivity gives AppTheme_Dark_Regular_Translucent, and on any other activity it gives
	 * AppTheme_Dark_Regular.
	 */
	public int getStyleRes(Activity activity) {
		// reading screens use the translucent variant of each theme
		boolean fullscreen = activity instanceof ReadingGroupActivity || activity instanceof ArticleActivity || activity instanceof ArticleImageActivity;
		// Each of the eighteen constants has its own case, so the default branch below runs only
		// for a constant added without a case.
		switch (this) {
			case DARK_REGULAR:
				return fullscreen ? R.style.AppTheme_Dark_Regular_Translucent : R.style.AppTheme_Dark_Regular;
			case LIGHT_REGULAR:
				return fullscreen ? R.style.AppTheme_Light_Regular_Translucent : R.style.AppTheme_Light_Regular;
			case DARK_BLACK:
				return fullscreen ? R.style.AppTheme_Dark_Black_Translucent : R.style.AppTheme_Dark_Black;
			case Light_FFF7F2DF_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFF7F2DF_Regular_Translucent : R.style.AppTheme_Light_FFF7F2DF_Regular;
			case LIGHT_SEPIA:
				return fullscreen ? R.style.AppTheme_Light_Sepia_Translucent : R.style.AppTheme_Light_Sepia;
			case Light_FFE5D7BD_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFE5D7BD_Regular_Translucent : R.style.AppTheme_Light_FFE5D7BD_Regular;
			case Light_FFDCD3C4_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFDCD3C4_Regular_Translucent : R.style.AppTheme_Light_FFDCD3C4_Regular;
			case Dark_FFA4A4A4_Regular:
				return fullscreen ? R.style.AppTheme_Dark_FFA4A4A4_Regular_Translucent : R.style.AppTheme_Dark_FFA4A4A4_Regular;
			case Light_FFC8EDCC_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFC8EDCC_Regular_Translucent : R.style.AppTheme_Light_FFC8EDCC_Regular;
			case Light_FFD9C8C1_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFD9C8C1_Regular_Translucent : R.style.AppTheme_Light_FFD9C8C1_Regular;
			case Light_FFE2DBD1_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFE2DBD1_Regular_Translucent : R.style.AppTheme_Light_FFE2DBD1_Regular;
			case Light_FFDCDFCE_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFDCDFCE_Regular_Translucent : R.style.AppTheme_Light_FFDCDFCE_Regular;
			case Light_FFD1DFD2_Regular:
				return fullscreen ? R.style.AppTheme_Light_FFD1DFD2_Regular_Translucent : R.style.AppTheme_Light_FFD1DFD2_Regular;
			case Dark_BLUE_Regular:
				return fullscreen ? R.style.AppTheme_Dark_BLUE_Regular_Translucent : R.style.AppTheme_Dark_BLUE_Regular;
			case LIGHT_TOOLBAR_WHITE:
				return fullscreen ? R.style.AppTheme_Light_Toolbar_White_Translucent : R.style.AppTheme_Light_Toolbar_White;
			case Dark_181818_Regular:
				return fullscreen ? R.style.AppTheme_Dark_181818_Regular_Translucent : R.style.AppTheme_Dark_181818_Regular;
			case Dark_202125_Regular:
				return fullscreen ? R.style.AppTheme_Dark_202125_Regular_Translucent : R.style.AppTheme_Dark_202125_Regular;
			case LIGHT_TOOLBAR_WHITE_BLUE:
				return fullscreen ? R.style.AppTheme_Light_Toolbar_White_Blue_Translucent : R.style.AppTheme_Light_Toolbar_White_Blue;
			default:
				// A constant without a case gets the dark black styles, not sepia as in fromStyle.
				return fullscreen ? R.style.AppTheme_Dark_Black_Translucent : R.style.AppTheme_Dark_Black;
		}
	}
}
