package kr.y2b.pentalk.atom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend as shown in the friend list: name, key, phone hash, photo id, status message and
 * gender. Any field may be null. It is Parcelable so it can be passed in Intent extras.
 */
public class Friend implements Parcelable {
	private String name, key, phone, photo, status, gender;

	public Friend(String name, String key, String phone, String photo, String status, String gender) {
		this.name = name;
		this.key = key;
		this.phone = phone;
		this.photo = photo;
		this.status = status;
		this.gender = gender;
	}

	public Friend(String name, String key) {
		this(name, key, null, null, null, null);
	}

	private Friend(Parcel in) {
		// Read in the order writeToParcel writes.
		this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhoto() {
		return photo;
	}

	public String getStatus() {
		return status;
	}

	public String getGender() {
		return gender;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(key);
		dest.writeString(phone);
		dest.writeString(photo);
		dest.writeString(status);
		dest.writeString(gender);
	}

	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		public Friend createFromParcel(Parcel in) {
			return new Friend(in);
		}

		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};
}
