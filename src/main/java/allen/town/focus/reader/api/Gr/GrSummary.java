/*
 * Gson model of a summary object, holding its content string.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

@Keep
public class GrSummary {
	private String content;

	public String getContent() {
		return content;
	}
}
