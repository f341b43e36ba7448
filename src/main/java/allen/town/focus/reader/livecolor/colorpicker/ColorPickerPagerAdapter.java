/*
 * Shows two pages of a color picker dialog, a palette page and an RGB page, in a ViewPager. It
 * creates no views: each page is a child that already exists in the pager's layout and is looked
 * up by ID, and page titles come from string resources held by the activity.
 */
package allen.town.focus.reader.livecolor.colorpicker;

import allen.town.focus.reader.R;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

/**
 * The page count is fixed at two, and positions 0 and 1 must match the cases in instantiateItem
 * and getPageTitle.
 */
public class ColorPickerPagerAdapter extends PagerAdapter {

    private Activity activity;

    public ColorPickerPagerAdapter(Activity activity) {
        // The activity is kept only so that getPageTitle can read string resources.
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Object instantiateItem(ViewGroup parent, int position) {
        // Position 0 is the view with ID palette and position 1 is the view with ID rgb. The
        // returned view also serves as the page key passed to isViewFromObject.
        switch (position) {
            case 0:
                return parent.findViewById(R.id.palette);
            case 1:
                return parent.findViewById(R.id.rgb);
            default:
                return parent.findViewById(0);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // The page key is the page view itself, so an identity check is enough.
        return (view == (View) o);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getString(R.string.title_palette);
            case 1:
                return activity.getString(R.string.title_rgb);
            default:
                return activity.getString(0);
        }
    }
}
