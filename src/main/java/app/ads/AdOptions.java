/*
 * Immutable settings for loading a native ad. The Builder starts with these defaults: placement 1,
 * aspect ratio 0, all flags false and no video options. The constructor copies each builder field
 * once, so reassigning builder fields afterwards does not change a built instance.
 */
package app.ads;

import com.google.android.gms.ads.VideoOptions;

/**
 * Options for loading a native ad, built with {@link AdOptions.Builder}.
 */
public final class AdOptions {
	public final boolean startMuted;

	public final int adChoicesPlacement;

	public final int aspectRatio;

	public final VideoOptions videoOptions;

	public final boolean requestMultipleImages;


	public final boolean customControls;

	/**
	 * Takes every value from the builder as it stands, so a Builder whose videoOptions was never
	 * set yields null videoOptions.
	 */
	public AdOptions(AdOptions.Builder builder) {
		startMuted = builder.startMuted;
		aspectRatio = builder.aspectRatio;
		requestMultipleImages = builder.requestMultipleImages;
		adChoicesPlacement = builder.adChoicesPlacement;
		videoOptions = builder.videoOptions;
		customControls = builder.customControls;
	}

	public static final class Builder {
		public boolean startMuted = false;

		public int adChoicesPlacement = 1;

		public VideoOptions videoOptions;

		public int aspectRatio = 0;

		public boolean requestMultipleImages = false;
		public boolean customControls = false;
	}


}
