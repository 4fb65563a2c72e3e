/*
 * Builds a five-star rating picker as a compound view: the constructor inflates a layout into this
 * LinearLayout, finds the five star images by resource name through ValvobexResources, and gives
 * each star a click listener that passes its position to setRating. setRating stores the value and
 * swaps each star between the on and off drawables. getRating returns the stored value, so callers
 * read the user's choice after taps have changed it.
 */
package com.valvobex.features.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.general.ValvobexResources;

/**
 * Only the (Context, AttributeSet) constructor exists, the one layout inflation calls, so the view
 * is built from XML or with an explicit AttributeSet.
 */
public class ValvobexRateUsView extends LinearLayout {
	/**
	 * Holds the last value passed to setRating; it is 5 right after construction.
	 */
	private int rating;
	private ImageView star1;
	private ImageView star2;
	private ImageView star3;
	private ImageView star4;
	private ImageView star5;
	private LayoutInflater inflater;
	
	public ValvobexRateUsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflater = LayoutInflater.from(context);
        // Inflates the layout with this view as parent, so the stars become children and the
        // findViewById calls below can reach them; those lookups must come after this call.
        inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_rate_us"), this);
        
        // IDs are resolved by resource name at runtime; if the layout lacks one, findViewById
        // returns null and the matching setOnClickListener call below throws.
        star1 = (ImageView)findViewById(ValvobexResources.getResourceId("id/scringoRateUsStar1"));
        star2 = (ImageView)findViewById(ValvobexResources.getResourceId("id/scringoRateUsStar2"));
        star3 = (ImageView)findViewById(ValvobexResources.getResourceId("id/scringoRateUsStar3"));
        star4 = (ImageView)findViewById(ValvobexResources.getResourceId("id/scringoRateUsStar4"));
        star5 = (ImageView)findViewById(ValvobexResources.getResourceId("id/scringoRateUsStar5"));
        
        // Each listener passes its own star's position, so tapping the third star calls
        // setRating(3).
        star1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setRating(1);
			}
		});
        
        star2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setRating(2);
			}
		});
        
        star3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setRating(3);
			}
		});
        
        star4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setRating(4);
			}
		});
        
        star5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setRating(5);
			}
		});
        
        // The view starts fully filled: all five stars are on and getRating() returns 5 until the
        // user taps.
        setRating(5);

	}

	/**
	 * Stores the value first, then takes the branch that matches it: for n in 1..5, stars 1..n get
	 * the on drawable and the rest get the off one. For example, 3 lights stars 1-3 and dims 4 and
	 * 5. Any other value is still stored and returned by getRating but leaves the images as they
	 * were.
	 */
	protected void setRating(int aRating) {
		rating = aRating;
		if (rating == 1) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if (rating == 2) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if (rating == 3) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if (rating == 4) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_off"));
		}
		else if (rating == 5) {
			star1.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star2.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star3.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star4.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
			star5.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_rate_us_on"));
		}
	}
	
	public int getRating() {
		return rating;
	}

}
