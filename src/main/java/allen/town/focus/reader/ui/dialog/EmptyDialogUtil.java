/*
 * Declares an empty final class with no fields or methods.
 */
package allen.town.focus.reader.ui.dialog;

public final class EmptyDialogUtil {}
