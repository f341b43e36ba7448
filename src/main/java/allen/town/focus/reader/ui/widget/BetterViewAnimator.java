/*
 * A ViewAnimator that cross-fades between its children using the platform fade-in and fade-out
 * animations, which both constructors install.
 */
package allen.town.focus.reader.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

public class BetterViewAnimator extends ViewAnimator {

    public BetterViewAnimator(Context context) {
        super(context);
        initAnimations();
    }

    public BetterViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAnimations();
    }

    private void initAnimations() {
        setInAnimation(getContext(), android.R.anim.fade_in);
        setOutAnimation(getContext(), android.R.anim.fade_out);
    }

    @Override
    public void setDisplayedChild(int whichChild) {
        // Skips the call when the requested child is already shown, so repeating the current index
        // does not replay the fade.
        if (getDisplayedChild() != whichChild) {
            super.setDisplayedChild(whichChild);
        }
    }
}
