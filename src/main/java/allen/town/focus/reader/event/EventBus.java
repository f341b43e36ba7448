/*
 * Publish-subscribe hub for BaseEvent subclasses built on a single RxJava subject: post pushes an
 * event, observe filters by class.
 */
package allen.town.focus.reader.event;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class EventBus {

    /**
     * Serialized so post may be called from several threads; a PublishSubject delivers only events
     * posted after subscribing.
     */
    private final Subject<Object, Object> subject = PublishSubject.create().toSerialized();

    // Events of the given type, delivered on the main thread
    public <E extends BaseEvent> Observable<E> observe(Class<E> eventClass) {
        return subject.ofType(eventClass).observeOn(AndroidSchedulers.mainThread());
    }

    public <E extends BaseEvent> void post(E event) {
        subject.onNext(event);
    }

}
