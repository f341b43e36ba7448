/*
 * Gson model of a link object; its one field is href.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

@Keep
public class GrAlternate {
	private String href;

	public String getHref() {
		return href;
	}
}
