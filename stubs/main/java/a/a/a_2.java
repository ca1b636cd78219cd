/*
 * Stand-in for RxJava 2's BackpressureStrategy under the shortened name a.a.a_2.
 */
package a.a;

import io.reactivex.BackpressureStrategy;

public enum a_2 {
    BUFFER(BackpressureStrategy.BUFFER);

    final BackpressureStrategy strategy;

    a_2(BackpressureStrategy strategy) {
        this.strategy = strategy;
    }
}
