package com.lorralio.ahlimassri;

/**
 * Styleable attribute arrays read by the app's custom views.
 */
final class ViewResources {

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
