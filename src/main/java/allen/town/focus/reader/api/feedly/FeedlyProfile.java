/*
 * Gson model of a Feedly profile reply, exposed through read-only getters.
 */
package allen.town.focus.reader.api.feedly;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * The v3/profile answer, as far as the account label needs it.
 */
@Keep
public class FeedlyProfile {

	private String id;
	private String email;
	/**
	 * JSON givenName and familyName map to name and lastName. The other fields keep their JSON key
	 * names.
	 */
	@SerializedName("givenName")
	private String name;
	@SerializedName("familyName")
	private String lastName;
	private String twitter;
	private String fullName;

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getLastName() {
		return lastName;
	}

	public String getTwitter() {
		return twitter;
	}

	public String getFullName() {
		return fullName;
	}
}
