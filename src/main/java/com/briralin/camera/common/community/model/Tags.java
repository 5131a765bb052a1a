/*
 * Holds one tag's numeric id and name, as parsed from a feed's tagList, and lets CommunityModel
 * parcel its tag list.
 */
package com.briralin.camera.common.community.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Tags implements Parcelable {
	int id;

	public void setId(int id){
		this.id = id;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	String name;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
	}
	public static final Parcelable.Creator<Tags> CREATOR = new Parcelable.Creator<Tags>() {
		@Override
		public Tags createFromParcel(Parcel source) {
			Tags tags = new Tags();
			// Reads must follow writeToParcel's order, id then name. The package-private fields
			// are set directly, since the class has no constructor taking them.
			tags.id = source.readInt();
			tags.name = source.readString();

			return tags;
		}
		@Override
		public Tags[] newArray(int size) {
			return new Tags[size];
		}
	};

}
