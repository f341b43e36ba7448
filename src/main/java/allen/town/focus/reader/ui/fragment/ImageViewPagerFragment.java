/*
 * Shows a swipeable gallery of images, one child page per URL, opening on the page whose URL
 * matches the one passed in. newInstance packs the start URL, the source bounds and the URL list
 * into arguments, and onCreate unpacks them. onViewCreated then picks the start index and builds
 * the adapter, so refreshCurrentImage can only work once the view exists. The adapter remembers
 * whichever page the pager last made primary, so the host can tell that page to animate its exit.
 */
package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;

import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ImageViewPagerFragment extends Fragment {

	private String url;
	/**
	 * Screen rectangle the initial image animates from; only the page at the start index receives
	 * it.
	 */
	public RectF bounds;
	public ArrayList<String> imageUrls = new ArrayList<>();

	private ViewPager viewPager;
	private ImageFragmentPagerAdapter pagerAdapter;

	/**
	 * The list is stored as a Serializable, so onCreate has to cast it back to an ArrayList.
	 */
	public static Fragment newInstance (String url, RectF bounds, ArrayList<String> images) {
		Fragment fragment = new ImageViewPagerFragment();
		Bundle state = new Bundle();
		state.putString("url", url);
		state.putParcelable("rect", bounds);
		state.putSerializable("image_list", images);
		fragment.setArguments(state);
		return fragment;
	}

	/**
	 * pagerAdapter is only set in onViewCreated. Nothing happens if no page has been made primary
	 * yet.
	 */
	public void refreshCurrentImage () {
		if (pagerAdapter.getCurrentFragment() != null) {
			pagerAdapter.getCurrentFragment().animateExit(true);
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getArguments().getString("url");
		bounds = getArguments().getParcelable("rect");
		imageUrls = (ArrayList)getArguments().getSerializable("image_list");
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_image_view_pager, container, false);
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		viewPager = view.findViewById(R.id.view_pager);
		// The start index must be known before the adapter is built, because the adapter uses it
		// to decide which page gets the bounds.
		int initialIndex = getCurrentIndex();
		pagerAdapter = new ImageFragmentPagerAdapter(initialIndex, getChildFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(initialIndex);
	}

	/**
	 * indexOf gives -1 when the URL is not in a non-empty list; for example, url "b" with list
	 * ["a","c"] gives -1. An empty url or an empty or null list gives 0.
	 */
	private int getCurrentIndex () {
		if (!TextUtils.isEmpty(url) && imageUrls != null && imageUrls.size() > 0) return imageUrls.indexOf(url);
		return 0;
	}

	public class ImageFragmentPagerAdapter extends FragmentPagerAdapter {

		private int initialIndex;
		private ImageFragment currentFragment;

		public ImageFragmentPagerAdapter (int initialIndex, @NonNull FragmentManager fm) {
			super(fm);
			this.initialIndex = initialIndex;
		}

		public ImageFragment getCurrentFragment () {
			return currentFragment;
		}

		@Override
		public int getCount () {
			return imageUrls.size();
		}

		@NonNull
		@Override
		public Fragment getItem (int position) {
			// Only the initially shown page animates in from the source bounds
			return ImageFragment.newInstance(imageUrls.get(position), initialIndex == position ? bounds : null);
		}

		@Override
		public void setPrimaryItem (ViewGroup container, int position, Object object) {
			// The pager calls this each time the visible page settles, so currentFragment follows
			// the page the user is on.
			currentFragment = (ImageFragment)object;
			super.setPrimaryItem(container, position, object);
		}
	}

}
