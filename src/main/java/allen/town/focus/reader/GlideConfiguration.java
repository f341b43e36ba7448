/*
 * An app-wide Glide module that changes no builder options and registers no components, so Glide
 * runs with its own defaults.
 */
package allen.town.focus.reader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

@SuppressWarnings("unused")
public class GlideConfiguration extends com.bumptech.glide.module.AppGlideModule {

	@Override
	public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
	}

	@Override
	public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
	}

	@Override
	public boolean isManifestParsingEnabled() {
		// Returning false stops Glide from also loading modules declared in the manifest alongside
		// this one.
		return false;
	}
}
