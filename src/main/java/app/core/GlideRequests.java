/*
 * Request manager that hands out GlideTypedRequest builders and keeps its default options as
 * GlideRequestOptions. as builds each request directly. asBitmap, asDrawable, loadUri and
 * loadResourceId go through the superclass and cast its result, which assumes those superclass
 * paths build their requests through as.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class GlideRequests extends RequestManager {

    // Wraps options of another type into GlideRequestOptions before handing them on
    @Override
    protected void setRequestOptions(RequestOptions options) {
        // Instances of this type are stored as given, without copying.
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new GlideRequestOptions().apply(options));
        }
    }

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context
    ) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideTypedRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // glide and context are fields inherited from RequestManager.
        return new GlideTypedRequest<>(glide, this, resourceClass, context);
    }

    @Override
    public GlideTypedRequest<Bitmap> asBitmap() {
        return (GlideTypedRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideTypedRequest<Drawable> asDrawable() {
        return (GlideTypedRequest<Drawable>) super.asDrawable();
    }

    public GlideTypedRequest<Drawable> loadUri(Uri uri) {
        return (GlideTypedRequest<Drawable>) super.load(uri);
    }

    /**
     * Takes a boxed Integer so the superclass's resource id overload is picked.
     */
    public GlideTypedRequest<Drawable> loadResourceId(Integer resourceId) {
        return (GlideTypedRequest<Drawable>) super.load(resourceId);
    }
}
