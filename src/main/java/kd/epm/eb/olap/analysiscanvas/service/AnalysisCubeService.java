/*
 * Links each (canvas, box, dataset) triple to a calculation sandbox record and keeps the OLAP
 * sandbox behind that record in existence. getAnalysisDataset reads through a local cache. On a
 * miss, the loader loads the record, or creates the record and its sandbox under a per-dataset
 * distributed lock. Records whose cube number starts with "CUBE" are recreated the same way.
 * syncForSaveBox reruns creation for every record of a canvas and deletes records whose dataset no
 * longer loads. delSandbox drops the sandboxes of the given boxes, evicts their cache entries and
 * deletes their records.
 */
package kd.epm.eb.olap.analysiscanvas.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.service.OlapManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 数据集的数据测算Cube的服务实现
 */
public class AnalysisCubeService {
    private static final Log log = LogFactory.getLog(AnalysisCubeService.class);

    /**
     * Holder class: the JVM creates the single instance when getInstance first touches this class,
     * so initialization is lazy and happens once without explicit locking.
     */
    private static class InnerClass {
        private final static AnalysisCubeService instance = new AnalysisCubeService();
    }

    public static AnalysisCubeService getInstance() {
        return InnerClass.instance;
    }

    private final String CACHE_SPLIT_CHAR = ":";

    private final LoadingCache<String, AnalysisCanvasDataset> analysisDsCache;

    private AnalysisCubeService() {
        int MAX_SIZE = 500;
        int OVER_TIME = 2;
        // Keeps at most 500 entries, and each entry is evicted 2 hours after its last read; a miss
        // calls loadAnalysisDs with the key string.
        analysisDsCache = CacheBuilder.newBuilder().maximumSize(MAX_SIZE).expireAfterAccess(OVER_TIME, TimeUnit.HOURS)
                .build(new CacheLoader<String, AnalysisCanvasDataset>() {
                    @Override
                    public AnalysisCanvasDataset load(@NotNull String key) {
                        return loadAnalysisDs(key);
                    }
                });
    }

    public AnalysisCanvasDataset getAnalysisDataset(long canvasId, long boxId, long datasetId) {
        String key = getCacheKey(canvasId, boxId, datasetId);
        // getUnchecked rethrows a loader failure, such as the busy-lock KDBizException, wrapped in
        // Guava's unchecked exception type.
        return analysisDsCache.getUnchecked(key);
    }

    private String getCacheKey(long canvasId, long boxId, long datasetId) {
        // Example: canvas 10, box 20 and dataset 30 give "10:20:30"; loadAnalysisDs splits on the
        // same character and reads the ids back in this order.
        return canvasId + CACHE_SPLIT_CHAR + boxId + CACHE_SPLIT_CHAR + datasetId;
    }

