/*
 * Shows a dialog of reader style controls (font, font size, line spacing, margin, alignment and
 * theme) that write straight into the preferences from MyApp.getPrefs. onCreateDialog must run
 * first: it fetches the preference objects, inflates the layout and calls ButterKnife.bind, which
 * creates StyleDialog_ViewBinding to fill the view fields and route button clicks to the handler
 * methods below. Each handler reads a preference and writes back a stepped or fixed value, so
 * changes are saved on each tap and the dialog has no confirm button. The font spinner is fed by
 * FontSelectorAdapter, which previews each font in its own typeface.
 */
package allen.town.focus.reader.ui.dialog;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.settings.ArticleAlignment;
import allen.town.focus.reader.settings.FontCache;
import allen.town.focus.reader.settings.FontFamily;
import allen.town.focus.reader.settings.Prefs;
import allen.town.focus.reader.settings.Preference2;
import allen.town.focus.reader.settings.RangePreference;
import allen.town.focus.reader.ui.adapter.InflatingBaseAdapter;
import allen.town.focus.reader.util.ThemeUtils;
import allen.town.focus_common.util.Logger;
import allen.town.focus.reader.util.UiHelper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.ViewCollections;

import java.util.List;

public class StyleDialog extends AppCompatDialogFragment {
    @BindView(R.id.font_selector)
    Spinner fontSelector;

    /**
     * These nine buttons only get a neutral tint here; their clicks are wired separately, by the
     * same ids, in the binding class.
     */
    @BindViews({R.id.reduce_font_size, R.id.increase_font_size, R.id.reduce_line_spacing,
            R.id.increase_line_spacing, R.id.align_justify, R.id.align_left, R.id.align_right,
            R.id.reduce_margin, R.id.increase_margin})
    List<ImageButton> styleButtons;

    /**
     * Section icons tinted with the theme's primary colour; the list order sets the index that
     * reaches tintIcon as its api argument.
     */
    @BindViews({R.id.font_size_icon, R.id.line_spacing_icon, R.id.font_icon, R.id.choose_theme_iv,
            R.id.margin_icon})
    List<ImageView> icons;

    /**
     * Preference handles filled in onCreateDialog; the click handlers dereference them, so no
     * handler may run before that method.
     */
    public Preference2<FontFamily> fontPref;
    private RangePreference fontSizePref;
    private RangePreference lineSpacingPref;
    private RangePreference marginPref;
    private Preference2<ArticleAlignment> alignmentPref;

