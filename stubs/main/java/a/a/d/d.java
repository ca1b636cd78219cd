/*
 * Stand-in for RxJava 2's Consumer under the shortened name a.a.d.d; it is a real Consumer, so
 * RxJava and RxBinding take it, and accept hands on to a.
 */
package a.a.d;

import io.reactivex.functions.Consumer;

public interface d<T> extends Consumer<T> {
    void a(T value) throws Exception;

    @Override
    default void accept(T value) throws Exception {
        a(value);
    }
}
