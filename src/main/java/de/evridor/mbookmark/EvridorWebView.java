/*
 * Hides an attached ad frame when the view's height shrinks without a rotation, and shows it again
 * once the height grows back to above 80% of the display. The remembered orientation separates
 * rotations from other resizes.
 */
package de.evridor.mbookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class EvridorWebView extends WebView {

	/**
	 * Starts at 0, so the first size change is normally taken as a rotation and leaves the ad view
	 * alone.
	 */
	private int oldOrientation = 0;
	private FrameLayout adView;

	public EvridorWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdView(FrameLayout adView) {
		this.adView = adView;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh)
	{
		super.onSizeChanged(w, h, ow, oh);

		if (oldOrientation != getResources().getConfiguration().orientation) {
			// on a rotation only the new orientation is remembered, the ad view stays as it is
			oldOrientation = getResources().getConfiguration().orientation;
		} else if (adView != null) {
			if (h < oh) {
				adView.setVisibility(View.INVISIBLE);
			} else if (h >= oh && getHeight() > getResources().getDisplayMetrics().heightPixels * 0.8) {
				adView.setVisibility(View.VISIBLE);
			}
		}
	}
}
