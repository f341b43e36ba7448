/*
 * Wraps one Bundle that only create() can start, since the constructor is private. Each add method
 * stores a value under its key and returns the same builder, so calls chain. getBundle hands back
 * the live Bundle held in the field, so adds made after that call still change it.
 */
package allen.town.focus.reader.util;

import android.os.Bundle;
import android.os.Parcelable;

public class BundleBuilder {

    private Bundle bundle;

    private BundleBuilder() {
        bundle = new Bundle();
    }

    public static BundleBuilder create() {
        return new BundleBuilder();
    }

    public Bundle getBundle(){
        return bundle ;
    }

    public BundleBuilder addBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    public BundleBuilder addBundle(String key, Bundle bundle) {
        this.bundle.putBundle(key, bundle);
        return this;
    }

    public BundleBuilder addInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public BundleBuilder addParcelable(String key, Parcelable value) {
        bundle.putParcelable(key, value);
        return this;
    }

    public BundleBuilder addString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }
}
