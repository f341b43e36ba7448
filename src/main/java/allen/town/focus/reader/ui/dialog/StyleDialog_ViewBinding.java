/*
 * Connects an inflated dialog_style layout to a StyleDialog: the constructor finds the spinner and
 * the icon and button lists by id and assigns them to the dialog's fields. It also attaches a
 * click listener to each of eleven views that calls the matching StyleDialog handler. Each clicked
 * view is kept in a field so unbind can detach its listener later. unbind clears the dialog's
 * fields and every listener, and works once per binding; a second call throws.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.R;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Holds the dialog until unbind, along with each view that was given a click listener.
 */
public class StyleDialog_ViewBinding implements Unbinder {
  private StyleDialog target;

  /**
   * Views that received click listeners, kept only so unbind can detach them.
   */
  private View chooseThemeView;

  private View useCustomFontView;

  private View reduceFontSizeView;

  private View increaseFontSizeView;

  private View reduceMarginView;

  private View increaseMarginView;

  private View reduceLineSpacingView;

  private View increaseLineSpacingView;

  private View alignLeftView;

  private View alignJustifyView;

  private View alignRightView;

  @UiThread
  public StyleDialog_ViewBinding(final StyleDialog target, View source) {
    this.target = target;

    target.fontSelector = Utils.findRequiredViewAsType(source, R.id.font_selector, "field 'fontSelector'", Spinner.class);
    View view;
    // view is reused for each clickable: looked up, stored in its own field, then given a
    // listener.
    view = Utils.findRequiredView(source, R.id.choose_theme, "method 'chooseTheme'");
    chooseThemeView = view;
    // DebouncingOnClickListener drops clicks that arrive before it re-enables itself on the next
    // main-thread pass, so a quick double tap runs the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.chooseTheme();
      }
    });
    view = Utils.findRequiredView(source, R.id.useCustomFontTv, "method 'useCustomFont'");
    useCustomFontView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.useCustomFont();
      }
    });
    // The font size buttons call handlers that step the size preference by 0.1.
    view = Utils.findRequiredView(source, R.id.reduce_font_size, "method 'reduceFontSize'");
    reduceFontSizeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reduceFontSize();
      }
    });
    view = Utils.findRequiredView(source, R.id.increase_font_size, "method 'increaseFontSize'");
    increaseFontSizeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.increaseFontSize();
      }
    });
    // The margin buttons call handlers that step the margin preference by 2.0.
    view = Utils.findRequiredView(source, R.id.reduce_margin, "method 'reduceMargin'");
    reduceMarginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reduceMargin();
      }
    });
    view = Utils.findRequiredView(source, R.id.increase_margin, "method 'increaseMargin'");
    increaseMarginView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.increaseMargin();
      }
    });
    view = Utils.findRequiredView(source, R.id.reduce_line_spacing, "method 'reduceLineSpacing'");
    reduceLineSpacingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reduceLineSpacing();
      }
    });
    view = Utils.findRequiredView(source, R.id.increase_line_spacing, "method 'increaseLineSpacing'");
    increaseLineSpacingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.increaseLineSpacing();
      }
    });
    // Each of the three alignment buttons sets one fixed ArticleAlignment value.
    view = Utils.findRequiredView(source, R.id.align_left, "method 'alignLeft'");
    alignLeftView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.alignLeft();
      }
    });
    view = Utils.findRequiredView(source, R.id.align_justify, "method 'alignJustify'");
    alignJustifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.alignJustify();
      }
    });
    view = Utils.findRequiredView(source, R.id.align_right, "method 'alignRight'");
    alignRightView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.alignRight();
      }
    });

    // listFilteringNull drops null entries, but required lookups never return null, so all five
    // icons stay in this order, which sets the index StyleDialog passes to tintIcon.
    target.icons = Utils.listFilteringNull(new ImageView[] {
      Utils.findRequiredViewAsType(source, R.id.font_size_icon, "field 'icons'", ImageView.class),
      Utils.findRequiredViewAsType(source, R.id.line_spacing_icon, "field 'icons'", ImageView.class),
      Utils.findRequiredViewAsType(source, R.id.font_icon, "field 'icons'", ImageView.class),
      Utils.findRequiredViewAsType(source, R.id.choose_theme_iv, "field 'icons'", ImageView.class),
      Utils.findRequiredViewAsType(source, R.id.margin_icon, "field 'icons'", ImageView.class)
    });
    // Several of these buttons were also wired for clicks above; membership in this list only
    // controls their tint in StyleDialog.
    target.styleButtons = Utils.listFilteringNull(new ImageButton[] {
      Utils.findRequiredViewAsType(source, R.id.reduce_font_size, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.increase_font_size, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.reduce_line_spacing, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.increase_line_spacing, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.align_justify, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.align_left, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.align_right, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.reduce_margin, "field 'styleButtons'", ImageButton.class),
      Utils.findRequiredViewAsType(source, R.id.increase_margin, "field 'styleButtons'", ImageButton.class)
    });
  }

  @Override
  public void unbind() {
    StyleDialog target = this.target;
    // A repeated unbind fails loudly here because the first call already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so any later unbind call reaches the check above.
    this.target = null;

    // Nulls the injected fields so the dialog no longer holds the old layout's views.
    target.fontSelector = null;
    target.icons = null;
    target.styleButtons = null;

    // Each stored view loses its listener, which referenced the dialog, and is then dropped.
    chooseThemeView.setOnClickListener(null);
    chooseThemeView = null;
    useCustomFontView.setOnClickListener(null);
    useCustomFontView = null;
    reduceFontSizeView.setOnClickListener(null);
    reduceFontSizeView = null;
    increaseFontSizeView.setOnClickListener(null);
    increaseFontSizeView = null;
    reduceMarginView.setOnClickListener(null);
    reduceMarginView = null;
    increaseMarginView.setOnClickListener(null);
    increaseMarginView = null;
    reduceLineSpacingView.setOnClickListener(null);
    reduceLineSpacingView = null;
    increaseLineSpacingView.setOnClickListener(null);
    increaseLineSpacingView = null;
    alignLeftView.setOnClickListener(null);
    alignLeftView = null;
    alignJustifyView.setOnClickListener(null);
    alignJustifyView = null;
    alignRightView.setOnClickListener(null);
    alignRightView = null;
  }
}
