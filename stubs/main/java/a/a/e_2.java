/*
 * Stand-in for RxJava 2's FlowableOnSubscribe under the shortened name a.a.e_2.
 */
package a.a;

public interface e_2<T> {
    void a(d_2<T> emitter) throws Exception;
}
