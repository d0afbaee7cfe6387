/*
 * Request builder whose chaining methods return GlideTypedRequest instead of RequestBuilder, so
 * option and load calls chain without losing the type. Every override only delegates to
 * RequestBuilder and casts the result. The cast relies on the superclass returning this builder or
 * a copy of the same class. GlideRequests.as creates the instances and passes the class of the
 * resource the request will deliver as TranscodeType.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public class GlideTypedRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    /**
     * Package-private, so code outside app.core gets builders from GlideRequests rather than by
     * direct construction.
     */
    GlideTypedRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideTypedRequest<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        // Adds to the listeners already registered instead of replacing them.
        return (GlideTypedRequest<TranscodeType>) super.addListener(listener);
    }

    @Override
    public GlideTypedRequest<TranscodeType> apply(BaseRequestOptions<?> options) {
        return (GlideTypedRequest<TranscodeType>) super.apply(options);
    }

    @Override
    public GlideTypedRequest<TranscodeType> clone() {
        // Returns a separate builder that can be configured and started independently of this one.
        return (GlideTypedRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideTypedRequest<TranscodeType> decode(Class<?> resourceClass) {
        return (GlideTypedRequest<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public GlideTypedRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // Chooses which of the source data and the decoded resource are kept in the disk cache.
        return (GlideTypedRequest<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideTypedRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
        // Sets how the image is scaled down while decoding, before any transformation.
        return (GlideTypedRequest<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Uri uri) {
        // Each load overload sets the request's model, replacing any model set earlier on this
        // builder.
        return (GlideTypedRequest<TranscodeType>) super.load(uri);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Integer resourceId) {
        return (GlideTypedRequest<TranscodeType>) super.load(resourceId);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Object model) {
        // Accepts any model type; whether it can be loaded is decided when the request runs.
        return (GlideTypedRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideTypedRequest<TranscodeType> optionalCenterCrop() {
        return (GlideTypedRequest<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public GlideTypedRequest<TranscodeType> optionalCenterInside() {
        return (GlideTypedRequest<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public GlideTypedRequest<TranscodeType> optionalFitCenter() {
        return (GlideTypedRequest<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public GlideTypedRequest<TranscodeType> override(int width, int height) {
        // Fixes the target size in pixels, replacing a size measured from the target view.
        return (GlideTypedRequest<TranscodeType>) super.override(width, height);
    }

    @Override
    public GlideTypedRequest<TranscodeType> priority(Priority priority) {
        return (GlideTypedRequest<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> GlideTypedRequest<TranscodeType> set(Option<Y> option, Y value) {
        // Sets one typed option, replacing any earlier value for the same option.
        return (GlideTypedRequest<TranscodeType>) super.set(option, value);
    }

    @Override
    public GlideTypedRequest<TranscodeType> signature(Key key) {
        return (GlideTypedRequest<TranscodeType>) super.signature(key);
    }

    @Override
    public GlideTypedRequest<TranscodeType> sizeMultiplier(float multiplier) {
        // Glide only accepts multipliers from 0 to 1; other values throw.
        return (GlideTypedRequest<TranscodeType>) super.sizeMultiplier(multiplier);
    }

    @Override
    public GlideTypedRequest<TranscodeType> skipMemoryCache(boolean flag) {
        // Bypasses only the memory cache; disk caching is set separately by diskCacheStrategy.
        return (GlideTypedRequest<TranscodeType>) super.skipMemoryCache(flag);
    }

    @Override
    public GlideTypedRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (GlideTypedRequest<TranscodeType>) super.transform(transformation);
    }

    @Override
    public GlideTypedRequest<TranscodeType> useAnimationPool(boolean flag) {
        return (GlideTypedRequest<TranscodeType>) super.useAnimationPool(flag);
    }
}
