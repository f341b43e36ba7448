/*
 * Builds parallel label and engine-name arrays for a text-to-speech engine picker from the given
 * engines, with a default entry first. load must run before the static arrays are read.
 */
package allen.town.focus.reader.settings;

import allen.town.focus.reader.R;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.List;

public class TtsEngineOptions {

    public static String[] labels;
    public static String[] names;

    public static void load(List<TextToSpeech.EngineInfo> engines, Context context) {
        labels = new String[engines.size() + 1];
        names = new String[engines.size() + 1];
        labels[0] = context.getString(R.string.common_default);
        // The default entry has a null name, so code reading names has to handle null at index 0.
        names[0] = null;
        int i = 1;
        for (TextToSpeech.EngineInfo info : engines) {
            labels[i] = info.label;
            names[i] = info.name;
            i++;
        }
    }

}
