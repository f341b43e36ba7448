/*
 * An empty final class that declares no constants or other members.
 */
package allen.town.focus.reader.audioplay.player;

public final class PlayerConstants {
}
