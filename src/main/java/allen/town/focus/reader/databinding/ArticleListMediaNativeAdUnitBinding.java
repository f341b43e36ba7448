/*
 * Binds the native ad unit layout: inflate builds the view tree, and bind finds nine required
 * child views by id, failing at once if any is missing. The resulting object holds those views
 * plus the root. The root must be a UnifiedNativeAdView and is stored twice, as rootView and
 * adView. Callers either inflate through this class or pass an already inflated root to bind.
 */
package allen.town.focus.reader.databinding;

import allen.town.focus.reader.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.material.button.MaterialButton;

public final class ArticleListMediaNativeAdUnitBinding implements ViewBinding {
  /**
   * Returned by getRoot; when built by bind, it is the same object as adView.
   */
  @NonNull
  private final UnifiedNativeAdView rootView;

  @NonNull
  public final TextView advertiserView;

  @NonNull
  public final ImageView appIconView;

  @NonNull
  public final TextView bodyView;

  @NonNull
  public final MaterialButton callToActionButton;

  @NonNull
  public final TextView headlineView;

  @NonNull
  public final MediaView adMediaView;

  @NonNull
  public final TextView priceView;

  @NonNull
  public final RatingBar starsView;

  @NonNull
  public final TextView storeView;

  @NonNull
  public final UnifiedNativeAdView adView;

  /**
   * Private, so instances come only from bind, which has checked every child view for null first.
   */
  private ArticleListMediaNativeAdUnitBinding(@NonNull UnifiedNativeAdView rootView,
      @NonNull TextView advertiserView, @NonNull ImageView appIconView, @NonNull TextView bodyView,
      @NonNull MaterialButton callToActionButton, @NonNull TextView headlineView,
      @NonNull MediaView adMediaView, @NonNull TextView priceView, @NonNull RatingBar starsView,
      @NonNull TextView storeView, @NonNull UnifiedNativeAdView adView) {
    this.rootView = rootView;
    this.advertiserView = advertiserView;
    this.appIconView = appIconView;
    this.bodyView = bodyView;
    this.callToActionButton = callToActionButton;
    this.headlineView = headlineView;
    this.adMediaView = adMediaView;
    this.priceView = priceView;
    this.starsView = starsView;
    this.storeView = storeView;
    this.adView = adView;
  }

  @Override
  @NonNull
  public UnifiedNativeAdView getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleListMediaNativeAdUnitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleListMediaNativeAdUnitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root rather than parent, which
    // bind needs; attaching is then done by hand.
    View root = inflater.inflate(R.layout.article_list_media_native_ad_unit, parent, false);
    // attachToParent true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleListMediaNativeAdUnitBinding bind(@NonNull View rootView) {
    // id always holds the last id looked up, so after a break it names the view that was missing.
    int id;
    // Any break leaves this labeled block and falls through to the throw; only a full pass reaches
    // the return.
    missingId: {
      id = R.id.ad_advertiser;
      // findChildViewById searches below rootView for the id and returns null when nothing
      // matches.
      TextView advertiserView = ViewBindings.findChildViewById(rootView, id);
      if (advertiserView == null) {
        break missingId;
      }

      id = R.id.ad_app_icon;
      ImageView appIconView = ViewBindings.findChildViewById(rootView, id);
      if (appIconView == null) {
        break missingId;
      }

      id = R.id.ad_body;
      // Lookups run in this fixed order, so if both ad_body and ad_headline are absent, the error
      // names ad_body.
      TextView bodyView = ViewBindings.findChildViewById(rootView, id);
      if (bodyView == null) {
        break missingId;
      }

      id = R.id.ad_call_to_action;
      MaterialButton callToActionButton = ViewBindings.findChildViewById(rootView, id);
      if (callToActionButton == null) {
        break missingId;
      }

      id = R.id.ad_headline;
      TextView headlineView = ViewBindings.findChildViewById(rootView, id);
      if (headlineView == null) {
        break missingId;
      }

      id = R.id.ad_media;
      MediaView adMediaView = ViewBindings.findChildViewById(rootView, id);
      if (adMediaView == null) {
        break missingId;
      }

      id = R.id.ad_price;
      TextView priceView = ViewBindings.findChildViewById(rootView, id);
      if (priceView == null) {
        break missingId;
      }

      id = R.id.ad_stars;
      RatingBar starsView = ViewBindings.findChildViewById(rootView, id);
      if (starsView == null) {
        break missingId;
      }

      id = R.id.ad_store;
      TextView storeView = ViewBindings.findChildViewById(rootView, id);
      if (storeView == null) {
        break missingId;
      }

      // The root view must itself be a UnifiedNativeAdView, or this cast throws.
      UnifiedNativeAdView adView = (UnifiedNativeAdView) rootView;

      // rootView and adView receive the same cast object, so either field reaches the ad view.
      return new ArticleListMediaNativeAdUnitBinding((UnifiedNativeAdView) rootView, advertiserView,
          appIconView, bodyView, callToActionButton, headlineView, adMediaView, priceView,
          starsView, storeView, adView);
    }
    // getResourceName gives a package:type/entry name, so for a missing body view the message ends
    // in id/ad_body.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
