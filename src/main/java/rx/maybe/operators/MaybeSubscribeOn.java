/*
 * Subscribes to a Maybe source through a scheduler instead of on the caller's thread. s gives
 * downstream a SubscribeOnObserver first, then schedules a SubscribeTask that subscribes that
 * observer to source, storing the scheduled handle in task. Signals then pass through unchanged,
 * and f disposes both the upstream reference and task.
 */
package rx.maybe.operators;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Subscribes to the current Maybe on the specified scheduler.
 *
 * @param <T> the value type
 */
public final class MaybeSubscribeOn<T> extends AbstractMaybeWithUpstream<T, T> {

    final a8.p_2 scheduler;

    public MaybeSubscribeOn(a8.l_2<T> source, a8.p_2 scheduler) {
        super(source);
        this.scheduler = scheduler;
    }

    @Override
    protected void s(final a8.k_2<? super T> observer) {
        final SubscribeOnObserver<T> parent = new SubscribeOnObserver<>(observer);
        // Downstream gets its handle before scheduling, so it can call f even before the task has
        // run.
        observer.c(parent);
        parent.task.a(scheduler.b(new SubscribeTask<T>(parent, source)));
    }

    static final class SubscribeOnObserver<T> extends AtomicReference<d8.b_2> implements a8.k_2<T>, d8.b_2 {

        final a8.k_2<? super T> downstream;

        final h8.e_2 task;

        SubscribeOnObserver(a8.k_2<? super T> downstream) {
            this.downstream = downstream;
            this.task = new h8.e_2();
        }

        @Override
        public void c(d8.b_2 d) {
            h8.b_2.o(this, d);
        }

        @Override
        public void d(final T value) {
            downstream.d(value);
        }

        @Override
        public void a(final Throwable e) {
            downstream.a(e);
        }

        @Override
        public void b() {
            downstream.b();
        }

        @Override
        public void f() {
            h8.b_2.g(this);
            task.f();
        }

        @Override
        public boolean j() {
            return h8.b_2.h(get());
        }
    }

    static final class SubscribeTask<T> implements Runnable {
        final a8.k_2<? super T> downstream;

        final a8.l_2<T> source;

        SubscribeTask(a8.k_2<? super T> downstream, a8.l_2<T> source) {
            this.downstream = downstream;
            this.source = source;
        }

        @Override
        public void run() {
            // Here downstream is the SubscribeOnObserver, not the original observer, so the
            // source's handle reaches that observer's c.
            source.a(downstream);
        }
    }
}
