/*
 * Event whose public progress int stays zero until a poster sets it.
 */
package allen.town.focus.reader.event;

public class ProgressEvent extends BaseEvent  {
    public int progress;
}
