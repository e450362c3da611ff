/*
 * Process-wide event channel: one eagerly created instance wraps a PublishSubject, so post
 * delivers a value only to current subscribers of receive, such as BaseActivity between onStart
 * and onStop.
 */
package com.solrenex.lib.base;

import rx.Observable;
import rx.subjects.PublishSubject;

public class LostInternetEvent {
    static LostInternetEvent instance = new LostInternetEvent();
    PublishSubject<Boolean> event;

    private LostInternetEvent(){
        this.event = PublishSubject.create();
    }

    public static LostInternetEvent getInstance() {
        return instance;
    }

    public void post(Boolean online){
        event.onNext(online);
    }

    public Observable<Boolean> receive(){
        return event;
    }
}
