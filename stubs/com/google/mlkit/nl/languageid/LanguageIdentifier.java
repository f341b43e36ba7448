// Stand-in for ML Kit language identification (not served): names a text's language from its script and common words.
package com.google.mlkit.nl.languageid;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.Closeable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Answers at once with a finished task: it counts code points per script and, for Latin text,
 * matches common words of seven languages. ML Kit instead runs a trained model asynchronously over
 * many more languages, so here only fifteen tags or und come back.
 */
public class LanguageIdentifier implements Closeable, LifecycleEventObserver {
    /** The tag for a text whose language cannot be told. */
    public static final String UNDETERMINED_LANGUAGE_TAG = "und";

    private static final Map<String, Set<String>> COMMON_WORDS = new LinkedHashMap<>();

    static {
        COMMON_WORDS.put("en", words("the and of to is in that it for with was on are this be have"));
        COMMON_WORDS.put("de", words("der die das und ist nicht ein eine zu den mit sich auf für von"));
        COMMON_WORDS.put("fr", words("le la les et est des une un du que pour dans pas sur qui avec"));
        COMMON_WORDS.put("es", words("el la los las y es de que en un una por con para del se"));
        COMMON_WORDS.put("it", words("il la di che e è un una per non sono gli con del della"));
        COMMON_WORDS.put("pt", words("o a os as e é de que em um uma para com não do da"));
        COMMON_WORDS.put("nl", words("de het een en is van dat niet op te zijn met voor"));
    }

    private boolean closed;

    LanguageIdentifier() {
    }

    private static Set<String> words(String list) {
        return new HashSet<>(Arrays.asList(list.split(" ")));
    }

    /** A task that gives the BCP-47 tag of the text's language, or "und" when it cannot be told. */
    public Task<String> identifyLanguage(@NonNull String text) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("LanguageIdentifier is closed"));
        }
        return Tasks.forResult(identify(text));
    }

    private static String identify(String text) {
        int han = 0, kana = 0, hangul = 0, cyrillic = 0, arabic = 0, greek = 0, hebrew = 0, thai = 0, latin = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            Character.UnicodeScript script;
            try {
                script = Character.UnicodeScript.of(cp);
            } catch (IllegalArgumentException e) {
                continue;
            }
            switch (script) {
                case HAN: han++; break;
                case HIRAGANA: case KATAKANA: kana++; break;
                case HANGUL: hangul++; break;
                case CYRILLIC: cyrillic++; break;
                case ARABIC: arabic++; break;
                case GREEK: greek++; break;
                case HEBREW: hebrew++; break;
                case THAI: thai++; break;
                case LATIN: latin++; break;
                default: break;
            }
        }
        if (kana > 0 && kana + han >= latin) return "ja";
        if (hangul > 0 && hangul >= latin) return "ko";
        if (han > 0 && han >= latin) return "zh";
        int max = Math.max(Math.max(Math.max(cyrillic, arabic), Math.max(greek, hebrew)), thai);
        if (max > latin) {
            // All Cyrillic text is tagged ru and all Arabic-script text ar, whereas ML Kit can
            // tell apart languages that share a script.
            if (max == cyrillic) return "ru";
            if (max == arabic) return "ar";
            if (max == greek) return "el";
            if (max == hebrew) return "he";
            return "th";
        }
        if (latin == 0) return UNDETERMINED_LANGUAGE_TAG;
        Map<String, Integer> hits = new HashMap<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
            for (Map.Entry<String, Set<String>> e : COMMON_WORDS.entrySet()) {
                if (e.getValue().contains(word)) {
                    hits.merge(e.getKey(), 1, Integer::sum);
                }
            }
        }
        String best = UNDETERMINED_LANGUAGE_TAG;
        int bestCount = 0;
        for (String language : COMMON_WORDS.keySet()) {
            int count = hits.getOrDefault(language, 0);
            if (count > bestCount) {
                best = language;
                bestCount = count;
            }
        }
        return best;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            close();
        }
    }
}
