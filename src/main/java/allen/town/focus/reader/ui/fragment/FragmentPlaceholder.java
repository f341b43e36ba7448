/*
 * An empty final class with no members.
 */
package allen.town.focus.reader.ui.fragment;

public final class FragmentPlaceholder {
}
