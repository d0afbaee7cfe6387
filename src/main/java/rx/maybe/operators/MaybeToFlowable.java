/*
 * Exposes a Maybe source as an a8.f_2. E subscribes a MaybeToFlowableSubscriber to source; the
 * subscriber keeps the Maybe's handle, forwards a value to the inherited f(T) method and errors
 * and completions to its f field, and on cancel runs super.cancel() before disposing that handle.
 */
package rx.maybe.operators;

/**
 * Convert a Maybe into a Flowable.
 *
 * @param <T> the value type of the maybe
 */
public final class MaybeToFlowable<T> extends a8.f_2<T> {

    final a8.l_2<T> source;

    public MaybeToFlowable(a8.l_2<T> source) {
        this.source = source;
    }

    @Override
    protected void E(za.b_2<? super T> s) {
        source.a(new MaybeToFlowableSubscriber<>(s));
    }

    static final class MaybeToFlowableSubscriber<T> extends t8.c_2<T> implements a8.k_2<T> {

        d8.b_2 upstream;

        @Override
        public void c(d8.b_2 d) {
            // The handle is stored only when h8.b_2.r accepts it, and only then is this subscriber
            // passed downstream.
            if (h8.b_2.r(this.upstream, d)) {
                this.upstream = d;
                f.g(this);
            }
        }

        @Override
        public void cancel() {
            super.cancel();
            upstream.f();
        }

        MaybeToFlowableSubscriber(za.b_2<? super T> downstream) {
            super(downstream);
        }

        @Override
        public void a(Throwable e) {
            f.a(e);
        }

        @Override
        public void b() {
            f.b();
        }

        @Override
        public void d(T value) {
            f(value);
        }
    }
}
