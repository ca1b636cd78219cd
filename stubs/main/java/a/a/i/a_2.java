/*
 * Stand-in for RxJava 2's DisposableSubscriber under the shortened name a.a.i.a_2: a_ is onNext,
 * a(Throwable) is onError, c_ is onComplete.
 */
package a.a.i;

import io.reactivex.subscribers.DisposableSubscriber;

public abstract class a_2<T> extends DisposableSubscriber<T> {
    public abstract void a_(T value);

    public abstract void a(Throwable error);

    public abstract void c_();

    @Override
    public final void onNext(T value) {
        a_(value);
    }

    @Override
    public final void onError(Throwable error) {
        a(error);
    }

    @Override
    public final void onComplete() {
        c_();
    }
}
