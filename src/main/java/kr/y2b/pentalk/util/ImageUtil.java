package kr.y2b.pentalk.util;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.File;

import kr.y2b.pentalk.R;
import kr.y2b.pentalk.database.DatabaseManager;

/**
 * Shows a user's photo thumbnail in an ImageView.
 */
public class ImageUtil {

	private ImageUtil() {
	}

	/**
	 * No photo (null, empty, "null" or the "no!da^ta" marker) shows the bear. A cached thumbnail
	 * is read from <app data dir>/<photo>.jpeg. Otherwise it is downloaded, with the photo id
	 * passed as the cache name.
	 */
	public static void setImageView(ImageView view, String packageName, String photo) {
		if (photo == null || photo.length() == 0 || photo.equalsIgnoreCase("null")
				|| photo.equalsIgnoreCase(DatabaseManager.NODATA)) {
			// Untagged, so a download still running for a recycled row does not replace it.
			view.setTag(null);
			view.setImageResource(R.drawable.bear);
			return;
		}

		String path = "/data/data/" + packageName;
		String imgPath = path + "/" + photo + ".jpeg";

		File file = new File(imgPath);
		if (file.isFile()) {
			view.setTag(null);
			view.setImageDrawable(new BitmapDrawable(file.getAbsolutePath()));
		} else {
			String url = "http://api-server.example/images/" + photo + "/thumb";
			ImageDownloader.getInstance().download(url, view, photo);
		}
	}
}
