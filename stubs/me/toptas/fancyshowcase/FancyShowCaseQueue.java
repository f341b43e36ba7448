// Stand-in for the fancyshowcaseview library (not served): shows its showcase views one after another.
package me.toptas.fancyshowcase;

import java.util.ArrayDeque;
import java.util.Queue;

public class FancyShowCaseQueue {
    private final Queue<FancyShowCaseView> views = new ArrayDeque<>();
    private OnCompleteListener completeListener;
    private FancyShowCaseView current;

    public interface OnCompleteListener {
        void onComplete();
    }

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        views.add(view);
        return this;
    }

    /** Called once the last view of the queue has been dismissed. */
    public void setCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    /** Shows the next view; after the last one the complete listener runs. */
    public void show() {
        if (current != null) {
            return;
        }
        showNext();
    }

    private void showNext() {
        current = views.poll();
        if (current == null) {
            if (completeListener != null) {
                completeListener.onComplete();
            }
            return;
        }
        current.setDismissListener(this::showNext);
        current.show();
    }
}
