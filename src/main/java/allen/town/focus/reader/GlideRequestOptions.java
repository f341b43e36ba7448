/*
 * Subclasses Glide's request options so each chained option call returns GlideRequestOptions,
 * keeping the concrete type through chains such as new GlideRequestOptions().a(other). Every
 * override delegates to the superclass and downcasts the result. GlideRequestManager.x relies on a
 * to convert a plain options object into this type before storing it.
 */
package allen.town.focus.reader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.c;
import com.bumptech.glide.load.e;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.h;

/**
 * Extension of {@link h} used to encapsulate all custom options
 * applied through {@link GlideRequestManager}.
 */
public final class GlideRequestOptions extends h implements Cloneable {

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions R() {
        return (GlideRequestOptions) super.R();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions U(int width, int height) {
        return (GlideRequestOptions) super.U(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions V(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.V(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions W(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.W(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions X(@NonNull Priority priority) {
        return (GlideRequestOptions) super.X(priority);
    }

    /**
     * The value's type must match the option's type parameter Y, so the compiler rejects a
     * mismatched pair.
     */
    @CheckResult
    @NonNull
    @Override
    public <Y> GlideRequestOptions d0(@NonNull e<Y> option, @NonNull Y value) {
        return (GlideRequestOptions) super.d0(option, value);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions e0(@NonNull c key) {
        return (GlideRequestOptions) super.e0(key);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions f0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // sizeMultiplier is declared to lie in 0.0 to 1.0 inclusive; this is checked by lint only,
        // not at run time here.
        return (GlideRequestOptions) super.f0(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions g0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.g0(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions h0(@NonNull i<Bitmap> transformation) {
        return (GlideRequestOptions) super.h0(transformation);
    }

    @Override
    @SafeVarargs
    @CheckResult
    @NonNull
    public final GlideRequestOptions l0(@NonNull i<Bitmap>... transformations) {
        // @SafeVarargs is allowed only on final, static or private methods, which is why this
        // varargs override is final. It suppresses the heap-pollution warning for the generic
        // i<Bitmap> array.
        return (GlideRequestOptions) super.l0(transformations);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions m0(boolean isTransformationRequired) {
        return (GlideRequestOptions) super.m0(isTransformationRequired);
    }

    @NonNull
    @Override
    public GlideRequestOptions O() {
        // O and b carry no @CheckResult, so discarding their result raises no lint warning, unlike
        // the other overrides.
        return (GlideRequestOptions) super.O();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions Q() {
        return (GlideRequestOptions) super.Q();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull com.bumptech.glide.request.a<?> requestOptions) {
        // GlideRequestManager.x calls this as new GlideRequestOptions().a(toSet) to copy a plain
        // options object into this type.
        return (GlideRequestOptions) super.a(requestOptions);
    }

    @NonNull
    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @CheckResult
    @Override
    public GlideRequestOptions clone() {
        // A covariant clone, so a copy keeps the GlideRequestOptions type. The cast succeeds only
        // when super.clone yields an instance of this class.
        return (GlideRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions d(@NonNull Class<?> resourceClass) {
        return (GlideRequestOptions) super.d(resourceClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions e(@NonNull com.bumptech.glide.load.engine.h diskCacheStrategy) {
        return (GlideRequestOptions) super.e(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions f(@NonNull DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.f(strategy);
    }
}
