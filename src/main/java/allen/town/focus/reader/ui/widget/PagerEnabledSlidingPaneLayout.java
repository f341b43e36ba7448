package allen.town.focus.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.slidingpanelayout.widget.SlidingPaneLayout;

/**
 * SlidingPaneLayout used for swipe-to-close (SwipeToCloseHelper). A right swipe over a child that
 * can still scroll that way (a ViewPager, a horizontal list) stays with the child. With edge-only
 * swipe, a closed pane starts sliding only from a touch near the left edge.
 */
public class PagerEnabledSlidingPaneLayout extends SlidingPaneLayout {

    private static final int EDGE_SIZE_DP = 32;

    private boolean edgeOnlySwipe;
    private boolean blocked;
    private float downX;
    private final float edgeSize;

    public PagerEnabledSlidingPaneLayout(Context context) {
        this(context, null);
    }

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerEnabledSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        edgeSize = EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setEdgeOnlySwipe(boolean edgeOnlySwipe) {
        this.edgeOnlySwipe = edgeOnlySwipe;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                blocked = edgeOnlySwipe && !isOpen() && downX > edgeSize;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (ev.getX() - downX);
                if (!blocked && !isOpen() && dx > 0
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
