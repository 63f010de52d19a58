package group.pals.android.lib.ui.filechooser.io.localfile;

import java.io.File;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Part of the stand-in for the file chooser library, which no registry serves: a file of this
 * device that can travel in an Intent.
 */
public class LocalFile extends File implements Parcelable {
	private static final long serialVersionUID = 1L;

	public LocalFile(String path) {
		super(path);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getAbsolutePath());
	}

	public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
		@Override
		public LocalFile createFromParcel(Parcel source) {
			return new LocalFile(source.readString());
		}

		@Override
		public LocalFile[] newArray(int size) {
			return new LocalFile[size];
		}
	};
}
