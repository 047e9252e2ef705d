// Stand-in for the app's common_utils StreamController, which can't be had: pushes values to every subscriber.
package com.cv.media.lib.common_utils.rxjava;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class StreamController<T> {
    private final Subject<T> subject = PublishSubject.<T>create().toSerialized();

    public void push(T value) {
        subject.onNext(value);
    }

    public Observable<T> stream() {
        return subject.hide();
    }
}
