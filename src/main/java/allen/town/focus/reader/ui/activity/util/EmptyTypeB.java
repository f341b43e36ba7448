/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package allen.town.focus.reader.ui.activity.util;

public final class EmptyTypeB {
}
