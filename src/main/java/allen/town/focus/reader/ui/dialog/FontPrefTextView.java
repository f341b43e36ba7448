/*
 * A TextView that applies the article-list font chosen in the preferences as soon as it is
 * constructed. Each of the three constructors calls setTypeface(Context). That method keeps the
 * default font for "System" and uses sans serif for "Sans Serif". It leaves a pro font unapplied
 * unless a purchase is reported. Otherwise it loads the font from the cache, from a file or from
 * the app's assets.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.settings.FontCache;
import allen.town.focus.reader.settings.FontFamily;
import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class FontPrefTextView extends AppCompatTextView {
  public FontPrefTextView(Context context) {
    super(context);
    setTypeface(context);
  }

  public FontPrefTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setTypeface(context);
  }

  public FontPrefTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    setTypeface(context);
  }

  private void setTypeface(Context context) {
    FontFamily family = MyApp.getPrefs(getContext()).articleListFont.getValue();
    if (family.getName().equals("System")) {
      // This allows to keep the default font.
      return;
    }
    if (family.getName().equals("Sans Serif")) {
      setTypeface(Typeface.SANS_SERIF);
      return;
    }
    // When a pro font is chosen without a purchase, the view keeps its default typeface and only a
    // warning is logged.
    if (family.isPro()) {
      if (!MyApp.getInstance().isPurchase(null, false)) {
        Logger.warn("not pro reset article list font");
        return;
      }
    }
    // The font is looked up in the cache by its key first. On a miss, external fonts are read from
    // their file path and the others from the assets, and sans serif is used if loading throws.
    Typeface typeface = FontCache.getCache().get(family.getKey());
    if (typeface == null) {
      try {
        typeface = family.isExternal()
                ? Typeface.createFromFile(family.getPath())
                : Typeface.createFromAsset(getContext().getAssets(), family.getPath());
      } catch (Exception e) {
        Logger.error("createFromAsset failed " + e.toString());
        typeface = Typeface.SANS_SERIF;
      }
    }

    this.setTypeface(typeface);
  }
}
