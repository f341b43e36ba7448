/*
 * Mutable record for one queue entry: its title, played flag, index, length and marks array.
 */
package allen.town.focus.reader.audioplay;

public class PlayItem {
	public boolean played;
	public int[] marks;
	public int index;
	public int length;
	public String title;
}
