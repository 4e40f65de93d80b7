package oz.mobile.dal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Loads images from files on the device's storage.
 */
public class SDImageLoader {
	/**
	 * Returns null when the file is missing or can't be decoded.
	 */
	public Bitmap loadImageFromSDCard(String path) {
		return BitmapFactory.decodeFile(path);
	}
}
