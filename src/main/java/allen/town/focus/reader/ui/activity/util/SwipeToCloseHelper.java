/*
 * A headless fragment that attach() adds at most once per activity, passing the edge-only-swipe
 * choice as an argument. Once the activity is created, the fragment finds the activity's sliding
 * pane layout and its background view. It applies the edge-only setting and a transparent fade,
 * then listens to the pane: sliding fades the background out, and a fully closed pane finishes the
 * activity.
 */
package allen.town.focus.reader.ui.activity.util;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.widget.PagerEnabledSlidingPaneLayout;
import allen.town.focus.reader.util.BundleBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

// attach this fragment to activity to
// close the activity with SlidingPaneLayout's swipe gesture
public class SwipeToCloseHelper extends Fragment {

	private static final String FRAGMENT_TAG =
			SwipeToCloseHelper.class.getCanonicalName();

	public static void attach(
			AppCompatActivity activity, boolean edgeOnlySwipe) {
		// Checking the tag first means a repeat call adds no second helper.
		if ((SwipeToCloseHelper) activity.getSupportFragmentManager()
				.findFragmentByTag(FRAGMENT_TAG) == null) {
			Fragment fragment = new SwipeToCloseHelper();
			Bundle args = BundleBuilder.create()
					.addBoolean("erg_edge_only_swipe", edgeOnlySwipe).getBundle();
			fragment.setArguments(args);

			FragmentTransaction ft =
					activity.getSupportFragmentManager().beginTransaction();
			ft.add(fragment, FRAGMENT_TAG).commit();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		boolean edgeOnlySwipe = (getArguments() != null)
				&& getArguments().getBoolean("erg_edge_only_swipe", false);
		// Both ids must exist in the activity layout; if the pane is missing, spl is null and the
		// next call throws.
		final View background = getActivity().findViewById(R.id.sliding_background);
		PagerEnabledSlidingPaneLayout spl =
				(PagerEnabledSlidingPaneLayout) getActivity().findViewById(R.id.sliding_container2);
		spl.setEdgeOnlySwipe(edgeOnlySwipe);
		// A fully transparent fade color, so the pane is not dimmed while it slides.
		spl.setSliderFadeColor(0x00000000);
		spl.setPanelSlideListener(new SlidingPaneLayout.SimplePanelSlideListener() {

			@Override
			public void onPanelClosed(View panel) {
				// getActivity is null once detached; a pane slid fully away (closed) finishes the
				// activity with no exit animation.
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
					activity.overridePendingTransition(0, 0);
				}
			}

			@Override
			public void onPanelSlide(View panel, float slideOffset) {
				// The offset runs from 0 to 1, so 0.25 gives the background an alpha of 0.75.
				background.setAlpha(1 - slideOffset);
			}
		});
	}
}
