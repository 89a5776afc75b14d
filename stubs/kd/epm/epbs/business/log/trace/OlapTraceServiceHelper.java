// Stand-in for another product module's trace helper: keeps the operation info of the current thread's OLAP trace.
package kd.epm.epbs.business.log.trace;

public class OlapTraceServiceHelper {

    private static final ThreadLocal<String> TRACE_OP_INFO = new ThreadLocal<>();

    private OlapTraceServiceHelper() {
    }

    public static void setTraceOpInfo(String traceOpInfo) {
        TRACE_OP_INFO.set(traceOpInfo);
    }
}
