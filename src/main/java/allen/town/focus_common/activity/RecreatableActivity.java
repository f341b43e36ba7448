package allen.town.focus_common.activity;

/**
 * An activity that can recreate or finish every open screen of the app, e.g. after the theme or
 * language changed.
 */
public interface RecreatableActivity {
    /** Recreates every open activity when recreate is true, otherwise finishes them all. */
    void recreateOrFinishAll(boolean recreate);
}
