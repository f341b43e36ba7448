package allen.town.focus.reader.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base of the fragments shown inside a ThemedActivity. The activity applies the theme, locale and
 * font scale, and the fragment's views inflate against that themed context; subclasses use only
 * the plain Fragment lifecycle.
 */
public class ThemedFragment extends Fragment {
}