    private AnalysisCanvasDataset loadAnalysisDs(String key) {
        String[] arr = key.split(CACHE_SPLIT_CHAR);
        long canvasId = Long.parseLong(arr[0]);
        long boxId = Long.parseLong(arr[1]);
        long datasetId = Long.parseLong(arr[2]);
        AnalysisCanvasDataset analysisCanvasDataset = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId, datasetId);
        if (analysisCanvasDataset == null) {
            // 尚无关联记录时创建沙盒及关联关系
            analysisCanvasDataset = createAnalysisDataSet(canvasId, boxId, datasetId);
        } else {
            // For this case the returned object is the record updated by createAnalysisDataSet,
            // so its cube number carries the new sandbox name.
            if(analysisCanvasDataset.getAnalysisCubeNum().startsWith("CUBE")){
                // 沙盒名称以CUBE开头时重新创建沙盒并更新名称
                analysisCanvasDataset = createAnalysisDataSet(canvasId, boxId, datasetId);
            }else {
                // An existing record with a regular name is kept unchanged: only its seq-derived
                // sandbox name is passed to createSandbox, so the sandbox exists again if it was
                // lost.
                DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
                long modelId = datasetObj.getLong("model.id");
                String sandboxName = ShrekOlapUtils.getSandboxName(analysisCanvasDataset.getSeq());

                // 确保沙盒可用
                OlapManager.getInstance().createSandbox(modelId, datasetId, sandboxName);
            }
        }
        return analysisCanvasDataset;
    }

    private AnalysisCanvasDataset createAnalysisDataSet(long canvasId, long boxId, long datasetId) {
        // The lock path holds only the dataset id, so creations for all boxes of one dataset run
        // one at a time, and the max-seq numbering below cannot hand out the same seq twice.
        DLock dLock = DLock.create("bgm/analysis/dataset/create/" + datasetId);
        dLock.fastMode();
        // If tryLock(5000) fails, a business exception asks the user to retry later and nothing is
        // created.
        boolean lockFlag = dLock.tryLock(5000);
        if (!lockFlag) {
            throw new KDBizException(ResManager.loadKDString("当前组件对应的数据测算cube创建中，请稍后再试。",
                    "AnalysisCubeService_1", "epm-eb-olap", new Object[0]));
        }
        try {
            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
            long modelId = datasetObj.getLong("model.id");
            // Re-read under the lock: another caller may have created the record since the cache
            // miss. In that case only the sandbox is ensured, and the cube number is overwritten
            // with the seq-derived name.
            AnalysisCanvasDataset analysisCanvasDataset = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId, datasetId);
            if (analysisCanvasDataset != null) {
                String sandboxName = ShrekOlapUtils.getSandboxName(analysisCanvasDataset.getSeq());
                // 确保沙盒可用
                OlapManager.getInstance().createSandbox(modelId, datasetId, sandboxName);
                analysisCanvasDataset.setAnalysisCubeNum(sandboxName);
                AnalysisCanvasDatasetService.getInstance().update(analysisCanvasDataset);
                return analysisCanvasDataset;
            }
            // Seq derivation: if the highest existing seq is 3, the new seq is 4; with no record,
            // or a null seq, the new seq is 1.
            int boxSeq = 0;
            Long analysisCubeId;
            // 取同一数据集下序号最大的关联记录
            AnalysisCanvasDataset analysisDs = AnalysisCanvasDatasetService.getInstance().loadMaxSeqByDataset(datasetId);
            // 沿用已有的cube主键ID，没有则新生成
            if (analysisDs != null) {
                // Every record this code adds for a dataset reuses the cube id of its highest-seq
                // record; only the first one gets a newly generated id.
                analysisCubeId = analysisDs.getAnalysisCubeId();
                boxSeq = analysisDs.getSeq() == null ? 0 : analysisDs.getSeq();
            } else {
                analysisCubeId = ID.genLongId();
            }
            // 沙盒编码递增
            boxSeq++;
            String sandboxName = ShrekOlapUtils.getSandboxName(boxSeq);

            // 创建沙盒
            OlapManager.getInstance().createSandbox(modelId, datasetId, sandboxName);

            // 存储图板和测算cube关联关系
            AnalysisCanvasDataset canvasDataset = new AnalysisCanvasDataset();
            canvasDataset.setDataset(datasetId);
            canvasDataset.setCanvasId(canvasId);
            canvasDataset.setAnalysisCubeId(analysisCubeId);
            canvasDataset.setAnalysisCubeNum(sandboxName);
            canvasDataset.setBoxId(boxId);
            canvasDataset.setSeq(boxSeq);
            // The record is stored only after createSandbox returns, so a failed sandbox creation
            // leaves no record behind.
            AnalysisCanvasDatasetService.getInstance().add(Collections.singletonList(canvasDataset));
            return canvasDataset;
        } finally {
            // Unlocking in finally releases the dataset lock even when loading, sandbox creation
            // or the insert throws.
            dLock.unlock();
        }
    }

    /**
     * Every record of the canvas is passed through createAnalysisDataSet with the boxId argument,
     * not the record's own box. Records whose dataset no longer loads are collected and deleted at
     * the end; analysisDsCache is not touched here.
     */
    public void syncForSaveBox(long canvasId, long boxId) {
        List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByCanvas(canvasId);
        // 收集不存在的数据集信息
        List<Long> notExistsDSIds = new ArrayList<>(16);
        canvasDatasetList.forEach(ds -> {
            long datasetId = ds.getDataset();
            DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
            if (datasetObj == null) {
                notExistsDSIds.add(ds.getId());
                return;
            }
            createAnalysisDataSet(canvasId, boxId, datasetId);
        });
        // 清除无效数据
        if (CollectionUtils.isNotEmpty(notExistsDSIds)) {
            AnalysisCanvasDatasetService.getInstance().deleteById(notExistsDSIds);
        }
    }

    public void delSandbox(List<Long> boxIdList) {
        // 取出当前组件下的数据集列表
        boxIdList.forEach(boxId -> {
            List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
            canvasDatasetList.forEach(ds -> {
                // A record whose dataset, seq or model is missing gets no sandbox drop, but it is
                // still deleted and evicted below.
                DynamicObject datasetObj = BusinessDataServiceHelper.loadSingleFromCache(ds.getDataset(), "eb_dataset");
                if (datasetObj == null) {
                    return;
                }
                // seq 可能为空
                if (ds.getSeq() == null) {
                    return;
                }
                DynamicObject modelObj = datasetObj.getDynamicObject("model");
                if (modelObj == null) {
                    return;
                }
                Dataset dataset = Dataset.of(datasetObj);
                Model model = Model.of(modelObj);
                String sandboxName = ShrekOlapUtils.getSandboxName(ds.getSeq());
                try {
                    // A failed drop is only logged, so the remaining sandboxes and the record
                    // deletion still go ahead.
                    OlapManager.getInstance().dropSandbox(model.getId(), dataset.getId(), sandboxName);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            });
            // Cache keys are rebuilt from each record's own ids, so every triple of the box is
            // evicted before its records are deleted.
            if (CollectionUtils.isNotEmpty(canvasDatasetList)) {
                // 删除缓存
                canvasDatasetList.forEach(ds -> {
                    String key = getCacheKey(ds.getCanvasId(), ds.getBoxId(), ds.getDataset());
                    analysisDsCache.invalidate(key);
                });
                List<Long> dsIds = canvasDatasetList.stream().map(AnalysisCanvasDataset::getId).collect(Collectors.toList());
                AnalysisCanvasDatasetService.getInstance().deleteById(dsIds);
            }
        });
    }
}
