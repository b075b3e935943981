/*
 * A stored notice that is passed between Android components as a Parcelable.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored notice. readed counts how often it was opened, 0 means unread.
 */
public class Alert implements Parcelable {
	public String id;
	public String title;
	public String content;
	public String datetime;
	public int readed;
	public String type;

	public Alert(String id, String title, String content, String datetime, int readed, String type) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.datetime = datetime;
		this.readed = readed;
		this.type = type;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
	 * field must change both methods, or every later field is read from the wrong slot.
	 */
	protected Alert(Parcel in) {
		id = in.readString();
		title = in.readString();
		content = in.readString();
		datetime = in.readString();
		readed = in.readInt();
		type = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(datetime);
		dest.writeInt(readed);
		dest.writeString(type);
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are reported.
		return 0;
	}

	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator<Alert>() {
		public Alert createFromParcel(Parcel in) {
			return new Alert(in);
		}

		public Alert[] newArray(int size) {
			return new Alert[size];
		}
	};
}
