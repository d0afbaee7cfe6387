package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public class GlideTypedRequest<TranscodeType> extends RequestBuilder<TranscodeType> {
    GlideTypedRequest(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideTypedRequest<TranscodeType> p0(p1.e_2<TranscodeType> listener) {
        return (GlideTypedRequest<TranscodeType>) super.p0(listener);
    }

    @Override
    public GlideTypedRequest<TranscodeType> b(p1.a_2<?> options) {
        return (GlideTypedRequest<TranscodeType>) super.b(options);
    }

    @Override
    public GlideTypedRequest<TranscodeType> clone() {
        return (GlideTypedRequest<TranscodeType>) super.clone();
    }

    @Override
    public GlideTypedRequest<TranscodeType> e(Class<?> resourceClass) {
        return (GlideTypedRequest<TranscodeType>) super.e(resourceClass);
    }

    @Override
    public GlideTypedRequest<TranscodeType> g(z0.j_2 strategy) {
        return (GlideTypedRequest<TranscodeType>) super.g(strategy);
    }

    @Override
    public GlideTypedRequest<TranscodeType> h(g1.l_2 strategy) {
        return (GlideTypedRequest<TranscodeType>) super.h(strategy);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Uri uri) {
        return (GlideTypedRequest<TranscodeType>) super.load(uri);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Integer resourceId) {
        return (GlideTypedRequest<TranscodeType>) super.load(resourceId);
    }

    @Override
    public GlideTypedRequest<TranscodeType> load(Object model) {
        return (GlideTypedRequest<TranscodeType>) super.load(model);
    }

    @Override
    public GlideTypedRequest<TranscodeType> W() {
        return (GlideTypedRequest<TranscodeType>) super.W();
    }

    @Override
    public GlideTypedRequest<TranscodeType> X() {
        return (GlideTypedRequest<TranscodeType>) super.X();
    }

    @Override
    public GlideTypedRequest<TranscodeType> Y() {
        return (GlideTypedRequest<TranscodeType>) super.Y();
    }

    @Override
    public GlideTypedRequest<TranscodeType> b0(int width, int height) {
        return (GlideTypedRequest<TranscodeType>) super.b0(width, height);
    }

    @Override
    public GlideTypedRequest<TranscodeType> c0(Priority priority) {
        return (GlideTypedRequest<TranscodeType>) super.c0(priority);
    }

    @Override
    public <Y> GlideTypedRequest<TranscodeType> g0(w0.g_2<Y> option, Y value) {
        return (GlideTypedRequest<TranscodeType>) super.g0(option, value);
    }

    @Override
    public GlideTypedRequest<TranscodeType> h0(w0.f_2 key) {
        return (GlideTypedRequest<TranscodeType>) super.h0(key);
    }

    @Override
    public GlideTypedRequest<TranscodeType> i0(float multiplier) {
        return (GlideTypedRequest<TranscodeType>) super.i0(multiplier);
    }

    @Override
    public GlideTypedRequest<TranscodeType> j0(boolean flag) {
        return (GlideTypedRequest<TranscodeType>) super.j0(flag);
    }

    @Override
    public GlideTypedRequest<TranscodeType> m0(w0.l_2<Bitmap> transformation) {
        return (GlideTypedRequest<TranscodeType>) super.m0(transformation);
    }

    @Override
    public GlideTypedRequest<TranscodeType> o0(boolean flag) {
        return (GlideTypedRequest<TranscodeType>) super.o0(flag);
    }
}
