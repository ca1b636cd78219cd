/*
 * Stand-in for RxJava 2's Flowable under the ProGuard-shortened name the app's code calls
 * (a.a.c_2). Each member hands on to the real io.reactivex.Flowable operator named beside it.
 */
package a.a;

import a.a.d.d;
import a.a.d.e;

import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Scheduler;

import java.util.concurrent.TimeUnit;

/**
 * Wraps a real RxJava Flowable and returns a new wrapper from each operator; unlike Flowable, the
 * create path gives the source a d_2 that offers only onNext and onComplete, with no onError or
 * cancellation check.
 */
public final class c_2<T> {
    private final Flowable<T> flowable;

    private c_2(Flowable<T> flowable) {
        this.flowable = flowable;
    }

    /** just */
    public static <T> c_2<T> a(T item) {
        return new c_2<>(Flowable.just(item));
    }

    /** timer */
    public static c_2<Long> a(long delay, TimeUnit unit) {
        return new c_2<>(Flowable.timer(delay, unit));
    }

    /** interval */
    public static c_2<Long> a(long period, TimeUnit unit, Scheduler scheduler) {
        return new c_2<>(Flowable.interval(period, unit, scheduler));
    }

    /** timer */
    public static c_2<Long> b(long delay, TimeUnit unit, Scheduler scheduler) {
        return new c_2<>(Flowable.timer(delay, unit, scheduler));
    }

    /** create */
    public static <T> c_2<T> a(final e_2<T> source, a_2 mode) {
        return new c_2<>(Flowable.create(new FlowableOnSubscribe<T>() {
            @Override
            public void subscribe(FlowableEmitter<T> emitter) throws Exception {
                source.a(new d_2<>(emitter));
            }
        }, mode.strategy));
    }

    /** map */
    public <R> c_2<R> a(e<? super T, ? extends R> mapper) {
        return new c_2<>(flowable.map(mapper));
    }

    /** doOnError */
    public c_2<T> a(d<? super Throwable> onError) {
        return new c_2<>(flowable.doOnError(onError));
    }

    /** observeOn */
    public c_2<T> a(Scheduler scheduler) {
        return new c_2<>(flowable.observeOn(scheduler));
    }

    /** subscribe */
    public void a(a.a.i.a_2<? super T> subscriber) {
        flowable.subscribe(subscriber);
    }

    /** subscribeOn */
    public c_2<T> b(Scheduler scheduler) {
        return new c_2<>(flowable.subscribeOn(scheduler));
    }

    /** timeout */
    public c_2<T> b(long timeout, TimeUnit unit) {
        return new c_2<>(flowable.timeout(timeout, unit));
    }

    /** subscribe */
    public a.a.b.b b(d<? super T> onNext) {
        return new a.a.b.b(flowable.subscribe(onNext));
    }
}
