package allen.town.focus.reader.livecolor.view;

import allen.town.focus.reader.livecolor.LiveColorBinder;
import allen.town.focus.reader.livecolor.LiveColorListener;
import allen.town.focus.reader.livecolor.LiveColors;
import allen.town.focus.reader.livecolor.LivePreference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LiveTextView extends AppCompatTextView {
    public LiveTextView(Context context) {
        super(context);

        if (!isInEditMode()) {
            initAccentColor();
        }
    }

    public LiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            initAccentColor();
        }
    }

    public LiveTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            initAccentColor();
        }
    }

    private void initAccentColor() {
        LiveColorBinder.bind(LivePreference.ACCENT.getKey(), this, new LiveColorListener() {
            @Override
            public void onChanged(String name) {
                setTextColor(LiveColors.getAccentColor());
            }
        });
    }
}
