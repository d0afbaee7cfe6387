/*
 * Runs tasks on the thread of an Android Handler, optionally after a delay, as an implementation
 * of p_2. The scheduler's c posts a task straight to the handler. Its a returns a HandlerWorker
 * whose tasks go out as messages tagged with that worker, so disposing the worker drops all of
 * them together. Either path wraps the task in a ScheduledRunnable and returns it; calling its f
 * sets its disposed flag and removes the pending post.
 */
package vpn.scheduler;

import a8.p_2;

import android.os.Handler;
import android.os.Message;

import d8.c_2;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

final class HandlerScheduler extends p_2 {

    private final Handler handler;

    /**
     * Constructs a HandlerScheduler for the {@link Handler}.
     *
     * @param handler the handler
     */
    HandlerScheduler(final Handler handler) {
        this.handler = handler;
    }

    /** {@inheritDoc} */
    @Override
    public d8.b_2 c(final Runnable run, final long delay, final TimeUnit unit) {
        Objects.requireNonNull(run, "run == null");
        Objects.requireNonNull(unit, "unit == null");

        final Runnable decoratedRun = v8.a_2.u(run);

        final ScheduledRunnable scheduled = new ScheduledRunnable(handler, decoratedRun);

        // toMillis truncates, so 1500 microseconds posts with a 1 ms delay and anything under 1 ms
        // posts with 0.
        handler.postDelayed(scheduled, unit.toMillis(delay));

        return scheduled;
    }

    /** {@inheritDoc} */
    @Override
    public p_2.b_2 a() {
        return new HandlerWorker(handler);
    }

    private static final class ScheduledRunnable implements Runnable, d8.b_2 {

        private volatile boolean disposed;

        private final Handler handler;

        private final Runnable runnable;

        /**
         * Constructs a ScheduledRunnable for the {@link Handler}.
         *
         * @param handler  the handler
         * @param runnable the runnable
         */
        ScheduledRunnable(final Handler handler, final Runnable runnable) {
            this.handler = handler;
            this.runnable = runnable;
        }

        /** {@inheritDoc} */
        @Override
        public void f() {
            disposed = true;

            // Removes only a pending post; a task already running finishes, and run itself does
            // not check disposed.
            handler.removeCallbacks(this);
        }

        /** {@inheritDoc} */
        @Override
        public void run() {
            // Throwables from the task are handed to v8.a_2.s instead of propagating into the
            // handler's looper.
            try {
                runnable.run();
            } catch (final Throwable e) {
                v8.a_2.s(e);
            }
        }

        /** {@inheritDoc} */
        @Override
        public boolean j() {
            return disposed;
        }
    }

    private static final class HandlerWorker extends p_2.b_2 {

        private volatile boolean disposed;

        private final Handler handler;

        /**
         * Constructs a HandlerWorker for the {@link Handler}.
         *
         * @param handler the handler
         */
        HandlerWorker(final Handler handler) {
            this.handler = handler;
        }

        /** {@inheritDoc} */
        @Override
        public d8.b_2 c(final Runnable run, final long delay, final TimeUnit unit) {
            Objects.requireNonNull(run, "run == null");
            Objects.requireNonNull(unit, "unit == null");

            // A disposed worker posts nothing and returns c_2.a() instead of a task.
            if (disposed) {
                return c_2.a();
            }

            final Runnable decoratedRun = v8.a_2.u(run);

            final ScheduledRunnable scheduled = new ScheduledRunnable(handler, decoratedRun);

            final Message message = Message.obtain(handler, scheduled);
            // Tagging the message with this worker lets f drop all of this worker's pending
            // messages at once without touching other work on the handler.
            message.obj = this;

            handler.sendMessageDelayed(message, unit.toMillis(delay));

            // the worker may have been disposed while the message was being posted
            if (disposed) {
                // Needed because f may have cleared the queue just before this message was added.
                handler.removeCallbacks(scheduled);

                return c_2.a();
            }

            return scheduled;
        }

        /** {@inheritDoc} */
        @Override
        public void f() {
            disposed = true;
            // Pending tasks are dropped; one already running completes.
            handler.removeCallbacksAndMessages(this);
        }

        /** {@inheritDoc} */
        @Override
        public boolean j() {
            return disposed;
        }
    }
}
