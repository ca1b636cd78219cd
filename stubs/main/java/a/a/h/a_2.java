/*
 * Stand-in for RxJava 2's Schedulers under the shortened name a.a.h.a_2: b() is newThread,
 * c() is io.
 */
package a.a.h;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

public final class a_2 {
    private a_2() {
    }

    public static Scheduler b() {
        return Schedulers.newThread();
    }

    public static Scheduler c() {
        return Schedulers.io();
    }
}
