/*
 * Exposes a Maybe source as an a8.m_2. p subscribes a MaybeToObservableObserver built by
 * wrapObserver, which stores the Maybe's handle before passing itself to its f field's c. It maps
 * d, a and b to the inherited h, i and g methods, and on f runs super.f() before disposing that
 * handle.
 */
package rx.maybe.operators;

/**
 * Wraps a Maybe and exposes it as an Observable.
 *
 * @param <T> the value type
 */
public final class MaybeToObservable<T> extends a8.m_2<T> {

    final a8.l_2<T> source;

    public MaybeToObservable(a8.l_2<T> source) {
        this.source = source;
    }

    @Override
    protected void p(a8.o_2<? super T> observer) {
        source.a(wrapObserver(observer));
    }

    /**
     * Lets any caller turn an a8.o_2 into an a8.k_2 the same way p does.
     */
    public static <T> a8.k_2<T> wrapObserver(a8.o_2<? super T> downstream) {
        return new MaybeToObservableObserver<T>(downstream);
    }

    static final class MaybeToObservableObserver<T> extends k8.e_2<T>
            implements a8.k_2<T> {

        d8.b_2 upstream;

        MaybeToObservableObserver(a8.o_2<? super T> actual) {
            super(actual);
        }

        @Override
        public void c(d8.b_2 d) {
            if (h8.b_2.r(this.upstream, d)) {
                this.upstream = d;

                f.c(this);
            }
        }

        @Override
        public void d(T value) {
            h(value);
        }

        @Override
        public void f() {
            super.f();
            upstream.f();
        }

        @Override
        public void a(Throwable e) {
            i(e);
        }

        @Override
        public void b() {
            g();
        }
    }
}
