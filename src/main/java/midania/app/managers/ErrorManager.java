/*
 * Collects errors reported anywhere in the app into one stream that the UI observes. Each error is
 * wrapped with an id resource number, 0 when none is given, and held in a BehaviorSubject, so a
 * subscriber that arrives later still receives the most recent error.
 */
package midania.app.managers;

import android.support.annotation.IdRes;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

import timber.log.Timber;

public class ErrorManager {

    /**
     * Holds only the latest error; earlier ones are not replayed to new subscribers.
     */
    private BehaviorSubject<MappedException> errorSubject;

    public ErrorManager() {
        errorSubject = BehaviorSubject.create();
    }

    public void publishError(Throwable throwable) {
        publishError(0, throwable);
    }

    public void publishError(@IdRes int id, Throwable throwable) {
        // Logging happens before emitting, so every reported error reaches the debug log even when
        // nothing is subscribed.
        Timber.d(throwable, "::publishError::");
        errorSubject.onNext(new MappedException(id, throwable));
    }

    /**
     * Errors are published from the fetcher threads and delivered on the main thread, as the
     * repository's streams are.
     */
    public Observable<MappedException> errorObservable() {
        return errorSubject.filter(e -> e != null).observeOn(AndroidSchedulers.mainThread());
    }

    public static class MappedException {
        public final int exceptionId;
        public final Throwable throwable;

        public MappedException(@IdRes int exceptionId, Throwable throwable) {
            this.exceptionId = exceptionId;
            this.throwable = throwable;
        }

        public MappedException(Throwable throwable) {
            this(0, throwable);
        }

    }
}
