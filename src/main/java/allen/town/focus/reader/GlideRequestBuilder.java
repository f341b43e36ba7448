/*
 * Wraps Glide's request builder so that each chained option call returns a GlideRequestBuilder
 * with the same TranscodeType, letting callers keep chaining without casts. Each override calls
 * the superclass method and downcasts its result. Only w0 does more than that: it starts a new
 * File-typed builder from this one. GlideRequestManager.c creates instances through the
 * four-argument constructor. The two-argument constructor copies an existing builder under a new
 * transcode class.
 */
package allen.town.focus.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.g;
import com.bumptech.glide.h;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.e;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

import java.io.File;

/**
 * A Glide request builder which overrides methods defined in {@link g}
 * and returns {@link GlideRequestBuilder} instead of {@link g}
 * to facilitate chained calls.
 */
public class GlideRequestBuilder<TranscodeType> extends g<TranscodeType> implements
    Cloneable {

    /**
     * GlideRequestManager.c calls this with itself as requestManager, so each builder it creates
     * is bound to that manager.
     */
    GlideRequestBuilder(@NonNull com.bumptech.glide.c glide,
        @NonNull h requestManager,
        @NonNull Class<TranscodeType> transcodeClass,
        @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Copies the state of other into a builder for transcodeClass; w0 calls this with File.class
     * and the current builder.
     */
    GlideRequestBuilder(@NonNull Class<TranscodeType> transcodeClass,
        @NonNull g<?> other) {
        super(transcodeClass, other);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> n0(@Nullable com.bumptech.glide.request.g<TranscodeType> requestListener) {
        // The downcast relies on the superclass returning an instance of this class. If it
        // returned a plain g, the cast would throw ClassCastException. The same holds for every
        // override below.
        return (GlideRequestBuilder<TranscodeType>) super.n0(requestListener);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> a(@NonNull com.bumptech.glide.request.a<?> requestOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // A covariant override of clone, so copies can be chained as GlideRequestBuilder.
        // @CheckResult makes lint flag calls whose copy is discarded.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> d(@NonNull Class<?> resourceClass) {
        return (GlideRequestBuilder<TranscodeType>) super.d(resourceClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> e(@NonNull com.bumptech.glide.load.engine.h diskCacheStrategy) {
        return (GlideRequestBuilder<TranscodeType>) super.e(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> f(@NonNull DownsampleStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>) super.f(strategy);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> v0(@Nullable g<TranscodeType> requestBuilder) {
        // Unlike most overrides here, v0 has no @CheckResult, so lint gives no warning when its
        // result is ignored; the same applies to O below.
        return (GlideRequestBuilder<TranscodeType>) super.v0(requestBuilder);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> g() {
        return (GlideRequestBuilder<TranscodeType>) super.g();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> h(@NonNull DecodeFormat format) {
        return (GlideRequestBuilder<TranscodeType>) super.h(format);
    }

    /**
     * Returns a {@link File} request builder with the download options of {@link g} applied.
     */
    @CheckResult
    @NonNull
    @Override
    protected GlideRequestBuilder<File> w0() {
        // Builds a new File-typed builder from this builder's state, then applies g.O through a.
        // Because a is itself overridden here to return GlideRequestBuilder, the result is typed
        // without a further cast.
        return new GlideRequestBuilder<>(File.class, this).a(g.O);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> L0(@NonNull com.bumptech.glide.i<?, ? super TranscodeType> transitionOptions) {
        return (GlideRequestBuilder<TranscodeType>) super.L0(transitionOptions);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> E0(@Nullable com.bumptech.glide.request.g<TranscodeType> requestListener) {
        return (GlideRequestBuilder<TranscodeType>) super.E0(requestListener);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> F0(@Nullable Object object) {
        return (GlideRequestBuilder<TranscodeType>) super.F0(object);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> G0(@Nullable String s) {
        return (GlideRequestBuilder<TranscodeType>) super.G0(s);
    }

    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> O() {
        return (GlideRequestBuilder<TranscodeType>) super.O();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> P() {
        return (GlideRequestBuilder<TranscodeType>) super.P();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> Q() {
        return (GlideRequestBuilder<TranscodeType>) super.Q();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> R() {
        return (GlideRequestBuilder<TranscodeType>) super.R();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> U(int width, int height) {
        // width and height go to the superclass unchanged; this override adds no bounds checks of
        // its own.
        return (GlideRequestBuilder<TranscodeType>) super.U(width, height);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> V(@DrawableRes int resourceId) {
        return (GlideRequestBuilder<TranscodeType>) super.V(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> W(@Nullable Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.W(drawable);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> X(@NonNull Priority priority) {
        return (GlideRequestBuilder<TranscodeType>) super.X(priority);
    }

    @CheckResult
    @NonNull
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> d0(@NonNull e<Y> option, @NonNull Y value) {
        // The value must match the type parameter of option, so a mismatched pairing is rejected
        // at compile time rather than at run time.
        return (GlideRequestBuilder<TranscodeType>) super.d0(option, value);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> e0(@NonNull com.bumptech.glide.load.c key) {
        return (GlideRequestBuilder<TranscodeType>) super.e0(key);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> f0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        // The FloatRange annotation declares that sizeMultiplier lies between 0.0 and 1.0
        // inclusive. This is a lint contract; this class adds no runtime check.
        return (GlideRequestBuilder<TranscodeType>) super.f0(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> g0(boolean skipMemoryCache) {
        return (GlideRequestBuilder<TranscodeType>) super.g0(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> h0(@NonNull i<Bitmap> transformation) {
        // The parameter is typed i<Bitmap>, so only transformations declared over Bitmap are
        // accepted here.
        return (GlideRequestBuilder<TranscodeType>) super.h0(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<TranscodeType> m0(boolean isTransformationRequired) {
        return (GlideRequestBuilder<TranscodeType>) super.m0(isTransformationRequired);
    }

}
