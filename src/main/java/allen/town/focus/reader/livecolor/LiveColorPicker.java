/*
 * Builds and runs the accent colour dialog, which has a preset palette page and a custom RGB page
 * with seek bars and a hex field. Every edit is saved straight to preferences through
 * saveAccentColor, which notifies ColorNotifier under the accent key, and the dialog's own preview
 * listener redraws the swatch, seek bar tints and tab colours in response. The static context must
 * be set through setContext before any accent, theme or dialog call, because those methods read
 * preferences and inflate views through it. inactiveTextColor and backgroundColor are shared
 * statics that each showColorPicker call overwrites.
 */
package allen.town.focus.reader.livecolor;

import allen.town.focus.reader.MyApp;
import allen.town.focus.reader.R;
import allen.town.focus.reader.livecolor.colorpicker.ColorPickerPagerAdapter;
import allen.town.focus.reader.livecolor.colorpicker.ColorPickerPalette;
import allen.town.focus.reader.livecolor.colorpicker.ColorPickerSwatch;
import allen.town.focus.reader.livecolor.view.LiveEditText;
import allen.town.focus.reader.livecolor.view.LiveSeekBar;
import allen.town.focus.reader.livecolor.view.LiveTextView;
import allen.town.focus.reader.util.ThemeUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public abstract class LiveColorPicker {
    /**
     * Shared by most methods here in place of a passed-in context, including inflating the dialog
     * layout, even though the Dialog itself is built from the activity.
     */
    public static Context context;
    public static int inactiveTextColor;
    public static int backgroundColor;
    public static int defaultColor = Color.WHITE;
    /**
     * Each row is a family of shades, and index 5 of a row is its primary colour, so every row
     * needs at least six entries. Row 17 holds twelve values and the others ten.
     */
    public static final int[][] palettes = new int[][]{
        {-139044, -410181, -616056, -824224, -1552832, -1762269, -2287331, -3139818, -3927023, -5238262},
        {-203540, -476208, -749647, -1023342, -1294214, -1499549, -2614432, -4056997, -5434281, -7860657},
        {-793099, -1982745, -3238952, -4560696, -5552196, -6543440, -7461718, -8708190, -9823334, -11922292},
        {-1185802, -3029783, -5005861, -6982195, -8497214, -10011977, -10603087, -11457112, -12245088, -13558894},
        {-1512714, -3814679, -6313766, -8812853, -10720320, -12627531, -13022805, -13615201, -14142061, -15064194},
        {-1578499, -3089921, -5259265, -7231489, -9203714, -11110404, -11637521, -12230946, -12889906, -14010703},
        {-1968642, -4987396, -8268550, -11549705, -14043402, -16537100, -16540699, -16611119, -16615491, -16689253},
        {-2033670, -5051406, -8331542, -11677471, -14235942, -16728876, -16732991, -16738393, -16743537, -16752540},
        {-2034959, -5054501, -8336444, -11684180, -14244198, -16738680, -16742021, -16746133, -16750244, -16757440},
        {-3082034, -6035036, -9251470, -12403391, -13914325, -14312668, -16085240, -16089593, -16421120, -15903998},
        {-919319, -2298424, -3808859, -5319295, -6501275, -7617718, -8604862, -9920712, -11171025, -13407970},
        {-394265, -985917, -1642852, -2300043, -2825897, -3285959, -4142541, -5262293, -6382300, -8227049},
        {-537, -1596, -2659, -3722, -4520, -5317, -141259, -278483, -415707, -688361},
        {-1823, -4941, -8062, -10929, -13784, -16121, -19712, -24576, -28928, -37120},
        {-3104, -8014, -13184, -18611, -22746, -26624, -291840, -689152, -1086464, -1683200},
        {-267801, -13124, -21615, -30107, -36797, -43230, -765666, -1684967, -2604267, -4246004},
        {-1053719, -2634552, -4412764, -6190977, -7508381, -8825528, -9614271, -10665929, -11652050, -12703965},
        {-328966, -657931, -1118482, -2039584, -4342339, -6381922, -9079435, -10395295, -12434878, -14606047,
            -16777216, -1},
        {-1249295, -1249295, -5194043, -7297874, -8875876, -10453621, -11243910, -12232092, -13154481, -14273992}
    };

    // the middle shade of each palette
    public static final int[] primaryColors = new int[]{
        palettes[0][5],
        palettes[1][5],
        palettes[2][5],
        palettes[3][5],
        palettes[4][5],
        palettes[5][5],
        palettes[6][5],
        palettes[7][5],
        palettes[8][5],
        palettes[9][5],
        palettes[10][5],
        palettes[11][5],
        palettes[12][5],
        palettes[13][5],
        palettes[14][5],
        palettes[15][5],
        palettes[16][5],
        palettes[17][5],
        palettes[18][5],
    };

    /**
     * The same value as primaryColors[9].
     */
    public static final int defaultAccent = palettes[9][5];

    public static int getAccentColor() {
        return ThemeUtils.getAccentColor(context);
    }

    /**
     * Returns the first row containing the exact colour, so tapping a primary swatch opens its own
     * family. A colour found in no row yields the primary list instead.
     */
    public static int[] findPalette(int color) {
        for (int[] palette : palettes) {
            for (int swatch : palette) {
                if (color == swatch) {
                    return palette;
                }
            }
        }
        return primaryColors;
    }

    /**
     * Example: palettes[2][8] maps to palettes[2][5]. A colour found in no row is returned
     * unchanged, so custom RGB colours act as their own primary.
     */
    public static int toPrimaryColor(int color) {
        for (int i = 0; i < palettes.length; i++) {
            for (int j = 0; j < palettes[i].length; j++) {
                if (color == palettes[i][j]) {
                    return primaryColors[i];
                }
            }
        }
        return color;
    }

    /**
     * Does nothing when either argument is null.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void setContext(Context context) {
        LiveColorPicker.context = context;
    }

    public static boolean isDarkMode() {
        return MyApp.getPrefs(context).currentTheme.getValue().isDark();
    }

    /**
     * Persists first so that listeners reading getAccentColor during the notification see the new
     * value.
     */
    public static void saveAccentColor(int color) {
        MyApp.getPrefs(context).customColor.setValue(color);
        ColorNotifier.notifyListeners(LivePreference.ACCENT.getKey());
    }

    /**
     * Page 0 is the palette tab and page 1 the custom tab; the active tab is drawn in the accent
     * colour.
     */
    public static void updateTabColors(PickerViews views, int currentItem) {
        views.paletteTab.setTextColor(currentItem == 0 ? getAccentColor() : inactiveTextColor);
        views.customTab.setTextColor(currentItem == 1 ? getAccentColor() : inactiveTextColor);
    }

    public static void showColorPicker(Activity activity, final int textColor, final int backgroundColor, final ColorSelectedListener listener) {
        // The hex string's first two digits, the alpha byte, are dropped so that parseColor
        // returns an opaque colour. For example, 0x80FF0000 becomes "ff0000" and then opaque red.
        // This relies on the hex string having eight digits, which holds when alpha is at least
        // 0x10.
        inactiveTextColor = Color.parseColor("#" + Integer.toHexString(textColor).substring(2));
        // Must be assigned before PickerViews is constructed, because its constructor paints the
        // root view with this field.
        LiveColorPicker.backgroundColor = Color.parseColor("#" + Integer.toHexString(backgroundColor).substring(2));
        final Dialog dialog = new Dialog(activity);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_color_picker, null, false);
        final PickerViews pickerViews = new PickerViews(view);

        pickerViews.paletteTab.setOnClickListener(v -> pickerViews.pager.setCurrentItem(0));
        pickerViews.customTab.setOnClickListener(v -> pickerViews.pager.setCurrentItem(1));

        // Create an adapter to bind the tabs
        pickerViews.pager.setAdapter(new ColorPickerPagerAdapter(activity));
        // With two pages, a limit of one keeps both pages alive while swiping.
        pickerViews.pager.setOffscreenPageLimit(1);

        pickerViews.pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                updateTabColors(pickerViews, position);
            }
        });

        // This is the current accent's family head, used to mark the first-level grid and to
        // choose the opening page.
        int primaryColor = toPrimaryColor(getAccentColor());
        // The first level shows one swatch per family. Tapping a swatch re-initialises the same
        // palette view with that family's shades and a second listener, so two taps are needed to
        // choose a preset.
        pickerViews.palette.init(primaryColors.length, 4, new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                pickerViews.palette.init(
                    findPalette(color).length, 4, new ColorPickerSwatch.OnColorSelectedListener() {
                        @Override
                        public void onColorSelected(int color) {
                            // A shade tap saves, reports to the caller and closes the dialog.
                            saveAccentColor(color);
                            if (listener != null) {
                                listener.onColorSelected(color);
                            }
                            dialog.dismiss();
                        }
                    });
                pickerViews.palette.drawPalette(findPalette(color), getAccentColor());
            }
        });
        pickerViews.palette.drawPalette(primaryColors, primaryColor);
        // The custom page opens when the accent is its own primary. Example: a custom colour
        // 0x123456 is in no row, so toPrimaryColor returns it unchanged and page 1 opens. An
        // accent of palettes[4][2] maps to palettes[4][5], which differs, so page 0 opens.
        if (primaryColor == getAccentColor()) {
            pickerViews.pager.setCurrentItem(1);
        } else {
            pickerViews.pager.setCurrentItem(0);
        }

        SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the moved bar's channel comes from progress; the other two channels come
                // from the saved accent, and Color.rgb always yields an opaque colour.
                int color = Color.rgb(
                    seekBar == pickerViews.redSeekBar ? progress : Color.red(getAccentColor()),
                    seekBar == pickerViews.greenSeekBar ? progress : Color.green(getAccentColor()),
                    seekBar == pickerViews.blueSeekBar ? progress : Color.blue(getAccentColor()));
                if (seekBar == pickerViews.redSeekBar) {
                    pickerViews.redValue.setText(String.valueOf(progress));
                }
                if (seekBar == pickerViews.greenSeekBar) {
                    pickerViews.greenValue.setText(String.valueOf(progress));
                }
                if (seekBar == pickerViews.blueSeekBar) {
                    pickerViews.blueValue.setText(String.valueOf(progress));
                }
                // Saving on every progress step makes the preview and tints update live through
                // the ColorNotifier listener.
                saveAccentColor(color);
                String hex = Integer.toHexString(color);
                // The hex field's change listener is switched off while its text is rewritten, so
                // the seek bars are not driven back from their own output.
                pickerViews.hexEditText.setTextChangedListenerEnabled(false);
                // Keeps the last six hex digits, dropping the alpha pair; for opaque colours the
                // hex string has eight digits.
                pickerViews.hexEditText.setText(hex.substring(hex.length() > 6 ? hex.length() - 6 : 0));
                pickerViews.hexEditText.setTextColor(inactiveTextColor);
                pickerViews.hexEditText.setTextChangedListenerEnabled(true);
                pickerViews.errorIcon.setVisibility(View.INVISIBLE);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Progress changes only save the colour; the caller hears about it once, when the
            // touch ends.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onColorSelected(getAccentColor());
                }
            }
        };

        // Registering runs the callback at once, so the preview and tints are set up before the
        // dialog shows, and again on every later saveAccentColor.
        ColorNotifier.addListener(LivePreference.ACCENT.getKey(), pickerViews.preview, new AccentChangeListener() {
            @Override
            public void onChanged(String key) {
                pickerViews.preview.setBackgroundColor(getAccentColor());

                LiveSeekBar.applyTint(pickerViews.redSeekBar, context.getResources());
                LiveSeekBar.applyTint(pickerViews.greenSeekBar, context.getResources());
                LiveSeekBar.applyTint(pickerViews.blueSeekBar, context.getResources());

                updateTabColors(pickerViews, pickerViews.pager.getCurrentItem());
            }
        });

        // Listeners are attached before the initial setProgress calls so that those calls, when
        // they change a bar's value, fill the value labels and the hex field.
        pickerViews.redSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        pickerViews.greenSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        pickerViews.blueSeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);

        // Each call rebuilds the colour from the accent's own channels, so these calls re-save the
        // current accent rather than changing it.
        pickerViews.redSeekBar.setProgress(Color.red(getAccentColor()));
        pickerViews.greenSeekBar.setProgress(Color.green(getAccentColor()));
        pickerViews.blueSeekBar.setProgress(Color.blue(getAccentColor()));

        String hex = Integer.toHexString(getAccentColor());

        // The hex field starts with the accent's six RGB digits.
        pickerViews.hexEditText.setText(hex.substring(hex.length() > 6 ? hex.length() - 6 : 0));
        pickerViews.hexEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
                if (action != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                pickerViews.hexEditText.clearFocus();
                hideKeyboard(context, pickerViews.hexEditText);
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }
        });

        pickerViews.hexEditText.setTextChangedListener(new LiveEditText.OnTextChangedListener() {
            @Override
            public void onTextChanged(CharSequence charSequence) {
                // Only exactly six digits are parsed; any other length shows the error icon and
                // leaves the accent as it is.
                if (charSequence.length() == 6) {
                    int color = Color.parseColor("#" + charSequence.toString());
                    pickerViews.errorIcon.setVisibility(View.INVISIBLE);
                    // Setting the bars one by one saves intermediate colours. Red is changed first
                    // with the old green and blue, then green, then blue, and the last save is the
                    // typed colour.
                    if (color != getAccentColor()) {
                        pickerViews.redSeekBar.setProgress(Color.red(color));
                        pickerViews.greenSeekBar.setProgress(Color.green(color));
                        pickerViews.blueSeekBar.setProgress(Color.blue(color));
                    }
                } else {
                    pickerViews.errorIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        // Show Dialog
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Holds the dialog's child views, looked up once from the inflated layout and shared by the
     * listeners in showColorPicker.
     */
    public static class PickerViews {
        TextView paletteTab;
        TextView customTab;
        ViewPager pager;
        ColorPickerPalette palette;
        View preview;
        SeekBar redSeekBar;
        LiveTextView redValue;
        SeekBar greenSeekBar;
        LiveTextView greenValue;
        SeekBar blueSeekBar;
        LiveTextView blueValue;
        LiveEditText hexEditText;
        ImageView errorIcon;

        public PickerViews(View view) {
            view.setBackgroundColor(backgroundColor);
            paletteTab = (TextView) view.findViewById(R.id.tab_1);
            customTab = (TextView) view.findViewById(R.id.tab_2);
            pager = (ViewPager) view.findViewById(R.id.pager);
            palette = (ColorPickerPalette) view.findViewById(R.id.palette);
            preview = view.findViewById(R.id.preview);
            redSeekBar = (SeekBar) view.findViewById(R.id.red);
            redValue = (LiveTextView) view.findViewById(R.id.red_value);
            greenSeekBar = (SeekBar) view.findViewById(R.id.green);
            greenValue = (LiveTextView) view.findViewById(R.id.green_value);
            blueSeekBar = (SeekBar) view.findViewById(R.id.blue);
            blueValue = (LiveTextView) view.findViewById(R.id.blue_value);
            hexEditText = (LiveEditText) view.findViewById(R.id.hex);
            errorIcon = (ImageView) view.findViewById(R.id.error);
        }
    }

    /**
     * Receives a colour when a preset shade is tapped or when a seek bar drag ends.
     */
    public interface ColorSelectedListener {
        void onColorSelected(int color);
    }
}
