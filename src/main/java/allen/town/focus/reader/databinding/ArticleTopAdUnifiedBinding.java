package allen.town.focus.reader.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * Only the root UnifiedNativeAdView is exposed; no child views are bound.
 */
public final class ArticleTopAdUnifiedBinding implements ViewBinding {
  @NonNull
  private UnifiedNativeAdView rootView;

  @Override
  @NonNull
  public UnifiedNativeAdView getRoot() {
    return rootView;
  }
}
