package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

/**
 * Body of a category rename: {"label": ...}.
 */
@Keep
public class FeedlyLabel {

	private String label;

	public void setLabel(String label) {
		this.label = label;
	}
}
