/*
 * Frame container that records whether an image scale type or media content has been set. Each
 * setter raises its flag and then, when the matching owner is present, requires that owner's
 * target to be non-null, throwing NullPointerException otherwise.
 */
package app.ads;

import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.RecentlyNonNull;

import ads.MediaContent;

import java.util.Objects;

/**
 * Container view for native ad content.
 */
public class NativeAdView extends FrameLayout {
    public boolean hasMediaContent;

    public boolean hasScaleType;

    public ContentOwner scaleTypeOwner;

    public ContentOwner mediaContentOwner;


    protected NativeAdView() {
        super(null);
    }

    public void setImageScaleType(@RecentlyNonNull final ImageView.ScaleType imageScaleType) {
        // The flag is set before the check, so it stays true even when the check below throws.
        hasScaleType = true;
        if (scaleTypeOwner != null) {
            Objects.requireNonNull(scaleTypeOwner.target);
        }
    }

    public void setMediaContent(
            @RecentlyNonNull final MediaContent mediaContent) {
        // Same order as above: the flag is raised before the owner's target is checked.
        hasMediaContent = true;
        if (mediaContentOwner != null) {
            Objects.requireNonNull(mediaContentOwner.target);
        }
    }

}
