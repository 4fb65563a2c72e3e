/*
 * Shows a single image whose address arrives in the "url" intent extra, with a progress bar while
 * nothing can be shown yet. When the first getImage call for the full image returns false and the
 * address ends in .jpg, a smaller variant is requested as well, and each fetch callback redraws
 * from the repository on the UI thread.
 */
package com.valvobex.features.keyboard;

import android.os.Bundle;
import android.widget.ImageView;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexPhotoActivity extends ValvobexFeatureActivity {
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_photo"));		
		url = getIntent().getStringExtra("url");
		initTitleBar();

		final ImageView imageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
		boolean ret = ValvobexDisplayUtils.getImage(url, imageView, new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				// Once the full image arrives it is drawn again without a listener and the
				// progress bar is hidden.
				ValvobexPhotoActivity.this.runOnUiThread(new Runnable() {						
					@Override
					public void run() {
						ValvobexDisplayUtils.getImage(url, imageView, null);
						ValvobexDisplayUtils.setProgressBar(ValvobexPhotoActivity.this, false);						
					}
				});			
			}
		});

		if (!ret) {
			if (url.endsWith(".jpg")) {
				// Drops the last four characters and appends a suffix, so "pics/a.jpg" becomes
				// "pics/a_small.jpg".
				final String smallImageUrl = url.substring(0, url.length() - 4) + "_small.jpg";

				ret = ValvobexDisplayUtils.getImage(smallImageUrl, imageView, new ValvobexImageRepositoryListener() {
					@Override
					public void onImageFetched() {
						ValvobexPhotoActivity.this.runOnUiThread(new Runnable() {						
							@Override
							public void run() {
								// The small image is set only while the full one is not in.
								if (!ValvobexDisplayUtils.getImage(url, imageView, null)) {
									ValvobexDisplayUtils.getImage(smallImageUrl, imageView, null);
								}
								ValvobexDisplayUtils.setProgressBar(ValvobexPhotoActivity.this, false);						
							}
						});
					}
				});

				// The progress bar stays up only while neither the full nor the small image call
				// has returned true.
				if (!ret) {
					ValvobexDisplayUtils.setProgressBar(ValvobexPhotoActivity.this, true);
				}else {
					ValvobexDisplayUtils.setProgressBar(ValvobexPhotoActivity.this, false);
				}
			}else {
				ValvobexDisplayUtils.setProgressBar(ValvobexPhotoActivity.this, true);
			}
		}else {
			ValvobexDisplayUtils.setProgressBar(ValvobexPhotoActivity.this, false);
		}
	}
}
