package allen.town.focus.reader.data;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * A {@link TypeAdapterFactory} which hands types annotated with {@link AutoGson} to the
 * {@link TypeAdapter} of their generated {@code AutoParcel_} class.
 */
public final class AutoParcelAdapterFactory implements TypeAdapterFactory {

  @SuppressWarnings("unchecked")
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    Class<? super T> rawType = type.getRawType();
    // Returning null lets Gson fall through to its other factories for unannotated types.
    if (!rawType.isAnnotationPresent(AutoGson.class)) {
      return null;
    }

    // Look up the AutoParcel_ class generated for this type.
    String packageName = rawType.getPackage().getName();
    // For example, allen.town.focus.reader.data.Account maps to
    // allen.town.focus.reader.data.AutoParcel_Account. A nested Outer$Inner maps to
    // AutoParcel_Outer_Inner.
    String autoParcelName = packageName + ".AutoParcel_"
        + rawType.getName().substring(packageName.length() + 1).replace('$', '_');

    try {
      Class<?> autoParcelType = Class.forName(autoParcelName);
      return (TypeAdapter<T>) gson.getAdapter(autoParcelType);
    } catch (ClassNotFoundException exception) {
      // A missing generated class fails when the adapter is requested, not at compile time.
      throw new RuntimeException("Could not load AutoValue type " + autoParcelName, exception);
    }
  }
}
