/*
 * Static image helpers for the SDK's photo features. To pick a photo, call openImageIntent, keep
 * the uri string it returns, and pass that string with the activity result to getPhotoFromIntent.
 * getPhotoFromIntent decodes at a reduced sample size through decodeUri, then finishes with
 * scaleAndCrop for the chosen ResizeMode. imageToBase64 turns such a bitmap into its upload form.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.valvobex.features.ValvobexFeatureActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Bitmap helpers: rounding, resizing, encoding for upload, and picking a photo from the gallery
 * or the camera.
 */
public class ValvobexImageUtils {
	/**
	 * Target sizes in pixels. Cropping modes cut the centre square first; LARGE keeps the aspect
	 * ratio and only bounds the longer side.
	 */
	public enum ResizeMode {
		/**
		 * SMALL and PROFILE give squares of 160 and 256 pixels; LARGE limits the longer side to
		 * 1024.
		 */
		SMALL(160, true), PROFILE(256, true), LARGE(1024, false);

		private final int size;
		private final boolean crop;

		ResizeMode(int size, boolean crop) {
			this.size = size;
			this.crop = crop;
		}
	}

	private static final int VALVOBEX_JPEG_QUALITY = 85;

	/**
	 * Returns a new bitmap with transparent rounded corners; the source is left as it is. Safe on
	 * any thread.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radiusPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radiusPx, radiusPx, paint);
		// The rounded rectangle drawn first is the mask. SRC_IN keeps source pixels only where the
		// mask was painted, so the corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/**
	 * The icon of the host application.
	 */
	public static Drawable getAppIcon(Context context) {
		return context.getApplicationInfo().loadIcon(context.getPackageManager());
	}

	/**
	 * JPEG, Base64, then URL-encoded, because callers append the result raw to a form-encoded
	 * POST body ("...&image=" + result). A form decoder gives back plain Base64.
	 */
	public static String imageToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, VALVOBEX_JPEG_QUALITY, out);
		// NO_WRAP leaves out line breaks. The URL encoding that follows turns '+', '/' and '='
		// into %2B, %2F and %3D, so a form decoder does not read '+' as a space.
		String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		try {
			return URLEncoder.encode(base64, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A bitmap already within the size is returned as it is (or just cropped).
	 */
	public static Bitmap scaleAndCrop(Bitmap bitmap, ResizeMode mode) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (mode.crop) {
			int side = Math.min(width, height);
			Bitmap square = bitmap;
			if (width != height) {
				// Example: 300x200 with SMALL gives side 200 and a crop at x 50, y 0. Since 200
				// exceeds 160, the square is then scaled to 160x160.
				square = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
			}
			if (side <= mode.size) {
				return square;
			}
			return Bitmap.createScaledBitmap(square, mode.size, mode.size, true);
		}
		int longer = Math.max(width, height);
		if (longer <= mode.size) {
			return bitmap;
		}
		// Example: 3000x2000 with LARGE gives a scale of 1024/3000, about 0.341, and a 1024x683
		// result.
		float scale = (float) mode.size / longer;
		// Math.max(1, ...) stops a very thin image from rounding a side to 0; for example, 5000x2
		// becomes 1024x1.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}

	/**
	 * Opens a chooser between the gallery and, when there is one, the camera. The result arrives
	 * in onActivityResult with request code 104. The camera writes into a new media store entry
	 * whose uri is returned, to be handed to getPhotoFromIntent; null when there is no camera or
	 * no entry could be made (then the camera returns only a thumbnail).
	 */
	public static String openImageIntent(Activity activity) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		// The gallery pick is the chooser's main intent; the camera, when present, is added as an
		// extra initial choice.
		Intent chooser = Intent.createChooser(pick, null);
		String fileName = null;
		Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (capture.resolveActivity(activity.getPackageManager()) != null) {
			try {
				ContentValues values = new ContentValues();
				// The timestamp makes each entry's display name distinct.
				values.put(MediaStore.Images.Media.DISPLAY_NAME, "valvobex_" + System.currentTimeMillis() + ".jpg");
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				if (uri != null) {
					capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					fileName = uri.toString();
				}
			} catch (RuntimeException e) {
				ValvobexLogger.e("Cannot create a media entry for the camera", e);
			}
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { capture });
		}
		activity.startActivityForResult(chooser, ValvobexFeatureActivity.VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE);
		return fileName;
	}

	/**
	 * Decodes the picked image (data.getData()), else the camera capture at fileName, else the
	 * camera's thumbnail extra, and resizes it for the mode. Returns null when nothing can be
	 * decoded. A camera entry left unused because a gallery image was picked is deleted.
	 */
	public static Bitmap getPhotoFromIntent(Activity activity, Intent data, ResizeMode mode, String fileName) {
		// data may be null, and so may fileName. With both null and no thumbnail, the result is
		// null.
		Uri picked = data != null ? data.getData() : null;
		Uri captured = fileName != null ? Uri.parse(fileName) : null;
		try {
			Bitmap bitmap = null;
			if (picked != null) {
				bitmap = decodeUri(activity, picked, mode.size);
				// The capture entry is kept when the picked uri is that same entry.
				if (captured != null && !captured.equals(picked)) {
					activity.getContentResolver().delete(captured, null, null);
				}
			} else if (captured != null) {
				bitmap = decodeUri(activity, captured, mode.size);
			}
			// The thumbnail extra is tried only when both uris were absent or decoded to nothing.
			if (bitmap == null && data != null && data.getExtras() != null
					&& data.getExtras().get("data") instanceof Bitmap) {
				bitmap = (Bitmap) data.getExtras().get("data");
			}
			// decodeUri reduces only by a power of two, so the exact size comes from scaleAndCrop
			// here.
			return bitmap == null ? null : scaleAndCrop(bitmap, mode);
		} catch (Exception e) {
			// Any failure, such as a deleted entry or an unreadable stream, ends in null rather
			// than an exception.
			ValvobexLogger.e("Cannot read the chosen photo", e);
			return null;
		}
	}

	/**
	 * Decodes at the largest power-of-two reduction that still keeps the longer side at least
	 * size pixels, so big photos never load at full resolution.
	 */
	private static Bitmap decodeUri(Context context, Uri uri, int size) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This pass reads only the width and height into options, not the pixels.
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int sample = 1;
		// Example: a 4000x3000 photo with size 256 gives 2000, 1000, 500 and then 250, which is
		// below 256. So sample stays 8 and the decode is 500x375.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size) {
			sample *= 2;
		}
		// Fresh options leave inJustDecodeBounds off. A second stream is opened because the bounds
		// pass consumed the first.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
