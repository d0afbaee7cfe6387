package app.core;

import com.bumptech.glide.Glide;

public final class GlideApp {

    public static GlideRequests with(androidx.fragment.app.FragmentActivity fragment) {
        return (GlideRequests) Glide.with(fragment);
    }

}
