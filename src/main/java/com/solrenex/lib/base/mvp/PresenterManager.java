package com.solrenex.lib.base.mvp;

import android.os.Bundle;
import android.os.Parcelable;

import com.solrenex.lib.util.TimeExpiringLruCache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Could be used with the {@link Bundle}
 * it stores presenter in a time expiring LRU cache in onSave callback
 * and puts the cache key into the saved state.
 */
public class PresenterManager {

    private static final String SIS_KEY_PRESENTER_ID = "presenter_id";
    private static PresenterManager instance;

    /**
     * Current presenter id used as cache key to get stored presenter from memory cache.
     */
    private final AtomicLong currentId = new AtomicLong();
    private final TimeExpiringLruCache<Long, BasePresenter<?>> presenters;

    PresenterManager(int maxSize, int expirationValueInMs) {
        presenters = new TimeExpiringLruCache<>(maxSize, expirationValueInMs);
    }

    public static PresenterManager getInstance() {
        // The single instance is created lazily on the first call. The shown callers all run in
        // lifecycle callbacks on the main thread.
        if (instance == null) {
            // holds up to 10 presenters for 30 sec
            instance = new PresenterManager(10, 30 * 1000);
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public <P extends BasePresenter<?>> P restorePresenter(Bundle savedInstanceState) {
        BasePresenter<?> presenter = null;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(SIS_KEY_PRESENTER_ID)) {
                final Long presenterId = savedInstanceState.getLong(SIS_KEY_PRESENTER_ID);
                presenter = presenters.get(presenterId);
                // The entry is removed once it is read, so a presenter is restored at most once. A
                // second restore from the same state gets null.
                presenters.remove(presenterId);
            }
        }
        return (P) presenter;
    }

    public void savePresenter(BasePresenter<?> presenter, Bundle outState) {
        // Ids only grow within a process. After the process restarts, a saved id finds nothing in
        // the empty cache, so restore returns null.
        final long presenterId = currentId.incrementAndGet();
        presenters.put(presenterId, presenter);
        outState.putLong(SIS_KEY_PRESENTER_ID, presenterId);
    }

    public <P extends BasePresenter<?>> P restorePresenter(Parcelable savedInstanceState) {
        // The Parcelable must be a Bundle, otherwise this cast throws ClassCastException.
        return restorePresenter((Bundle)savedInstanceState);
    }

    public void savePresenter(BasePresenter<?> presenter, Parcelable outState) {
        savePresenter(presenter, (Bundle)outState);
    }
}
