package com.example.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

public class BitmapUtils {

	private Context context;

	public BitmapUtils(Context applicationContext) {
		this.context = applicationContext;
	}

	/**
	 * Requested width and height must be positive. Example: 4000x3000 to 1000x1000 gives ratios 4
	 * and 3, so 3; 12,000,000 / 9 is under the 2,000,000 cap, so 3 stays.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int width, int height) {
		// Raw height and width of image
		final int rawHeight = options.outHeight;
		final int rawWidth = options.outWidth;
		int inSampleSize = 1;

		if (rawHeight > height || rawWidth > width) {

			// Calculate ratios of height and width to requested height and
			// width
			final int heightRatio = Math.round((float) rawHeight
					/ (float) height);
			final int widthRatio = Math.round((float) rawWidth / (float) width);

			// Choose the smallest ratio as inSampleSize value, this will
			// guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		// This offers some additional logic in case the image has a strange
		// aspect ratio. For example, a panorama may have a much larger
		// width than height. In these cases the total pixels might still
		// end up being too large to fit into memory. So we continue to
		// increase the inSampleSize until the number of pixels is reasonable.
		final float totalPixels = rawWidth * rawHeight;

		final float totalReqPixelsCap = width * height * 2;

		// Example panorama 8000x1000 to 1000x1000: the ratios give 1, then 8,000,000 pixels exceed
		// the cap until the size reaches 2.
		while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
			inSampleSize++;
		}

		return inSampleSize;
	}

	public int getMaxImageSize(Context ctx) {
		// get screen dims
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Caps the longer screen side by heap size, e.g. a 1920x1080 screen with a 64 MB heap
		// gives 1280.
		int maxScreen = Math.max(metrics.widthPixels, metrics.heightPixels);
		double max = Double.valueOf(Runtime.getRuntime().maxMemory());
		double maxMB = max / 1048576;
		if (maxMB >= 48) {
			maxScreen = Math.min(maxScreen, 1280);
		} else if (maxMB >= 32) {
			maxScreen = Math.min(maxScreen, 900);
		} else {
			maxScreen = Math.min(maxScreen, 700);
		}
		return maxScreen;
	}

	/**
	 * May return the same Bitmap object it was given, so callers must not assume a copy.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap, int width, int height,
			int exifOrientation) throws OutOfMemoryError {
		int tempWidth = width;
		int tempHeight = height;
		boolean resized = false;
		// adjust the resulting bitmap
		// dimensions if we're going to rotate
		// it later
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90
				|| exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			tempWidth = height;
			tempHeight = width;
		}
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		Bitmap resultBitmap = bitmap;
		// If the bitmap is larger than we
		// want, resize it
		if ((bitmapWidth > tempWidth) || (bitmapHeight > tempHeight)) {

			double destRatio = (double) tempWidth / (double) tempHeight;
			double sourceRatio = (double) bitmapWidth / (double) bitmapHeight;

			// Keeps the aspect ratio: 2000x1000 into 1000x1000 gives 1000x500.
			if (sourceRatio > destRatio) {
				tempHeight = (int) ((double) tempWidth / bitmapWidth * bitmapHeight);
			} else {
				tempWidth = (int) ((double) tempHeight / bitmapHeight * bitmapWidth);
			}
			resized = true;
		} else {
			tempWidth = bitmapWidth;
			tempHeight = bitmapHeight;
		}

		// if the orientation is undefined
		// the bitmap hasn't been resized
		// and we can return the original
		if (!resized && exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
			return bitmap;
		}
		else {
			Matrix scale = new Matrix();

			if (exifOrientation == ExifInterface.ORIENTATION_UNDEFINED) {
				resultBitmap = Bitmap.createScaledBitmap(bitmap, tempWidth,
						tempHeight, true);
			} else {
				scale.postScale((float) tempWidth / (float) bitmapWidth,
						(float) tempHeight / (float) bitmapHeight);
				applyExifRotation(scale, exifOrientation);

				resultBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth,
						bitmapHeight, scale, true);
			}
			return resultBitmap;
		}
	}

	/**
	 * Flips and other orientation values leave the matrix unrotated.
	 */
	protected void applyExifRotation(Matrix matrix, int exifOrientation) {
		switch (exifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			matrix.postRotate(90);
			break;

		case ExifInterface.ORIENTATION_ROTATE_180:
			matrix.postRotate(180);
			break;

		case ExifInterface.ORIENTATION_ROTATE_270:
			// -90 is the same turn as 270 clockwise.
			matrix.postRotate(-90);
			break;
		}
	}

	/**
	 * A blurred copy: each channel, alpha included, is averaged over a box of the given radius,
	 * first along the rows, then along the columns. A radius below 1 gives a plain copy.
	 */
	public static Bitmap blur(Bitmap source, int radius) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		if (radius > 0) {
			int[] rows = new int[pixels.length];
			boxBlur(pixels, rows, width, height, 1, width, radius);
			boxBlur(rows, pixels, height, width, width, 1, radius);
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Averages every line of src into dst over 2 * radius + 1 pixels, the edges clamped. A line
	 * has length pixels step apart; lines start lineStep apart.
	 */
	private static void boxBlur(int[] src, int[] dst, int length, int lines, int step, int lineStep, int radius) {
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			int[] sums = new int[4];
			for (int i = -radius; i <= radius; i++) {
				addPixel(sums, src[start + Math.min(Math.max(i, 0), length - 1) * step], 1);
			}
			for (int i = 0; i < length; i++) {
				dst[start + i * step] = (sums[0] / window) << 24 | (sums[1] / window) << 16
						| (sums[2] / window) << 8 | (sums[3] / window);
				addPixel(sums, src[start + Math.min(i + radius + 1, length - 1) * step], 1);
				addPixel(sums, src[start + Math.max(i - radius, 0) * step], -1);
			}
		}
	}

	private static void addPixel(int[] sums, int pixel, int sign) {
		sums[0] += sign * (pixel >>> 24);
		sums[1] += sign * ((pixel >> 16) & 0xff);
		sums[2] += sign * ((pixel >> 8) & 0xff);
		sums[3] += sign * (pixel & 0xff);
	}
}
