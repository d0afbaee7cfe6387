/*
 * Runs caller-supplied side-effect callbacks around the signals of a Maybe source while passing
 * the signals on. s subscribes a DoOnEventsObserver, which runs the matching callback before
 * forwarding c, d, a or b. It runs the after-terminate action once downstream has received d, a or
 * b, and runs the dispose action on f. Its upstream field doubles as the terminal flag: it becomes
 * h8.b_2.DISPOSED once a terminal signal is sent, after which d and b are dropped and a passes its
 * error to v8.a_2.s. A throwing success or complete callback is turned into an error signal.
 */
package rx.maybe.operators;

/**
 * Calls callbacks when Maybe emits events .
 *
 * @param <T> the value type
 */
public final class MaybeDoOnEvents<T> extends AbstractMaybeWithUpstream<T, T> {

    /**
     * Every callback is run without a null check inside a catch of Throwable, so a null one
     * behaves like a callback that throws.
     */
    final g8.e_2<? super d8.b_2> onSubscribeConsumer;

    final g8.e_2<? super T> onSuccessConsumer;

    final g8.e_2<? super Throwable> onErrorConsumer;

    final g8.a_2 onCompleteAction;

    final g8.a_2 onAfterTerminateAction;

    final g8.a_2 onDisposeAction;

    public MaybeDoOnEvents(a8.l_2<T> source,
                           g8.e_2<? super d8.b_2> onSubscribe,
                           g8.e_2<? super T> onSuccessConsumer,
                           g8.e_2<? super Throwable> onErrorConsumer,
                           g8.a_2 onCompleteAction,
                           g8.a_2 onAfterTerminate,
                           g8.a_2 onDispose
    ) {
        super(source);
        this.onSubscribeConsumer = onSubscribe;
        this.onSuccessConsumer = onSuccessConsumer;
        this.onErrorConsumer = onErrorConsumer;
        this.onCompleteAction = onCompleteAction;
        this.onAfterTerminateAction = onAfterTerminate;
        this.onDisposeAction = onDispose;
    }

    @Override
    protected void s(a8.k_2<? super T> observer) {
        source.a(new DoOnEventsObserver<>(observer, this));
    }

    static final class DoOnEventsObserver<T> implements a8.k_2<T>, d8.b_2 {

        final a8.k_2<? super T> downstream;

        final MaybeDoOnEvents<T> parent;

        d8.b_2 upstream;

        DoOnEventsObserver(a8.k_2<? super T> actual, MaybeDoOnEvents<T> parent) {
            this.downstream = actual;
            this.parent = parent;
        }

        @Override
        public void c(d8.b_2 d) {
            if (h8.b_2.r(upstream, d)) {
                // If the subscribe callback throws, d is disposed and upstream is marked DISPOSED
                // so later signals are dropped. Downstream then gets the error through h8.c_2.o
                // instead of receiving this observer.
                try {
                    parent.onSubscribeConsumer.f(d);
                } catch (Throwable ex) {
                    e8.b_2.b(ex);
                    d.f();
                    upstream = h8.b_2.DISPOSED;
                    h8.c_2.o(ex, downstream);
                    return;
                }

                this.upstream = d;

                downstream.c(this);
            }
        }

        @Override
        public void d(T value) {
            if (upstream == h8.b_2.DISPOSED) {
                return;
            }
            try {
                // A throw here turns the success into an error: the error callback runs with it,
                // and the value is never forwarded.
                parent.onSuccessConsumer.f(value);
            } catch (Throwable e) {
                e8.b_2.b(e);
                signalError(e);
                return;
            }

            // Marked before downstream sees the value, so any signal arriving during or after
            // downstream.d is dropped.
            upstream = h8.b_2.DISPOSED;

            downstream.d(value);

            runAfterTerminate();
        }

        @Override
        public void a(Throwable e) {
            if (upstream == h8.b_2.DISPOSED) {
                v8.a_2.s(e);
                return;
            }
            signalError(e);
        }

        void signalError(Throwable t) {
            try {
                parent.onErrorConsumer.f(t);
            } catch (Throwable e) {
                e8.b_2.b(e);
                // If the error callback throws too, downstream gets an e8.a_2 built from both
                // throwables.
                t = new e8.a_2(t, e);
            }

            upstream = h8.b_2.DISPOSED;

            downstream.a(t);

            runAfterTerminate();
        }

        @Override
        public void b() {
            if (upstream == h8.b_2.DISPOSED) {
                return;
            }
            try {
                parent.onCompleteAction.run();
            } catch (Throwable e) {
                e8.b_2.b(e);
                signalError(e);
                return;
            }

            upstream = h8.b_2.DISPOSED;

            downstream.b();

            runAfterTerminate();
        }

        /**
         * Runs after downstream has terminated, so its failure cannot be signalled there and goes
         * to v8.a_2.s instead.
         */
        void runAfterTerminate() {
            try {
                parent.onAfterTerminateAction.run();
            } catch (Throwable e) {
                e8.b_2.b(e);
                v8.a_2.s(e);
            }
        }

        @Override
        public void f() {
            try {
                // A throwing dispose action still lets upstream be disposed.
                parent.onDisposeAction.run();
            } catch (Throwable e) {
                e8.b_2.b(e);
                v8.a_2.s(e);
            }
            upstream.f();
            upstream = h8.b_2.DISPOSED;
        }

        @Override
        public boolean j() {
            return upstream.j();
        }
    }
}
