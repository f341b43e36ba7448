/*
 * Search response wrapping a list of feed results. Each result can be passed between Android
 * components as a Parcelable and can be turned into a localized info line. The parcel constructor
 * must read fields in exactly the order writeToParcel writes them. lastUpdated travels behind a
 * presence byte because it may be null.
 */
package allen.town.focus.reader.api.feedly;

import allen.town.focus.reader.R;
import allen.town.focus.reader.util.DateFormatter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import java.util.Date;
import java.util.List;

@Keep
public class FeedlySearchResponse {

	private List<FeedlySearchResult> results;

	public List<FeedlySearchResult> getResults() {
		return results;
	}

	public void setResults(List<FeedlySearchResult> results) {
		this.results = results;
	}

	@Keep
	public static class FeedlySearchResult implements Parcelable {

		/**
		 * CREATOR is the static field Android uses to rebuild results, or arrays of them, from a
		 * Parcel.
		 */
		public static final Parcelable.Creator<FeedlySearchResult> CREATOR = new Parcelable.Creator<FeedlySearchResult>() {
			@Override
			public FeedlySearchResult createFromParcel(final Parcel source) {
				return new FeedlySearchResult(source);
			}

			@Override
			public FeedlySearchResult[] newArray(final int size) {
				return new FeedlySearchResult[size];
			}
		};

		private String feedId;
		private String title;
		private String website;
		private String iconUrl;
		private String visualUrl;
		private String description;
		private long subscribers;
		private Long lastUpdated;

		public FeedlySearchResult() {

		}

		/**
		 * The read order is feedId, iconUrl, subscribers, title, visualUrl, website, a flag byte,
		 * the optional lastUpdated, then description. Reordering either side shifts every later
		 * value.
		 */
		protected FeedlySearchResult(Parcel in) {
			feedId = in.readString();
			iconUrl = in.readString();
			subscribers = in.readLong();
			title = in.readString();
			visualUrl = in.readString();
			website = in.readString();
			// A flag of 0 means no timestamp was written, so the next read is description.
			if (in.readByte() == 0) {
				lastUpdated = null;
			} else {
				lastUpdated = in.readLong();
			}
			description = in.readString();
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public String getDescription() {
			return description;
		}

		public String getFeedId() {
			return feedId;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		/**
		 * An unknown update time gives an empty string even when subscribers are known. Otherwise
		 * the line is the last-updated label, a space and the formatted date, plus a subscriber
		 * suffix.
		 */
		public final String getInfo(Context context) {
			if (lastUpdated == null) {
				return "";
			}
			String date = DateFormatter.formatDate(context, new Date(lastUpdated));
			// The suffix is added only when subscribers, cut to an int, is above zero. Example:
			// 120 gives " / 120 " followed by the subscribers string, and 0 adds nothing.
			String subs = Long.valueOf(subscribers).intValue() > 0 ? " / " + subscribers + " " + context.getString(R.string.subscribers) : "";
			return context.getString(R.string.feed_last_updated_tip) + " " + date + subs;
		}

		public Long getLastUpdated() {
			return lastUpdated;
		}

		public long getSubscribers() {
			return subscribers;
		}

		public String getTitle() {
			return title;
		}

		public String getVisualUrl() {
			return visualUrl;
		}

		public String getWebsite() {
			return website;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public void setFeedId(String feedId) {
			this.feedId = feedId;
		}

		public void setLastUpdated(Long lastUpdated) {
			this.lastUpdated = lastUpdated;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setVisualUrl(String visualUrl) {
			this.visualUrl = visualUrl;
		}

		public void setWebsite(String website) {
			this.website = website;
		}

		@Override
		public String toString() {
			return String.format("%s (%s)", title, feedId);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(feedId);
			dest.writeString(iconUrl);
			dest.writeLong(subscribers);
			dest.writeString(title);
			dest.writeString(visualUrl);
			dest.writeString(website);
			// A null time writes only the byte 0; otherwise the byte 1 is followed by the long,
			// matching the check in the parcel constructor.
			if (lastUpdated == null) {
				dest.writeByte((byte) 0);
			} else {
				dest.writeByte((byte) 1);
				dest.writeLong(lastUpdated);
			}
			dest.writeString(description);
		}
	}
}
