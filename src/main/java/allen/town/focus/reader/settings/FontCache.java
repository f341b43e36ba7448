package allen.town.focus.reader.settings;

import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Typefaces by FontFamily key: the system families from the start, the external font files once
 * apply has loaded them.
 */
public class FontCache {

	private static final Map<String, Typeface> cache = new ConcurrentHashMap<>();

	static {
		cache.put("system", Typeface.DEFAULT);
		cache.put("sans_serif", Typeface.SANS_SERIF);
		cache.put("serif", Typeface.SERIF);
		cache.put("monospace", Typeface.MONOSPACE);
	}

	public static Map<String, Typeface> getCache() {
		return cache;
	}

	/**
	 * Rescans the font directory and loads each external font file, off the main thread.
	 */
	public static void apply(Context context) {
		Observable.fromCallable(FontCache::loadExternalTypefaces)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new ContextIntegerAction(context), ErrorLogAction.INSTANCE);
	}

	private static Integer loadExternalTypefaces() {
		int count = FontFamily.loadExternalFonts();
		for (FontFamily font : FontFamily.EXTERNAL_FONTS) {
			if (!cache.containsKey(font.getKey())) {
				try {
					cache.put(font.getKey(), Typeface.createFromFile(font.getPath()));
				} catch (RuntimeException e) {
					Logger.warn(e, "cannot load font %s", font.getPath());
				}
			}
		}
		return count;
	}

	public static void applyValue(Context context, Integer count) {
		Logger.info("%d external fonts loaded", count);
	}

	public static void logError(Throwable error) {
		Logger.error(error, "loading external fonts failed");
	}
}
