/*
 * Callback contract receiving a subscription handle, results, a failure and a completion signal.
 */
package app.callback;

public interface ResultCallback<T> {
    void attach(SubscriptionHandle handle);
    void succeed(T result);
    void fail(Throwable throwable);
    void complete();
}
