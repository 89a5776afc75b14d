package kd.epm.eb.common.utils;

/**
 * Collects the steps of one operation with the time each took, for one log line.
 */
public class LogStats {

    private final String prefix;

    /**
     * Taken at construction, so the total covers the whole life of the object.
     */
    private final long start = System.currentTimeMillis();

    /**
     * Where the timing of the current step began.
     */
    private long last = start;

    private final StringBuilder steps = new StringBuilder();

    public LogStats(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Records a step without timing and starts timing the next one.
     */
    public void addInfo(String info) {
        append(info);
        // The next add() measures from here, not from an earlier step.
        last = System.currentTimeMillis();
    }

    /**
     * Records a step with the milliseconds since the previous step.
     */
    public void add(String info) {
        long now = System.currentTimeMillis();
        append(info + "(" + (now - last) + "ms)");
        last = now;
    }

    private void append(String text) {
        if (steps.length() > 0) {
            steps.append("; ");
        }
        steps.append(text);
    }

    @Override
    public String toString() {
        // The prefix is joined directly to the steps. Prefix "save:" with add("load") after 5ms
        // gives "save:load(5ms); total 7ms".
        return prefix + steps + "; total " + (System.currentTimeMillis() - start) + "ms";
    }
}
