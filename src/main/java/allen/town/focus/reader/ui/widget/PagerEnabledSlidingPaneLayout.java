package allen.town.focus.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * SlidingPaneLayout used for swipe-to-close (SwipeToCloseHelper). A right swipe over a child that
 * can still scroll that way (a ViewPager, a horizontal list) stays with the child. With edge-only
 * swipe, the covering pane starts sliding only from a touch near the left edge. In this library
 * version "open" is the pane covering the screen, so it starts open and a swipe closes it.
 */
public class PagerEnabledSlidingPaneLayout extends SlidingPaneLayout {

    private static final int EDGE_SIZE_DP = 32;

    private boolean edgeOnlySwipe;
    private boolean blocked;
    private boolean laidOut;
    private float downX;
    private final float edgeSize;

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setEdgeOnlySwipe(boolean edgeOnlySwipe) {
        this.edgeOnlySwipe = edgeOnlySwipe;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Opened on the first layout: a focus change before it (outside touch mode) resets the
        // open state asked for earlier.
        if (!laidOut) {
            laidOut = true;
            openPane();
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                blocked = edgeOnlySwipe && isOpen() && downX > edgeSize;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (ev.getX() - downX);
                if (!blocked && isOpen() && dx > 0
                        && canScroll(this, false, dx, (int) ev.getX(), (int) ev.getY())) {
                    blocked = true;
                }
                break;
        }
        return !blocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (blocked) {
            return false;
        }
        return super.onTouchEvent(ev);
    }
}
