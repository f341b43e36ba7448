package allen.town.focus_common.common;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import code.name.monkey.appthemehelper.util.f;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ATHActionBarActivity extends ATHToolbarActivity{

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    protected Toolbar getToolbar() {
        // The toolbar comes from passing the support action bar to f.a, not from a layout view.
        return f.a(getSupportActionBar());
    }
}
