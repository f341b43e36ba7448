package allen.town.focus.reader.audioplay;

import allen.town.focus.reader.event.DataChangedEvent;

import rx.functions.Action1;

/**
 * Passes raw Rx events to PlayService. Anything other than DataChangedEvent fails the cast.
 */
public final class PlayEventAction implements Action1 {
	public final PlayService service;

	public PlayEventAction(PlayService service) {
		this.service = service;
	}

	@Override
	public final void call(Object paramObject) {
		this.service.onEngineEvent((DataChangedEvent) paramObject);
	}
}
