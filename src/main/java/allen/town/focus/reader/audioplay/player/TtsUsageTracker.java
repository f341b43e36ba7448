/*
 * Keeps running totals of spoken characters and audio duration in private SharedPreferences,
 * adding each call's sums to the stored values.
 */
package allen.town.focus.reader.audioplay.player;

import android.content.Context;
import android.content.SharedPreferences;

public class TtsUsageTracker {

    public static void recordTtsUsage(Context context, int countSum, int durationSum) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("tts_calculator", Context.MODE_PRIVATE);
        int chars = sharedPreferences.getInt("chars", 0) + countSum;
        int duration = sharedPreferences.getInt("duration", 0) + durationSum;
        // Once the duration total exceeds 30,000,000, both totals shrink to a tenth. For example,
        // 29,900,000 plus 200,000 gives 30,100,000, which is stored as 3,010,000.
        if (duration > 30 * 1000000) {
            chars = Double.valueOf(chars * 0.1).intValue();
            duration = Double.valueOf(duration * 0.1).intValue();
        }
        sharedPreferences.edit()
                .putInt("chars", chars)
                .putInt("duration", duration)
                .apply();
    }
}
