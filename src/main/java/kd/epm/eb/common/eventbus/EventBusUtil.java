package kd.epm.eb.common.eventbus;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.EventBus;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * The process's event bus. Subscribers are objects with public one-argument methods annotated
 * with guava's {@code @Subscribe}; each posted event goes to every registered method whose
 * parameter type it matches. Asynchronous posts are delivered on the event pool; a subscriber's
 * exception is logged and does not reach the poster.
 */
public class EventBusUtil {

    private static final Log log = LogFactory.getLog(EventBusUtil.class);

    /**
     * The handler catches each subscriber's exception, so the exception never reaches the poster.
     * It logs the event's class and the subscriber method.
     */
    private static final EventBus ASYNC_BUS = new AsyncEventBus(EpmThreadPools.EVENT_BUS_POOL,
            (exception, context) -> log.error("event " + context.getEvent().getClass().getSimpleName()
                    + " failed in " + context.getSubscriberMethod(), exception));

    public static void register(Object subscriber) {
        ASYNC_BUS.register(subscriber);
    }

    /**
     * Hands the event to its subscribers on the event pool and returns at once.
     */
    public static void asyncPost(Object event) {
        // Returns before subscribers run, so the caller cannot rely on their effects right after
        // this call.
        ASYNC_BUS.post(event);
    }
}
