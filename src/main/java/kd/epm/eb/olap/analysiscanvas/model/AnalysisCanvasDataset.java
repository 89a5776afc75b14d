/*
 * Holds one stored row of eb_analysiscanvasds as a serializable bean: the dataset, canvas and box
 * ids, the analysis cube's id and number, and the seq sandbox sequence.
 * AnalysisCanvasDatasetService fills it and reads it field by field.
 */
package kd.epm.eb.olap.analysiscanvas.model;

import java.io.Serializable;

/**
 * Link between a box of an analysis canvas and a dataset: the box works on a sandbox of the
 * dataset's cube, named after seq.
 */
public class AnalysisCanvasDataset implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * Id of the linked dataset, stored under the column datasetid.
     */
    private Long dataset;

    private Long canvasId;

    private Long boxId;

    private Long analysisCubeId;

    private String analysisCubeNum;

    /**
     * An Integer, so a row with no stored seq stays null; the service orders rows by it to find
     * the highest sequence of a dataset.
     */
    private Integer seq;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDataset() {
        return dataset;
    }

    public void setDataset(Long dataset) {
        this.dataset = dataset;
    }

    public Long getCanvasId() {
        return canvasId;
    }

    public void setCanvasId(Long canvasId) {
        this.canvasId = canvasId;
    }

    public Long getBoxId() {
        return boxId;
    }

    public void setBoxId(Long boxId) {
        this.boxId = boxId;
    }

    public Long getAnalysisCubeId() {
        return analysisCubeId;
    }

    public void setAnalysisCubeId(Long analysisCubeId) {
        this.analysisCubeId = analysisCubeId;
    }

    public String getAnalysisCubeNum() {
        return analysisCubeNum;
    }

    public void setAnalysisCubeNum(String analysisCubeNum) {
        this.analysisCubeNum = analysisCubeNum;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
