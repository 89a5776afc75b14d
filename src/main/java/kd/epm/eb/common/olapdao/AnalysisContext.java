package kd.epm.eb.common.olapdao;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An analysis canvas box working on its own sandbox of a dataset's cube: the analysis cube id, the
 * canvas and box, and the sandbox sequence (its sandbox is ShrekOlapUtils.getSandboxName(seq)).
 * analysisCubeMap names, per dataset id, the sandbox a cross-cube reference reads.
 */
public class AnalysisContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long analysisCubeId;
    private final Long analysisCanvasId;
    private final Long analysisBoxId;
    private final Integer seq;
    /**
     * The field is final, but the map is mutable. It maps a dataset id to a sandbox name and is
     * filled through the getter.
     */
    private final Map<Long, String> analysisCubeMap = new HashMap<>(4);

    public AnalysisContext(Long analysisCubeId, Long analysisCanvasId, Long analysisBoxId, Integer seq) {
        this.analysisCubeId = analysisCubeId;
        this.analysisCanvasId = analysisCanvasId;
        this.analysisBoxId = analysisBoxId;
        this.seq = seq;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public Long getAnalysisCanvasId() {
        return analysisCanvasId;
    }

    public Long getAnalysisBoxId() {
        return analysisBoxId;
    }

    public Integer getSeq() {
        return seq;
    }

    public Map<Long, String> getAnalysisCubeMap() {
        // Returns the live map, so entries a caller puts are seen by every holder of this context.
        return analysisCubeMap;
    }
}
