/*
 * A menu category that is passed between screens as a Parcelable. The eight-argument constructor
 * leaves url null, so a category built that way carries no page.
 */
package objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A menu category. idc -1 marks a section header. image is the icon name and, for the old menu
 * options, the key of the screen to open; url is the page a WebContainer loads.
 */
public class Category implements Parcelable {
	public int idc;
	public String name;
	public String image;
	public int contentId;
	public int ord;
	public String description;
	public String type;
	public int active;
	public String url;

	public Category(int idc, String name, String image, int contentId, int ord, String description, String type, int active) {
		// Delegates so that all field assignments live in one constructor.
		this(idc, name, image, contentId, ord, description, type, active, null);
	}

	public Category(int idc, String name, String image, int contentId, int ord, String description, String type, int active, String url) {
		this.idc = idc;
		this.name = name;
		this.image = image;
		this.contentId = contentId;
		this.ord = ord;
		this.description = description;
		this.type = type;
		this.active = active;
		this.url = url;
	}

	/**
	 * The field order mirrors writeToParcel exactly, so a new field must go in the same position
	 * in both methods.
	 */
	protected Category(Parcel in) {
		idc = in.readInt();
		name = in.readString();
		image = in.readString();
		contentId = in.readInt();
		ord = in.readInt();
		description = in.readString();
		type = in.readString();
		active = in.readInt();
		// url is read last because it is written last. A null that was written comes back as null,
		// so a category without a page survives the round trip.
		url = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(idc);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeInt(contentId);
		dest.writeInt(ord);
		dest.writeString(description);
		dest.writeString(type);
		dest.writeInt(active);
		dest.writeString(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
