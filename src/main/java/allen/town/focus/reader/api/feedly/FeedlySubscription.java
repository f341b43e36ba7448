/*
 * Subscription model with a category list, in which every setter returns its own object. Calls can
 * therefore be chained to build a subscription and its categories in one expression.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class FeedlySubscription {

	@Keep
	public static class Categories {

		private String label;

		private String id;

		public String getId() {
			return id;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Returning this lets id and label be set in one chained expression, for example new
		 * Categories().setId(a).setLabel(b).
		 */
		public Categories setId(String id) {
			this.id = id;
			return this;
		}

		public Categories setLabel(String label) {
			this.label = label;
			return this;
		}

	}

	private List<Categories> categories;
	private String id;
	private String title;

	public List<Categories> getCategories() {
		return categories;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The list is stored as given and returned as is by getCategories.
	 */
	public FeedlySubscription setCategories(List<Categories> categories) {
		this.categories = categories;
		return this;
	}

	public FeedlySubscription setId(String id) {
		this.id = id;
		return this;
	}

	public FeedlySubscription setTitle(String title) {
		this.title = title;
		return this;
	}
}
