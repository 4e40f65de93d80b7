package oz.mobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads, saves and transforms bitmaps.
 */
public class BitmapUtils {
	/**
	 * Decodes the image at a content or file URI. The sample size starts at startSampleSize and
	 * doubles until the image is no wider than maxWidth and its pixels (4 bytes each) fit in
	 * maxBytes. Returns null when the image can't be read.
	 */
	public static Bitmap loadImageWithMaxSize(Context context, Uri uri, int maxBytes, int maxWidth, int startSampleSize) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(context, uri, options);
			if (options.outWidth <= 0) {
				return null;
			}
			int sampleSize = Math.max(1, startSampleSize);
			while ((options.outWidth / sampleSize) > maxWidth
					|| (long) (options.outWidth / sampleSize) * (options.outHeight / sampleSize) * 4 > maxBytes) {
				sampleSize *= 2;
			}
			BitmapFactory.Options sampled = new BitmapFactory.Options();
			sampled.inSampleSize = sampleSize;
			return decode(context, uri, sampled);
		} catch (IOException e) {
			return null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the bitmap to the path as PNG. Returns false when it can't be written.
	 */
	public static boolean saveToFile(Bitmap bitmap, String path) {
		try {
			FileOutputStream out = new FileOutputStream(path);
			try {
				return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	// Callers give degrees counterclockwise; Matrix turns positive degrees clockwise on screen.
	public static Bitmap Rotate(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(-degrees);
		return transform(bitmap, matrix);
	}

	public static Bitmap FlipHorizontal(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return transform(bitmap, matrix);
	}

	public static Bitmap FlipVertical(Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		return transform(bitmap, matrix);
	}

	private static Bitmap transform(Bitmap bitmap, Matrix matrix) {
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
