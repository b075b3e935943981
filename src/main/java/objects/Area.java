/*
 * An activity-filter area that is passed between screens as a Parcelable. Areas form a tree
 * through the parent id kept in father.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A thematic area of the activity filter. father is the parent area id, -1 at the top level.
 */
public class Area implements Parcelable {
	/**
	 * This is the id that child areas store in their father field.
	 */
	public int ida;
	public String lang;
	public int father;
	public String value;
	public String key;

	public Area(int ida, String lang, int father, String value, String key) {
		this.ida = ida;
		this.lang = lang;
		this.father = father;
		this.value = value;
		this.key = key;
	}

	/**
	 * The order must match writeToParcel: int, string, int, string, string. Any mismatch shifts
	 * every later field.
	 */
	protected Area(Parcel in) {
		ida = in.readInt();
		lang = in.readString();
		father = in.readInt();
		value = in.readString();
		key = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ida);
		dest.writeString(lang);
		dest.writeInt(father);
		dest.writeString(value);
		dest.writeString(key);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Area> CREATOR = new Parcelable.Creator<Area>() {
		public Area createFromParcel(Parcel in) {
			return new Area(in);
		}

		public Area[] newArray(int size) {
			return new Area[size];
		}
	};
}
