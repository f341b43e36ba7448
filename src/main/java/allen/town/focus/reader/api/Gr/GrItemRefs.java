/*
 * A plain bean for one item reference in a GrItemsIds page: an item id, the stream ids it belongs
 * to, and a long timestampUsec. Every field is set and read through accessors with no validation.
 */
package allen.town.focus.reader.api.Gr;

import androidx.annotation.Keep;

import java.util.List;

@Keep
public class GrItemRefs {
	private String id;
	private List<String> directStreamIds;
	private long timestampUsec;

	public List<String> getDirectStreamIds() {
		return directStreamIds;
	}

	public String getId() {
		return id;
	}

	public long getTimestampUsec() {
		return timestampUsec;
	}

	public void setDirectStreamIds(List<String> directStreamIds) {
		this.directStreamIds = directStreamIds;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTimestampUsec(long timestampUsec) {
		this.timestampUsec = timestampUsec;
	}

}
