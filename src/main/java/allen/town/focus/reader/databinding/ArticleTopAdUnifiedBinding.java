package allen.town.focus.reader.databinding;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.google.android.gms.ads.nativead.NativeAdView;

/**
 * Only the root NativeAdView is exposed; no child views are bound.
 */
public final class ArticleTopAdUnifiedBinding implements ViewBinding {
  @NonNull
  private NativeAdView rootView;

  @Override
  @NonNull
  public NativeAdView getRoot() {
    return rootView;
  }
}
