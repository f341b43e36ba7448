package allen.town.focus.reader.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.View;

/**
 * Slides a bottom bar in or out.
 */
public class AnimUtils {

	/**
	 * show slides view up from below its place and makes it VISIBLE; otherwise it slides down and
	 * ends GONE.
	 */
	public static void animateVisibility(boolean show, View view, Context context) {
		long duration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		view.animate().cancel();
		if (show) {
			if (view.getHeight() > 0) {
				view.setTranslationY(view.getHeight());
			}
			view.setVisibility(View.VISIBLE);
			view.animate().translationY(0).setDuration(duration).setListener(null);
		} else {
			view.animate().translationY(view.getHeight()).setDuration(duration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							view.setVisibility(View.GONE);
							view.setTranslationY(0);
						}
					});
		}
	}
}
