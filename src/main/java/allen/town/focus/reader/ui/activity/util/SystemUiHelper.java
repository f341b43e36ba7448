package allen.town.focus.reader.ui.activity.util;

import android.app.Activity;
import android.view.View;

/**
 * Helper class for showing and hiding system UI elements.
 * Usage: use {@link #create(android.app.Activity, android.view.View, int)} to create
 * an instance. The returned object is an {@link ImmersiveSystemUiHelper}.
 */
public abstract class SystemUiHelper {

	/**
	 * Hide status bar.
	 */
	public static final int FLAG_FULLSCREEN = 0x02;

	/**
	 * Hide navigation bar.
	 */
	public static final int FLAG_HIDE_NAVIGATION = 0x04;

	protected Activity activity;
	protected View view;
	protected int flags;

	/**
	 * Never null: it starts as the no-op listener, so callbacks need no null check.
	 */
	protected UiVisibilityListener listener = NO_OP_LISTENER;

	/**
	 * Shared by all instances; it ignores every callback.
	 */
	private static UiVisibilityListener NO_OP_LISTENER = new UiVisibilityListener() {
		@Override
		public void onVisibilityChanged(boolean visible) {

		}
	};

	public interface UiVisibilityListener {
		/**
		 * Called when the UI visibility of the system changed.
		 */
		void onVisibilityChanged(boolean visible);
	}

	/**
	 * Fields are stored as given; subclasses read flags to build their masks.
	 */
	protected SystemUiHelper(Activity activity, View view, int flags) {
		this.activity = activity;
		this.view = view;
		this.flags = flags;
	}

	/**
	 * Create a new instance of SystemUiHelper.
	 * @param activity The activity which show or hide system ui elements
	 * @param view The main content view of the activity
	 * @param level Desired flags, a combination of {@link #FLAG_FULLSCREEN} and
	 *        {@link #FLAG_HIDE_NAVIGATION}
	 */
	public static SystemUiHelper create(Activity activity, View view, int level) {
		// Always returns the immersive variant, whatever flags are passed.
		return new ImmersiveSystemUiHelper(activity, view, level);

	}

	/**
	 * Add a UiVisibilityListener which listens system UI visibility change with a
	 * callback.
	 */
	public void setListener(UiVisibilityListener listener) {
		// Null restores the no-op listener instead of storing null.
		if (listener == null) {
			listener = NO_OP_LISTENER;
		}
		this.listener = listener;
	}

	/**
	 * Starts listening to system UI visibility changes of the view.
	 */
	public abstract void apply();
}
