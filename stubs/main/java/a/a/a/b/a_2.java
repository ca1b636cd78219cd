/*
 * Stand-in for RxAndroid's AndroidSchedulers under the shortened name a.a.a.b.a_2: a() is
 * mainThread.
 */
package a.a.a.b;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

public final class a_2 {
    private a_2() {
    }

    public static Scheduler a() {
        return AndroidSchedulers.mainThread();
    }
}
