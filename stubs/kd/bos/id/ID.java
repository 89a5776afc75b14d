// Stand-in for the application platform: the id generator (unique longs within the running process).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    /** Starts far above the fixed ids of the demo model, from the start time, so runs against a kept database do not collide. */
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000L);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
