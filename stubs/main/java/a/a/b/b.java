/*
 * Stand-in for RxJava 2's Disposable under the shortened name a.a.b.b: a() is dispose,
 * f_() is isDisposed.
 */
package a.a.b;

import io.reactivex.disposables.Disposable;

public final class b {
    private final Disposable disposable;

    public b(Disposable disposable) {
        this.disposable = disposable;
    }

    public void a() {
        disposable.dispose();
    }

    public boolean f_() {
        return disposable.isDisposed();
    }
}
