package app.core;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

public final class GlideRequestOptions extends p1.f_2 {

    @Override
    public GlideRequestOptions X() {
        return (GlideRequestOptions) super.X();
    }

    @Override
    public GlideRequestOptions Y() {
        return (GlideRequestOptions) super.Y();
    }

    @Override
    public GlideRequestOptions b0(int width, int height) {
        return (GlideRequestOptions) super.b0(width, height);
    }

    @Override
    public GlideRequestOptions c0(Priority priority) {
        return (GlideRequestOptions) super.c0(priority);
    }

    @Override
    public <Y> GlideRequestOptions g0(w0.g_2<Y> option, Y value) {
        return (GlideRequestOptions) super.g0(option, value);
    }

    @Override
    public GlideRequestOptions h0(w0.f_2 key) {
        return (GlideRequestOptions) super.h0(key);
    }

    @Override
    public GlideRequestOptions i0(float multiplier) {
        return (GlideRequestOptions) super.i0(multiplier);
    }

    @Override
    public GlideRequestOptions j0(boolean flag) {
        return (GlideRequestOptions) super.j0(flag);
    }

    @Override
    public GlideRequestOptions m0(w0.l_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.m0(transformation);
    }

    @Override
    public GlideRequestOptions o0(boolean flag) {
        return (GlideRequestOptions) super.o0(flag);
    }

    @Override
    public GlideRequestOptions b(p1.a_2<?> options) {
        return (GlideRequestOptions) super.b(options);
    }

    @Override
    public GlideRequestOptions c() {
        return (GlideRequestOptions) super.c();
    }

    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions e(Class<?> resourceClass) {
        return (GlideRequestOptions) super.e(resourceClass);
    }

    @Override
    public GlideRequestOptions g(z0.j_2 strategy) {
        return (GlideRequestOptions) super.g(strategy);
    }

    @Override
    public GlideRequestOptions h(g1.l_2 strategy) {
        return (GlideRequestOptions) super.h(strategy);
    }

    @Override
    public GlideRequestOptions T() {
        return (GlideRequestOptions) super.T();
    }

    @Override
    public GlideRequestOptions W() {
        return (GlideRequestOptions) super.W();
    }
}