    /**
     * @return a rounded background tinted with the theme color
     */
    private Drawable createIconBackground() {
        // 8 dp converted to pixels for the device density; the eight-value array gives each of the
        // four corners an x and a y radius.
        float radius = UiHelper.dpToPx(getContext(), 8.0F);
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(
                new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        // SRC_IN keeps the shape's alpha and replaces its colour, so the whole rounded fill takes
        // the primary colour.
        shapeDrawable.setColorFilter(ThemeUtils.getPrimaryColor(getActivity()), PorterDuff.Mode.SRC_IN);
        return shapeDrawable;
    }

    // Only the icon itself is tinted; the background is not applied
    static void applyTint(Drawable background, @ColorInt int color, ImageView view, int api) {
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void tintIcon(@ColorInt int color, ImageView view, int api) {
        // api is the icon's position in the icons list and is passed through unchanged.
        Drawable background = createIconBackground();
        applyTint(background, color, view, api);
    }

    public static void showDialog(FragmentManager fm) {
        // The dialog gets no tag and no arguments; all of its state comes from preferences when it
        // is created.
        StyleDialog fragment = new StyleDialog();
        fragment.show(fm, null);
    }

    @OnClick
    public void alignJustify() {
        alignmentPref.setValue(ArticleAlignment.JUSTIFY);
    }

    @OnClick
    public void alignLeft() {
        alignmentPref.setValue(ArticleAlignment.LEFT);
    }

    @OnClick
    public void alignRight() {
        alignmentPref.setValue(ArticleAlignment.RIGHT);
    }

    @OnClick
    public void chooseTheme() {
        // Opens the theme picker as a separate dialog on the same fragment manager, leaving this
        // one open behind it.
        new ThemePickerDialog().show(getFragmentManager(), null);
    }

    @OnClick
    public void increaseFontSize() {
        // Steps by 0.1 per tap, e.g. 1.0 becomes 1.1; repeated float additions may not land on
        // exact tenths, and no bound is checked here.
        fontSizePref.setValue(fontSizePref.getValue() + .1f);
    }

    @OnClick
    public void increaseLineSpacing() {
        lineSpacingPref.setValue(lineSpacingPref.getValue() + .1f);
    }

    @OnClick
    public void increaseMargin() {
        // Margin steps by 2.0 per tap, e.g. 16 becomes 18; reduceMargin subtracts the same amount.
        marginPref.setValue(marginPref.getValue() + 2.f);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The five preference fields are set before binding, because the click handlers that
        // ButterKnife.bind wires up dereference them.
        Prefs prefs = MyApp.getPrefs(getActivity());
        fontPref = prefs.articleFont;
        fontSizePref = prefs.articleFontSize;
        lineSpacingPref = prefs.articleLineHeight;
        alignmentPref = prefs.articleAlignment;
        marginPref = prefs.articleMargin;

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because AlertDialog takes the view through setView and provides
        // its own container.
        View view = inflater.inflate(R.layout.dialog_style, null);
        ButterKnife.bind(this, view);

        @ColorInt int themePrimaryColor = ThemeUtils.getPrimaryColor(getContext());

        @ColorInt int textColor = ThemeUtils.getAttrColor(getActivity(), android.R.attr.textColorSecondary);
        // Buttons get the secondary text colour, while the icons below get the theme's primary
        // colour.
        ViewCollections.run(styleButtons, (view1, index) -> view1.setColorFilter(textColor, PorterDuff.Mode.SRC_IN));
        ViewCollections.run(icons, (view1, index) -> tintIcon(themePrimaryColor, view1, index));

        FontSelectorAdapter adapter = new FontSelectorAdapter(getActivity());
        fontSelector.setAdapter(adapter);
        // Assumes each FontFamily's getIndex equals its position in FontFamily.FONTS, since the
        // adapter's getItem reads that list by position.
        fontSelector.setSelection(fontPref.getValue().getIndex());
        fontSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // A pro font needs a purchase only when it differs from the saved font, so
                // reselecting the current font, including the callback a Spinner makes for its
                // starting selection, skips the check.
                if (adapter.getItem(position).isPro() &&
                        !fontPref.getValue().getKey().equals(adapter.getItem(position).getKey())) {
                    // If isPurchase returns false the handler returns before saving, so the
                    // preference keeps its previous font.
                    if (!MyApp.getInstance().isPurchase(getContext(), true))
                        return;
                }
                fontPref.setValue(adapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        AlertDialog ad = new AlertDialog.Builder(getActivity())
                .setView(view)
                .create();
        // Button colours are applied to the AlertDialog before it is handed back to DialogFragment
        // for showing.
        ButtonColorHelper.applyButtonColors(ad);
        return ad;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setCanceledOnTouchOutside(true);
    }

    @OnClick
    public void reduceFontSize() {
        // Subtracts 0.1 per tap, the reverse of increaseFontSize, with no lower bound checked
        // here.
        fontSizePref.setValue(fontSizePref.getValue() - .1f);
    }

    @OnClick
    public void reduceLineSpacing() {
        lineSpacingPref.setValue(lineSpacingPref.getValue() - .1f);
    }

    @OnClick
    public void reduceMargin() {
        marginPref.setValue(marginPref.getValue() - 2.f);
    }

    @OnClick
    public void useCustomFont() {
        // Only shows explanatory text; this handler changes no preference.
        MessageDialog.show(getActivity(), getString(R.string.how_to_use_custom_font));
    }

    /**
     * Lists every entry of FontFamily.FONTS in order, with each item id equal to its position.
     */
    public static class FontSelectorAdapter extends InflatingBaseAdapter<FontFamily> {
        public FontSelectorAdapter(Context context) {
            super(context);
        }

        @Override
        public View createView(LayoutInflater inflater, int position, ViewGroup parent) {
            return inflater.inflate(R.layout.list_item_font_selector, parent, false);
        }

        @Override
        public void bindView(FontFamily item, int position, View view) {
            // The cast holds only while list_item_font_selector has a TextView as its root view.
            TextView textView = (TextView) view;
            textView.setText(item.getName());

            // The two built-in names map to platform typefaces and skip file and asset loading.
            if (item.getName().equals("System")) {
                textView.setTypeface(Typeface.DEFAULT);
            } else if (item.getName().equals("Sans Serif")) {
                textView.setTypeface(Typeface.SANS_SERIF);
            } else {
                // Reuse an already loaded typeface when available
                Typeface tf = (Typeface) FontCache.getCache().get(item.getKey());
                if (tf == null) {
                    try {
                        // External fonts load from a filesystem path, bundled ones from the app's
                        // assets; a typeface loaded here is not stored into FontCache, so a cache
                        // miss loads again on the next bind.
                        tf = item.isExternal() ? Typeface.createFromFile(item.getPath())
                                : android.graphics.Typeface.createFromAsset(getContext().getAssets(), item.getPath());
                    } catch (Exception e) {
                        Logger.debug("createFromAsset failed " + e.toString());
                        // A failed load falls back to sans serif so the row still shows the font
                        // name.
                        tf = Typeface.SANS_SERIF;
                    }
                }
                textView.setTypeface(tf);
            }
        }

        @Override
        public FontFamily getItem(int position) {
            return FontFamily.FONTS.get(position);
        }

        @Override
        public int getCount() {
            return FontFamily.FONTS.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }
}
