/*
 * Produces a scheduler from a Callable, or passes an existing scheduler through, applying an
 * optional hook from a volatile static field when one is installed. Both paths reject null input,
 * and the Callable path also rejects a null result. Exceptions are rethrown as whatever b_2.a
 * returns.
 */
package scheduler.hooks;

import a8.p_2;

import e8.b_2;

import g8.f_2;

import java.util.Objects;
import java.util.concurrent.Callable;

public final class SchedulerHooks {

    private static volatile f_2<Callable<p_2>, p_2> callableHook;

    private static volatile f_2<p_2, p_2> schedulerHook;

    public static p_2 createScheduler(Callable<p_2> raw) {
        Objects.requireNonNull(raw, "scheduler == null");
        // Read once into a local so the null check and the call see the same hook even if the
        // field changes meanwhile.
        f_2<Callable<p_2>, p_2> rawhook = callableHook;
        if (rawhook == null) return callDirect(raw);
        return applyCallableHook(rawhook, raw);
    }

    public static p_2 wrapScheduler(p_2 scheduler) {
        Objects.requireNonNull(scheduler, "scheduler == null");
        f_2<p_2, p_2> schedulerfinder = schedulerHook;
        if (schedulerfinder == null) return scheduler;
        return apply(schedulerfinder, scheduler);
    }

    static <T, R> R apply(f_2<T, R> objectFunction, T t) {
        try {
            return objectFunction.f(t);
        } catch (Throwable e) {
            throw b_2.a(e);
        }
    }

    static p_2 applyCallableHook(f_2<Callable<p_2>, p_2> hook,
                                 Callable<p_2> callable) {
        p_2 scheduler = apply(hook, callable);
        Objects.requireNonNull(scheduler, "Scheduler Callable returned null");
        return scheduler;
    }

    static p_2 callDirect(Callable<p_2> callable) {
        try {
            p_2 scheduler = callable.call();
            if (scheduler == null)
                throw new NullPointerException("Scheduler Callable returned null");
            return scheduler;
        } catch (Throwable t) {
            throw b_2.a(t);
        }
    }
}
