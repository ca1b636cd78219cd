/*
 * Stand-in for RxJava 2's FlowableEmitter under the shortened name a.a.d_2: a(T) is onNext,
 * a() is onComplete.
 */
package a.a;

import io.reactivex.FlowableEmitter;

public final class d_2<T> {
    private final FlowableEmitter<T> emitter;

    d_2(FlowableEmitter<T> emitter) {
        this.emitter = emitter;
    }

    public void a(T value) {
        emitter.onNext(value);
    }

    public void a() {
        emitter.onComplete();
    }
}
