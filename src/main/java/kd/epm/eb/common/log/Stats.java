/*
 * Times one operation and its steps for a single log line. The clock starts when the Stats is
 * built, each createStatItem starts a step that its own close ends, and toString reports the
 * total, every step and the joined messages. Steps and messages are added under locks on their own
 * containers, so several threads can share one Stats.
 */
package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/**
 * Times the steps of one operation and writes them as one log line.
 */
public class Stats {

    private final String name;

    private final long start = System.currentTimeMillis();

    /**
     * Stays -1 until close; toString then measures up to the current time instead.
     */
    private long end = -1;

    private final List<StatItem> items = new ArrayList<>();

    private final StringBuilder messages = new StringBuilder();

    public Stats(String name) {
        this.name = name;
    }

    /**
     * Starts timing a step; the step ends when its item is closed.
     */
    public StatItem createStatItem(String itemName) {
        StatItem item = new StatItem(itemName);
        synchronized (items) {
            items.add(item);
        }
        return item;
    }

    public void appendMessage(String message) {
        synchronized (messages) {
            // Messages are separated by "; " so they all stay on one line.
            if (messages.length() > 0) {
                messages.append("; ");
            }
            messages.append(message);
        }
    }

    /**
     * Ends the whole operation.
     */
    public void close() {
        end = System.currentTimeMillis();
    }

    public String toString(String prefix) {
        // A Stats that is not closed reports its running time: built at 1000 ms and printed at
        // 1250 ms gives "cost 250ms".
        long stop = end < 0 ? System.currentTimeMillis() : end;
        StringBuilder sb = new StringBuilder();
        sb.append(prefix).append(name).append(" cost ").append(stop - start).append("ms");
        synchronized (items) {
            for (StatItem item : items) {
                sb.append(", ").append(item);
            }
        }
        synchronized (messages) {
            if (messages.length() > 0) {
                sb.append(", ").append(messages);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    /**
     * One timed step.
     */
    public static class StatItem {

        private final String name;

        private final long start = System.currentTimeMillis();

        private long end = -1;

        private final StringBuilder notes = new StringBuilder();

        StatItem(String name) {
            this.name = name;
        }

        /**
         * Adds a note to the step.
         */
        public synchronized void append(String note) {
            if (notes.length() > 0) {
                notes.append("; ");
            }
            notes.append(note);
        }

        public void close() {
            end = System.currentTimeMillis();
        }

        public void appendAndClose(String note) {
            append(note);
            close();
        }

        @Override
        public synchronized String toString() {
            // A closed step started at 1000 and ended at 1040 with note "rows=5" prints "load 40ms
            // [rows=5]"; a step that is not closed prints "(running)" instead of a duration.
            return name + (end < 0 ? " (running)" : " " + (end - start) + "ms")
                    + (notes.length() > 0 ? " [" + notes + "]" : "");
        }
    }
}
