package allen.town.focus_common.common;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import code.name.monkey.appthemehelper.util.ToolbarContentTintHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ATHActionBarActivity extends ATHToolbarActivity{

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    protected Toolbar getToolbar() {
        // The toolbar is the one behind the support action bar, not a layout view.
        return ToolbarContentTintHelper.getSupportActionBarView(getSupportActionBar());
    }
}
