package allen.town.focus.reader.ui.fragment;

import allen.town.focus.reader.R;
import allen.town.focus.reader.ui.widget.MultiSwipeRefreshLayout;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

/**
 * Assigns the list and the swipe layout after the base class has bound its own fields. The ids
 * must match R.id.content_list and R.id.swiperefresh in the layout.
 */
public class CategoryFragment_ViewBinding extends BaseListFragment_ViewBinding {
	private CategoryFragment target;
	
	@UiThread
	public CategoryFragment_ViewBinding(CategoryFragment target, View source) {
		super(target, source);
		this.target = target;
		
		target.contentListView = Utils.findRequiredViewAsType(source, R.id.content_list, "field 'contentListView'", RecyclerView.class);
		target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swiperefresh, "field 'swipeRefreshLayout'", MultiSwipeRefreshLayout.class);
	}
}
