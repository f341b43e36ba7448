/*
 * Lays out color swatches as a grid of table rows, with the direction alternating from row to row.
 * A caller first calls init to set the column count, swatch size, click listener and accessibility
 * text formats, and then calls drawPalette with the colors and the selected color. drawPalette
 * builds one ColorPickerSwatch per color, labels it for accessibility, adds it to the current row,
 * and pads the last row with empty spacers so it is as wide as the full rows.
 */
package allen.town.focus.reader.livecolor.colorpicker;

import allen.town.focus.reader.R;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

public class ColorPickerPalette extends TableLayout {

    /**
     * Handed to every swatch that drawPalette creates. Changing it afterwards does not affect
     * swatches already drawn.
     */
    public ColorPickerSwatch.OnColorSelectedListener onColorSelectedListener;

    private int swatchSize;

    private int swatchMargin;
    /**
     * Number of swatches per row, set by init. drawPalette closes a row each time this many items
     * have been added.
     */
    private int columns;

    /**
     * Format strings taking the swatch number as an argument, read from resources in init. The
     * second one is used for the selected color.
     */
    private String swatchDescription;

    private String selectedSwatchDescription;

    public ColorPickerPalette(Context context) {
        super(context);
    }

    public ColorPickerPalette(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    // Odd rows are filled right to left
    private void addSwatchToRow(TableRow tableRow, View view, int rowNumber) {
        // Even rows append at the end and odd rows insert at index 0, so the rows snake back and
        // forth. setSwatchDescription numbers odd rows to match this order.
        if (rowNumber % 2 == 0) {
            tableRow.addView(view);
        } else {
            tableRow.addView(view, 0);
        }
    }

    /**
     * An empty cell with the same size and margins as a swatch, so a padded last row lines up with
     * the full rows above it.
     */
    private ImageView createSpacer() {
        ImageView imageView = new ImageView(getContext());
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(swatchSize, swatchSize);
        layoutParams.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    private ColorPickerSwatch createSwatch(int color, int selectColor) {
        // The check mark is shown only when the color equals the selected color, so each duplicate
        // of the selected color is marked.
        ColorPickerSwatch swatch = new ColorPickerSwatch(getContext(), color, color == selectColor, onColorSelectedListener);
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(swatchSize, swatchSize);
        layoutParams.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        swatch.setLayoutParams(layoutParams);
        return swatch;
    }

    private TableRow createRow() {
        TableRow tableRow = new TableRow(getContext());
        // Centered, so a row with fewer cells than the others would sit in the middle. drawPalette
        // pads rows anyway.
        tableRow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tableRow.setGravity(Gravity.CENTER);
        return tableRow;
    }

    /**
     * Requires init to have run, because it uses columns, the swatch sizes and the description
     * formats. A null array leaves the current views untouched. An empty array clears the palette
     * and adds no rows.
     */
    public void drawPalette(int[] colors, int selectedColor) {
        if (colors != null) {
            this.removeAllViews();
            int tableElements = 0;
            int rowElements = 0;
            int rowNumber = 0;
            TableRow row = createRow();
            for (int color: colors) {
                // tableElements is a 1-based count of swatches so far. rowElements, which is
                // incremented only after the description is set, is the 0-based index within the
                // row.
                tableElements++;
                ColorPickerSwatch swatch = createSwatch(color, selectedColor);
                setSwatchDescription(rowNumber, tableElements, rowElements, color == selectedColor, swatch);
                addSwatchToRow(row, swatch, rowNumber);
                rowElements++;
                if (rowElements == this.columns) {
                    addView(row);
                    row = createRow();
                    rowElements = 0;
                    rowNumber++;
                }
            }
            // Example with 4 columns and 6 colors: row 1 holds two swatches, so two spacers are
            // inserted at index 0. The row then reads, left to right, spacer, spacer, color 6,
            // color 5.
            if (rowElements > 0) {
                while (rowElements != columns) {
                    addSwatchToRow(row, createSpacer(), rowNumber);
                    rowElements++;
                }
                addView(row);
            }
        }
    }

    private void setSwatchDescription(int rowNumber, int tableElements, int rowElements, boolean selected, View swatch) {
        int swatchNumber = tableElements;
        if (rowNumber % 2 != 0) {
            // In odd rows the first swatch placed ends up rightmost. Its number is the last slot
            // of the row, minus its index. With 4 columns, row 1, index 0 gives 2*4-0=8, and index
            // 1 gives 7, which matches the order on screen.
            swatchNumber = ((rowNumber + 1) * columns) - rowElements;
        }
        String description = selected ? String.format(selectedSwatchDescription, Integer.valueOf(swatchNumber)) : String.format(swatchDescription, Integer.valueOf(swatchNumber));
        swatch.setContentDescription(description);
    }

    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener onColorSelectedListener) {
        this.columns = columns;
        Resources res = this.getResources();
        // A size of 1 selects the large dimensions, and any other value selects the small ones.
        if (size == 1) {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_large);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
        } else {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_small);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
        }
        this.onColorSelectedListener = onColorSelectedListener;
        swatchDescription = res.getString(R.string.color_swatch_description);
        selectedSwatchDescription = res.getString(R.string.color_swatch_description_selected);
    }
}
