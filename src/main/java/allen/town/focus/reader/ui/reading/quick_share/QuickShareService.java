/*
 * Lists the apps offered as quick share targets. Each constant pairs the Android package name used
 * to reach that app with the drawable shown for it.
 */
package allen.town.focus.reader.ui.reading.quick_share;

import allen.town.focus.reader.R;

import androidx.annotation.DrawableRes;

public enum QuickShareService {
	POCKET("com.ideashower.readitlater.pro", R.drawable.pocket),
	INSTAPAPER("com.instapaper.android", R.drawable.instapaper),
	YOUDAO("com.youdao.note",R.drawable.youdao),
	WEIZHI("cn.wiz.note",R.drawable.weizhi),
	EVERNOTE("com.evernote",R.drawable.evernote),
	/**
	 * Reuses the previous constant's icon but targets a different package, so icons are not unique
	 * per constant.
	 */
	EVERNOTE_china("com.yinxiang",R.drawable.evernote),
	WALLABAG("fr.gaulupeau.apps.InThePoche",R.drawable.wallabag),
	NOTION("notion.id",R.drawable.notion),
	JOPLIN("net.cozic.joplin",R.drawable.joplin),
	GOOGLE_KEEP("com.google.android.keep",R.drawable.google_keep),
	CUBOX("pro.cubox.androidapp",R.drawable.cubox);
	private final String packageName;
	private final int iconRes;

	/**
	 * The package name is what identifies the target app; the icon is only for display.
	 */
	QuickShareService(String packageName, @DrawableRes int iconRes) {
		this.packageName = packageName;
		this.iconRes = iconRes;
	}

	public String getPackageName() {
		return packageName;
	}

	@DrawableRes
	public int getIconRes() {
		return iconRes;
	}
}
