package allen.town.focus.reader;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Registry;
import com.bumptech.glide.c;
import com.bumptech.glide.d;

/**
 * The class is kept although nothing here references it; every override is empty or returns false.
 */
@SuppressWarnings("unused")
public class GlideConfiguration extends com.bumptech.glide.module.a {

	@Override
	public void b(Context context, d builder) {
	}

	@Override
	public void a(@NonNull Context context, @NonNull c glide, @NonNull Registry registry) {
	}

	@Override
	public boolean c() {
		return false;
	}
}
