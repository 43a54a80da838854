/*
 * Checks under Robolectric how AspectRatioImageView sizes itself from its adjust flags, width and
 * height ratios, padding and a reference ancestor. The measure helper builds the view from an
 * attribute set inside a 400x400 frame and gives it a 600x400 drawable. It then measures the view
 * with AT_MOST specs and returns the measured width and height. Each test compares those sizes
 * with values worked out from that 3:2 image.
 */
package com.lorralio.ahlimassri;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/** Inflates the view from attributes as a layout would, with a 600x400 image and the given padding, then measures it (a height of 0 is unspecified). */
	private static int[] measure(String adjust, String widthRatio, String heightRatio, int padding, int width, int height) {
		// The frame carries android.R.id.content, so the view's referenceView attribute resolves
		// to it, and its 400 px layout width is what widthRatio scales.
		final FrameLayout reference = new FrameLayout(RuntimeEnvironment.getApplication());
		reference.setId(android.R.id.content);
		reference.setLayoutParams(new LayoutParams(400, 400));
		final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, adjust)
				.addAttribute(R.attr.referenceView, "@android:id/content")
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.heightRatio, heightRatio)
				.build());
		final ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(600);
		image.setIntrinsicHeight(400);
		view.setImageDrawable(image);
		view.setPadding(padding, padding, padding, padding);
		// The view is added to the frame before measuring so that its reference lookup has an
		// ancestor to walk up to.
		reference.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, (0 == height) ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void bothFlagsFitTheImageInsideTheAvailableSpace() {
		// 320 wide with 10 px padding on each side leaves 300 px of image, so 300 * 400 / 600 =
		// 200 high, plus 20 px of padding gives 220.
		final int[] size = measure("width|height", "1.0", "1.0", 10, 320, 320);
		assertEquals(320, size[0]);
		assertEquals(220, size[1]);
		// An unspecified height, as in a vertical scroll container, leaves the width to decide
		assertEquals(220, measure("width|height", "1.0", "1.0", 10, 320, 0)[1]);
	}

	@Test
	public void widthOnlyDerivesTheHeightFromTheRatio() {
		assertEquals(220, measure("width", "1.0", "1.0", 10, 320, 1000)[1]);
	}

	@Test
	public void referenceAncestorLimitsTheWidthOnlyWhenARatioIsSet() {
		// 400 * 0.5 - 20 = 180 px of image, 120 high
		final int[] limited = measure("width|height", "0.5", "1.0", 10, 1000, 1000);
		// The 180 x 120 image plus 20 px of padding each way gives 200 x 140, well under the 1000
		// px offered.
		assertEquals(200, limited[0]);
		assertEquals(140, limited[1]);
		// With both ratios at 1.0 the width stays the full 1000 px offered, wider than the 400 px
		// reference.
		assertEquals(1000, measure("width|height", "1.0", "1.0", 10, 1000, 1000)[0]);
	}

	@Test
	public void referenceIdOnNoAncestorStopsTheSearchAtTheWindowRoot() {
		// Here the view is the content of a real activity, and no ancestor has the list id. The
		// exact 100 px spec is still honoured, so the search ends at the window root without
		// imposing a limit.
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.referenceView, "@android:id/list")
				.addAttribute(R.attr.widthRatio, "0.5")
				.build());
		activity.setContentView(view);
		view.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
		assertEquals(100, view.getMeasuredWidth());
	}
}
