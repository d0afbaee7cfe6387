/*
 * Passes through a Maybe source's value or error, but when the source completes without a value,
 * it subscribes other with the same downstream. SwitchIfEmptyObserver is the AtomicReference that
 * f and j act on. The inner observer hands other's handle to h8.b_2.o together with that same
 * reference.
 */
package rx.maybe.operators;

import java.util.concurrent.atomic.AtomicReference;

/**
 * If the current Maybe completes empty, subscribes to the other Maybe source to consume
 * an alternative value; otherwise relays the current value or error.
 *
 * @param <T> the value type of all
 */
public final class MaybeSwitchIfEmpty<T> extends AbstractMaybeWithUpstream<T, T> {

    final a8.l_2<? extends T> other;

    public MaybeSwitchIfEmpty(a8.l_2<T> source, a8.l_2<? extends T> other) {
        super(source);
        this.other = other;
    }

    @Override
    protected void s(a8.k_2<? super T> observer) {
        source.a(new SwitchIfEmptyObserver<T>(observer, other));
    }

    static final class SwitchIfEmptyObserver<T> extends AtomicReference<d8.b_2>
            implements a8.k_2<T>, d8.b_2 {

        final a8.k_2<? super T> downstream;

        final a8.l_2<? extends T> other;

        SwitchIfEmptyObserver(a8.k_2<? super T> downstream, a8.l_2<? extends T> other) {
            this.downstream = downstream;
            this.other = other;
        }

        @Override
        public void c(d8.b_2 d) {
            if (h8.b_2.o(this, d)) {
                downstream.c(this);
            }
        }

        @Override
        public void d(T value) {
            downstream.d(value);
        }

        @Override
        public void a(Throwable e) {
            downstream.a(e);
        }

        @Override
        public void b() {
            // The switch happens at most once and never after a DISPOSED reference is seen. If f
            // changes the reference between get and compareAndSet(d, null), the swap fails and
            // other is never subscribed.
            d8.b_2 d = get();
            if (d != h8.b_2.DISPOSED) {
                if (compareAndSet(d, null)) {
                    other.a(new SwitchIfEmptyInnerObserver<T>(downstream, this));
                }
            }
        }

        @Override
        public void f() {
            h8.b_2.g(this);
        }

        @Override
        public boolean j() {
            return h8.b_2.h(get());
        }

        static final class SwitchIfEmptyInnerObserver<T> implements a8.k_2<T> {

            final a8.k_2<? super T> downstream;

            final AtomicReference<d8.b_2> parent;

            SwitchIfEmptyInnerObserver(a8.k_2<? super T> downstream, AtomicReference<d8.b_2> parent) {
                this.downstream = downstream;
                this.parent = parent;
            }

            @Override
            public void c(d8.b_2 d) {
                // There is no downstream.c call here, because downstream already holds the outer
                // observer.
                h8.b_2.o(parent, d);
            }

            @Override
            public void d(T value) {
                downstream.d(value);
            }

            @Override
            public void a(Throwable e) {
                downstream.a(e);
            }

            @Override
            public void b() {
                downstream.b();
            }
        }
    }
}
