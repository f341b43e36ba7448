package allen.town.focus.reader.settings;

import allen.town.focus.reader.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A reading font: the built-in system families, then the font files the user put in
 * StoragePaths.fontDir. Those external fonts are the pro ones.
 */
public class FontFamily {

	public static final FontFamily DEFAULT = new FontFamily("system", "System", "sans-serif", null);

	/**
	 * Every font in the order the font pickers list them; getIndex is the position here.
	 */
	public static final List<FontFamily> FONTS = new CopyOnWriteArrayList<>();

	public static final List<FontFamily> EXTERNAL_FONTS = new CopyOnWriteArrayList<>();

	private static final List<FontFamily> BUILT_IN = new ArrayList<>();

	static {
		BUILT_IN.add(DEFAULT);
		BUILT_IN.add(new FontFamily("sans_serif", "Sans Serif", "sans-serif", null));
		BUILT_IN.add(new FontFamily("serif", "Serif", "serif", null));
		BUILT_IN.add(new FontFamily("monospace", "Monospace", "monospace", null));
		FONTS.addAll(BUILT_IN);
	}

	private final String key;
	private final String name;
	private final String family;
	private final String path;

	private FontFamily(String key, String name, String family, String path) {
		this.key = key;
		this.name = name;
		this.family = family;
		this.path = path;
	}

	private static FontFamily fromFile(File file) {
		String fileName = file.getName();
		int dot = fileName.lastIndexOf('.');
		String baseName = dot > 0 ? fileName.substring(0, dot) : fileName;
		return new FontFamily("file:" + file.getAbsolutePath(), baseName, baseName, file.getAbsolutePath());
	}

	private static boolean isFontFile(File file) {
		String fileName = file.getName().toLowerCase(Locale.ROOT);
		return file.isFile() && (fileName.endsWith(".ttf") || fileName.endsWith(".otf"));
	}

	/**
	 * Rescans the font directory and rebuilds EXTERNAL_FONTS and FONTS. Returns the number of
	 * external fonts found.
	 */
	public static synchronized int loadExternalFonts() {
		List<FontFamily> found = new ArrayList<>();
		File[] files = new File(StoragePaths.fontDir).listFiles();
		if (files != null) {
			for (File file : files) {
				if (isFontFile(file)) {
					found.add(fromFile(file));
				}
			}
		}
		int oldExternal = EXTERNAL_FONTS.size();
		EXTERNAL_FONTS.addAll(found);
		EXTERNAL_FONTS.subList(0, oldExternal).clear();
		int oldSize = FONTS.size();
		FONTS.addAll(found);
		FONTS.subList(BUILT_IN.size(), oldSize).clear();
		return found.size();
	}

	/**
	 * The font stored under key, or DEFAULT when it is unknown or its file is gone.
	 */
	public static FontFamily fromKey(String key) {
		if (key == null) {
			return DEFAULT;
		}
		for (FontFamily font : FONTS) {
			if (font.key.equals(key)) {
				return font;
			}
		}
		if (key.startsWith("file:")) {
			File file = new File(key.substring("file:".length()));
			if (isFontFile(file)) {
				return fromFile(file);
			}
		}
		return DEFAULT;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	/**
	 * Position in FONTS, or 0 (DEFAULT) when the font is not listed.
	 */
	public int getIndex() {
		List<FontFamily> fonts = new ArrayList<>(FONTS);
		for (int i = 0; i < fonts.size(); i++) {
			if (fonts.get(i).key.equals(key)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The font file, or null for a system family.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * The CSS font-family name.
	 */
	public String getFamily() {
		return family;
	}

	/**
	 * The @font-face source of an external font, or null for a system family.
	 */
	public String getUrl() {
		return path == null ? null : "file://" + path;
	}

	public boolean isExternal() {
		return path != null;
	}

	public boolean isPro() {
		return isExternal();
	}
}
