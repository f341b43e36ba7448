package allen.town.focus.reader.audioplay;

import allen.town.focus.reader.event.PlaybackEvent;

import rx.functions.Action1;

/**
 * Passes raw Rx events to PlayService. Anything other than PlaybackEvent fails the cast.
 */
public final class PlayEventAction implements Action1 {
	public final PlayService service;

	public PlayEventAction(PlayService service) {
		this.service = service;
	}

	@Override
	public final void call(Object paramObject) {
		PlayService.handleEvent(this.service, (PlaybackEvent) paramObject);
	}
}
