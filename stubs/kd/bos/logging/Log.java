// Stand-in for the application platform: a logger of the platform's logging API, written through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        log(Level.INFO, msg, null);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg) {
        log(Level.WARNING, msg, null);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void warn(Throwable e) {
        log(Level.WARNING, e == null ? null : e.getMessage(), new Object[]{e});
    }

    public void error(String msg) {
        log(Level.SEVERE, msg, null);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    public void error(Throwable e) {
        log(Level.SEVERE, e == null ? null : e.getMessage(), new Object[]{e});
    }

    /**
     * "{}" placeholders take the arguments in order; a Throwable as the last argument is logged
     * with its stack trace.
     */
    private void log(Level level, String msg, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        int count = args == null ? 0 : args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[count - 1];
            count--;
        }
        StringBuilder text = new StringBuilder();
        String pattern = msg == null ? "null" : msg;
        int argIndex = 0;
        int from = 0;
        int at;
        while ((at = pattern.indexOf("{}", from)) >= 0 && argIndex < count) {
            text.append(pattern, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        text.append(pattern.substring(from));
        for (; argIndex < count; argIndex++) {
            text.append(' ').append(args[argIndex]);
        }
        LogRecord record = new LogRecord(level, text.toString());
        record.setLoggerName(logger.getName());
        record.setSourceClassName(logger.getName());
        record.setSourceMethodName("");
        record.setThrown(thrown);
        logger.log(record);
    }
}
