/*
 * Final class with no fields or methods, so it offers callers nothing.
 */
package allen.town.focus.reader.ui.fragment;

public final class FragmentUtils {
}
