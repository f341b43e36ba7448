package allen.town.focus.reader.databinding;

import allen.town.focus.reader.ui.widget.ArticleView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Implements ViewBinding whose root is an ArticleView, returned as is by getRoot; no child views
 * are bound.
 */
public final class ArticleViewBinding implements ViewBinding {
  @NonNull
  private ArticleView rootView;

  @Override
  @NonNull
  public ArticleView getRoot() {
    return rootView;
  }
}
