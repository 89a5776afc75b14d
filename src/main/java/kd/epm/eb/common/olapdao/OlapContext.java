package kd.epm.eb.common.olapdao;

/**
 * Per-thread context of cube access: the save-data context (why cells are saved) and the analysis
 * context (reads, writes and calculations go to the analysis sandbox).
 */
public final class OlapContext {

    /**
     * Each thread sees only its own contexts. A pooled thread keeps its context until it is
     * cleared, so pair every set with a clear in finally.
     */
    private static final ThreadLocal<SaveDataContext> SAVE_DATA_CONTEXT = new ThreadLocal<>();
    private static final ThreadLocal<AnalysisContext> ANALYSIS_CONTEXT = new ThreadLocal<>();

    private OlapContext() {
    }

    public static SaveDataContext getSaveDataContext() {
        return SAVE_DATA_CONTEXT.get();
    }

    public static void setSaveDataContext(SaveDataContext context) {
        SAVE_DATA_CONTEXT.set(context);
    }

    public static void clearSaveDataContext() {
        SAVE_DATA_CONTEXT.remove();
    }

    public static AnalysisContext getAnalysisContext() {
        return ANALYSIS_CONTEXT.get();
    }

    /**
     * Replaces any earlier analysis context of this thread.
     */
    public static void setAnalysisContext(AnalysisContext context) {
        ANALYSIS_CONTEXT.set(context);
    }

    /**
     * remove() drops the thread's entry instead of leaving a null value behind.
     */
    public static void clearAnalysisContext() {
        ANALYSIS_CONTEXT.remove();
    }
}
