/*
 * Stand-in for RxJava 2's Function under the shortened name a.a.d.e; it is a real Function, and
 * apply hands on to a.
 */
package a.a.d;

import io.reactivex.functions.Function;

public interface e<T, R> extends Function<T, R> {
    R a(T value) throws Exception;

    @Override
    default R apply(T value) throws Exception {
        return a(value);
    }
}
