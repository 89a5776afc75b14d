package kd.epm.eb.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The program's shared thread pools. Their threads are daemons, so the pools never keep the
 * process alive.
 */
public class EpmThreadPools {

    /**
     * Works out the ranges of rules; RuleService submits at most three rules at a time.
     */
    public static final ExecutorService RULE_HANDLE_POOL = newPool("epm-rule-handle", 4);

    /**
     * Delivers the events posted with EventBusUtil.asyncPost.
     */
    public static final ExecutorService EVENT_BUS_POOL = newPool("epm-event-bus", 2);

    private static ExecutorService newPool(String name, int threads) {
        // Each pool has its own counter, giving thread names such as epm-rule-handle-1.
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, name + "-" + seq.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        // Core size equals max size and the queue is unbounded, so extra tasks wait instead of
        // being rejected.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory);
        // Idle threads end after 60 seconds, so an unused pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
