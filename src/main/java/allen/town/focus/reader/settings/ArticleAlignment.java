/*
 * Text alignment choices for article display, stored by Prefs.articleAlignment.
 */
package allen.town.focus.reader.settings;

public enum ArticleAlignment {
    LEFT, JUSTIFY, RIGHT
}
