/*
 * A RelativeLayout that shows the app's image inside the inflated valvobex_app_image layout, over
 * a rounded, colored backdrop. setImage(listener) prefers the configured appImage URL through
 * ValvobexImageRepository and falls back to the installed app icon. The other setImage overloads
 * write into the same inner ImageView.
 */
package com.valvobex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexAppImage extends RelativeLayout {

	private LayoutInflater inflater;

	public ValvobexAppImage(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.inflater = LayoutInflater.from(context);
		this.inflater.inflate(
				ValvobexResources.getResourceId("layout/valvobex_app_image"), this);
	}

	public void setImage(ValvobexImageRepositoryListener imageReceiver) {
		// A null or empty appImage means no remote image is configured, so the app's own icon is
		// used instead.
		if (ValvobexPreferences.instance.applicationData.appImage!=null && !ValvobexPreferences.instance.applicationData.appImage.equals("")) {
			Bitmap bitmap = ValvobexImageRepository.instance.getImage(
					ValvobexPreferences.instance.applicationData.appImage, true,
					imageReceiver);
			// A null bitmap means the repository has nothing ready yet; the view is left
			// unchanged, and imageReceiver is what the repository was given.
			if (bitmap != null) {
				setImage(bitmap, true);
			}
		} else {
			Drawable d = ValvobexImageUtils.getAppIcon(this.getContext());
			setImage(d);
		}

	}

	public void setImageBackground(){
		ImageView background = (ImageView) findViewById(ValvobexResources
				.getResourceId("id/valvobexAppImageBackground"));
		
		
		// RoundRectShape takes an x and a y radius for each corner, so eight values of 5 round all
		// four corners equally.
		float[] radii = {
				5, 5, 5,5, 5, 5, 5,5};
		
		RoundRectShape roundRect = new RoundRectShape(radii, null, null);
		ShapeDrawable sd = new ShapeDrawable(roundRect);
		// The backdrop is a 60 dp square filled with the leading color.
		sd.setIntrinsicHeight(ValvobexUtils.dpToPx(60, this.getContext()));
		sd.setIntrinsicWidth(ValvobexUtils.dpToPx(60, this.getContext()));
		sd.getPaint().setColor(ValvobexDisplayUtils
				.getLeadingColor());
		
		background.setImageDrawable(sd);
	}
	
	public void setImage(Drawable image) {
		ImageView iv = (ImageView) findViewById(ValvobexResources
				.getResourceId("id/valvobexAppImage"));
		iv.setImageDrawable(image);

	}

	public void setImage(Bitmap image, boolean round) {
		ImageView iv = (ImageView) findViewById(ValvobexResources
				.getResourceId("id/valvobexAppImage"));

		Bitmap bitmap = image;

		if (round) {
			// If rounding fails, the error is logged and the unrounded image is still shown.
			try {
				bitmap = ValvobexImageUtils.getRoundedCornerBitmap(image,
						5);
			} catch (Throwable e) {
				ValvobexLogger.e("Could not round corners: ", e);
			}
		}
		iv.setImageBitmap(bitmap);

	}

}
