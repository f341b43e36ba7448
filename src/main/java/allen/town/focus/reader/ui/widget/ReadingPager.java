package allen.town.focus.reader.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * The article pager: a vertical pager for the paged reader (navigation direction 0) or a
 * horizontal ViewPager for the scroll reader. Callers add getView() to their layout.
 */
public class ReadingPager {

    private final ViewPager viewPager;

    private ReadingPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public static ReadingPager createPaged(FragmentActivity activity) {
        return new ReadingPager(new VerticalViewPager(activity));
    }

    public static ReadingPager createScroll(FragmentActivity activity) {
        return new ReadingPager(new ViewPager(activity));
    }

    public View getView() {
        return viewPager;
    }

    public void setAdapter(PagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        viewPager.setCurrentItem(item, smoothScroll);
    }

    public int getCurrentItem() {
        return viewPager.getCurrentItem();
    }

    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public View findViewWithTag(Object tag) {
        return viewPager.findViewWithTag(tag);
    }

    /**
     * ViewPager turned on its side: pages are stacked top to bottom by a page transformer, and
     * touch events reach the pager with x and y exchanged (scaled to the view's size).
     */
    static final class VerticalViewPager extends ViewPager {

        VerticalViewPager(Context context) {
            super(context);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setPageTransformer(true, (page, position) -> {
                // Cancel the horizontal slide and move the page vertically instead.
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(position * page.getHeight());
            });
        }

        /**
         * Exchanges the event's x and y; doing it twice restores the event.
         */
        private MotionEvent swapXY(MotionEvent ev) {
            float width = getWidth();
            float height = getHeight();
            if (width > 0 && height > 0) {
                ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
            }
            return ev;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
            // The children get the event as it came.
            swapXY(ev);
            return intercepted;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(swapXY(ev));
        }
    }
}
