// Stand-in for the flipboard bottomsheet library (not served): a FrameLayout that shows one sheet view at its bottom over a shade.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomSheetLayout extends FrameLayout {
    private static final int SHADE_COLOR = Color.argb(0x66, 0, 0, 0);

    private final View shade;
    private View sheetView;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        shade = new View(context);
        shade.setBackgroundColor(SHADE_COLOR);
        shade.setOnClickListener(v -> dismissSheet());
    }

    /** Shows the view as the sheet, replacing any sheet shown now. */
    public void showWithSheetView(View view) {
        if (sheetView != null) {
            dismissSheet();
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        addView(shade, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams given = view.getLayoutParams();
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                given != null && given.height != ViewGroup.LayoutParams.MATCH_PARENT
                        ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        addView(view, params);
        view.setClickable(true);
        sheetView = view;
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /** Removes the sheet and its shade; nothing happens when no sheet is shown. */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        removeView(shade);
        sheetView = null;
    }
}
