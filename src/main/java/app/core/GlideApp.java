/*
 * Returns Glide's request manager for an activity, cast to GlideRequests.
 */
package app.core;

import com.bumptech.glide.Glide;

public final class GlideApp {

    public static GlideRequests with(androidx.fragment.app.FragmentActivity activity) {
        return (GlideRequests) Glide.with(activity);
    }

}
