/*
 * Gson model of an origin object, holding its streamId.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

@Keep
public class GrOrigin {
	private String streamId;

	public String getStreamId() {
		return streamId;
	}
}
