package allen.town.focus_common.common;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * An activity that tells which toolbar it shows.
 */
public abstract class ATHToolbarActivity extends AppCompatActivity {
    protected abstract Toolbar getToolbar();
}
