package allen.town.focus_common;

/**
 * Build constants (no build generates them here). This build is the Play flavour: neither "free" nor
 * "fdroid".
 */
public final class BuildConfig {
    public static final String FLAVOR = "google";

    private BuildConfig() {
    }
}
