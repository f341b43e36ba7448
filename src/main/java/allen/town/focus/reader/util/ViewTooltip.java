/*
 * Shows a view's content description as a Toast on long click, centred horizontally on the view
 * and placed just above it, or below it when there is no room above.
 */
package allen.town.focus.reader.util;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

public class ViewTooltip {
    public static void attachTooltip(final View view) {
        view.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View view) {
                return ViewTooltip.showTooltip(view, view.getContentDescription());
            }
        });
    }

    /**
     * Returns false for empty text, so the long click is not consumed and other handling can
     * proceed.
     */
    public static boolean showTooltip(View v, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        } else {
            int[] screenPos = new int[2];
            Rect displayFrame = new Rect();
            v.getLocationOnScreen(screenPos);
            v.getWindowVisibleDisplayFrame(displayFrame);
            Context context = v.getContext();
            int width = v.getWidth();
            int height = v.getHeight();
            int midy = screenPos[0] + width / 2;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // The toast height is assumed to be 48dp; when the view's top is closer than that to
            // the screen top, the toast goes below the view, otherwise above it. The x offset is
            // relative to the screen centre: a view centred at 300px on a 1080px screen gives 300
            // - 540 = -240.
            int estimatedToastHeight = (int)(48.0F * context.getResources().getDisplayMetrics().density);
            Toast cheatSheet = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            int bottomMargin = screenPos[1];
            if (bottomMargin < estimatedToastHeight) {
                cheatSheet.setGravity(49, midy - screenWidth / 2, bottomMargin - displayFrame.top + height);
            } else {
                cheatSheet.setGravity(49, midy - screenWidth / 2, bottomMargin - displayFrame.top - estimatedToastHeight);
            }


            cheatSheet.show();
            return true;
        }
    }
}
