package com.velrizo.android.epubreader.api;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What plugins hand back to the reader's "android.epubreader.action.plugin.REGISTER" broadcast:
 * a list "actions" of ActionInfo in the result extras.
 */
public class PluginApi {
	public static class ActionInfo implements Parcelable {
		private final Uri id;

		public ActionInfo(Uri id) {
			this.id = id;
		}

		public Uri getId() {
			return id;
		}

		public int describeContents() {
			// The parcel carries no file descriptors.
			return 0;
		}

		public void writeToParcel(Parcel parcel, int flags) {
			// Only the id is written; createFromParcel reads it back the same way, so the two must
			// change together.
			parcel.writeParcelable(id, flags);
		}

		public static final Parcelable.Creator<ActionInfo> CREATOR = new Parcelable.Creator<ActionInfo>() {
			public ActionInfo createFromParcel(Parcel parcel) {
				// Uri's class loader is passed so the nested Parcelable can be read back.
				return new ActionInfo((Uri) parcel.readParcelable(Uri.class.getClassLoader()));
			}

			public ActionInfo[] newArray(int size) {
				return new ActionInfo[size];
			}
		};
	}
}
