package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import m1.m_2;

public class GlideRequests extends RequestManager {

    // Wraps options of another type into GlideRequestOptions before handing them on
    @Override
    protected void x(p1.f_2 options) {
        if (options instanceof GlideRequestOptions) {
            super.x(options);
        } else {
            super.x(new GlideRequestOptions().b(options));
        }
    }

    public GlideRequests(Glide glide, m1.h_2 lifecycle, m_2 treeNode, Context context
    ) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideTypedRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        return new GlideTypedRequest<>(f, this, resourceClass, g);
    }

    @Override
    public GlideTypedRequest<Bitmap> l() {
        return (GlideTypedRequest<Bitmap>) super.l();
    }

    @Override
    public GlideTypedRequest<Drawable> m() {
        return (GlideTypedRequest<Drawable>) super.m();
    }

    public GlideTypedRequest<Drawable> loadUri(Uri uri) {
        return (GlideTypedRequest<Drawable>) super.load(uri);
    }

    public GlideTypedRequest<Drawable> loadResourceId(Integer resourceId) {
        return (GlideTypedRequest<Drawable>) super.load(resourceId);
    }
}
