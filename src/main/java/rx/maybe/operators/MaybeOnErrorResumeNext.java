/*
 * Replaces an error from a Maybe source with a fallback Maybe produced by resumeFunction, while
 * values and completion pass straight through. ResumeNextObserver is itself the AtomicReference
 * holding the upstream handle that f and j act on. After an error, its ResumeNextInnerObserver
 * hands the fallback's handle to h8.b_2.o together with that same reference.
 */
package rx.maybe.operators;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Resumes with a different Maybe source, returned by a function of the error, when the
 * current {@code Maybe} fails instead of passing the error downstream.
 *
 * @param <T> the value type
 */
public final class MaybeOnErrorResumeNext<T> extends AbstractMaybeWithUpstream<T, T> {

    final g8.f_2<? super Throwable, ? extends a8.l_2<? extends T>> resumeFunction;

    /**
     * When false, only Exception subclasses trigger the fallback, and any other Throwable, such as
     * an Error, goes straight downstream; when true, every Throwable triggers it.
     */
    final boolean delayError;

    public MaybeOnErrorResumeNext(a8.l_2<T> source,
                                  g8.f_2<? super Throwable, ? extends a8.l_2<? extends T>> resumeFunction, boolean delayError) {
        super(source);
        this.resumeFunction = resumeFunction;
        this.delayError = delayError;
    }

    @Override
    protected void s(a8.k_2<? super T> observer) {
        source.a(new ResumeNextObserver<>(observer, resumeFunction, delayError));
    }

    static final class ResumeNextObserver<T> extends AtomicReference<d8.b_2>
            implements a8.k_2<T>, d8.b_2 {

        final a8.k_2<? super T> downstream;

        final g8.f_2<? super Throwable, ? extends a8.l_2<? extends T>> resumeFunction;

        final boolean delayError;

        ResumeNextObserver(a8.k_2<? super T> downstream,
                           g8.f_2<? super Throwable, ? extends a8.l_2<? extends T>> resumeFunction, boolean delayError) {
            this.downstream = downstream;
            this.resumeFunction = resumeFunction;
            this.delayError = delayError;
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
            if (delayError || e instanceof Exception) {
                a8.l_2<? extends T> m;

                try {
                    // If resumeFunction or the i8.b_2.d call throws, no fallback is subscribed,
                    // and downstream receives an e8.a_2 holding both the original and the new
                    // throwable.
                    m = i8.b_2.d(resumeFunction.f(e), "The resumeFunction returned a null MaybeSource");
                } catch (Throwable ex) {
                    e8.b_2.b(ex);
                    downstream.a(new e8.a_2(e, ex));
                    return;
                }

                h8.b_2.i(this, null);

                // The inner observer is given this observer as its parent reference, the same one
                // downstream disposes through f.
                m.a(new ResumeNextInnerObserver<>(downstream, this));
            } else {
                downstream.a(e);
            }
        }

        @Override
        public void b() {
            downstream.b();
        }

        @Override
        public void f() {
            h8.b_2.g(this);
        }

        @Override
        public boolean j() {
            return h8.b_2.h(get());
        }

        static final class ResumeNextInnerObserver<T> implements a8.k_2<T> {

            final a8.k_2<? super T> downstream;

            final AtomicReference<d8.b_2> parent;

            ResumeNextInnerObserver(a8.k_2<? super T> downstream, AtomicReference<d8.b_2> parent) {
                this.downstream = downstream;
                this.parent = parent;
            }

            @Override
            public void c(d8.b_2 d) {
                // There is no downstream.c call here, because downstream already received the
                // outer observer when the main source subscribed.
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
