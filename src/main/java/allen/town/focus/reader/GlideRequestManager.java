/*
 * Extends Glide's request manager so the requests it starts are GlideRequestBuilder instances and
 * the default options it stores are GlideRequestOptions. New builders are created in c. The casts
 * in k, l, r and s succeed only when what the superclass returns is a GlideRequestBuilder.
 */
package allen.town.focus.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.h;
import com.bumptech.glide.manager.p;
import com.bumptech.glide.request.g;

/**
 * A Glide request manager which returns {@link GlideRequestBuilder} and wraps
 * default options into {@link GlideRequestOptions} in
 * {@link #x(com.bumptech.glide.request.h)}.
 */
public class GlideRequestManager extends h {

    public GlideRequestManager(@NonNull com.bumptech.glide.c glide, @NonNull com.bumptech.glide.manager.l lifecycle,
        @NonNull p treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    public GlideRequestManager b(
        g<Object> requestListener) {
        // Downcasts super.b so calls on the manager keep its own type while chaining.
        return (GlideRequestManager) super.b(requestListener);
    }

    @CheckResult
    @NonNull
    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> c(@NonNull Class<ResourceType> resourceClass) {
        // Passes the inherited fields a and b into the glide and context slots of the builder
        // constructor, with this manager as requestManager.
        return new GlideRequestBuilder<>(a, this, resourceClass, b);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Bitmap> k() {
        return (GlideRequestBuilder<Bitmap>) super.k();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> l() {
        return (GlideRequestBuilder<Drawable>) super.l();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> r(@Nullable Object model) {
        return (GlideRequestBuilder<Drawable>) super.r(model);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestBuilder<Drawable> s(@Nullable String url) {
        return (GlideRequestBuilder<Drawable>) super.s(url);
    }

    @Override
    protected void x(@NonNull com.bumptech.glide.request.h toSet) {
        // Options already of the wrapper type are stored as given. Anything else is copied into a
        // new GlideRequestOptions through a. Either way, what reaches super.x is a
        // GlideRequestOptions.
        if (toSet instanceof GlideRequestOptions) {
            super.x(toSet);
        } else {
            super.x(new GlideRequestOptions().a(toSet));
        }
    }
}
