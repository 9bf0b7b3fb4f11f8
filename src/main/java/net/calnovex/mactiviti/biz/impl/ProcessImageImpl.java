/*
 * Draws a PNG of a process instance's diagram: activity ids read from history are passed as
 * highlighted activities to the engine's diagram generator, together with the BPMN model of the
 * instance's definition and the configured fonts. Both lookups use the history service, so
 * finished instances can be drawn too.
 */
package net.calnovex.mactiviti.biz.impl;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.history.HistoricActivityInstance;
import org.activiti.engine.history.HistoricActivityInstanceQuery;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程实例的流程图
 */
@Service
public class ProcessImageImpl {

    @Autowired
    private SpringProcessEngineConfiguration config;

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private HistoryService historyService;

    /**
     * 生成流程图
     * @param procInsId 流程实例Id
     * @param needCurrent true 高亮当前的节点，false 高亮走过的全部节点
     * @return png 图片
     */
    public InputStream generateStream(String procInsId, boolean needCurrent) {
        HistoricActivityInstanceQuery query = historyService.createHistoricActivityInstanceQuery().processInstanceId(procInsId);
        if (needCurrent) {
            // unfinished keeps only activity records that have not ended, the ones the instance is
            // in now; without it every activity it passed through is highlighted.
            query.unfinished();
        }
        List<HistoricActivityInstance> activities = query.list();
        // An unknown instance id gives null here and the chained call throws.
        String processDefinitionId = historyService.createHistoricProcessInstanceQuery().processInstanceId(procInsId)
                .singleResult().getProcessDefinitionId();
        List<String> activityIds = activities.stream().map(HistoricActivityInstance::getActivityId).collect(Collectors.toList());
        // No flows are highlighted because the flow id list is empty, and the scale factor 1.0
        // draws the diagram at the model's own size.
        return config.getProcessDiagramGenerator().generateDiagram(repositoryService.getBpmnModel(processDefinitionId), "png",
                activityIds, Collections.<String>emptyList(), config.getActivityFontName(), config.getLabelFontName(),
                config.getAnnotationFontName(), config.getClassLoader(), 1.0);
    }
}
