/*
 * Wraps the Activiti repository, runtime, history and task services into the approval module's
 * process operations: listing latest definitions and running instances, reading definition
 * resources, deploying from uploaded files, raw xml or designer json, turning definitions back
 * into editor models, exporting diagrams, changing category and suspension state, and forcing an
 * instance to an end event. The class is transactional, so each public call runs inside a Spring
 * transaction. The deploy paths share setCategory to tag new definitions, and file deploys plus
 * exportDiagrams share exportDiagram, which writes images only inside the export directory.
 */
package net.calnovex.mactiviti.biz.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import net.calnovex.base.dao.IBaseDao;
import net.calnovex.mactiviti.biz.IProcessBiz;

import org.activiti.bpmn.converter.BpmnXMLConverter;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.editor.language.json.converter.BpmnJsonConverter;
import org.activiti.engine.ActivitiException;
import org.activiti.engine.HistoryService;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.history.HistoricVariableInstance;
import org.activiti.engine.impl.RepositoryServiceImpl;
import org.activiti.engine.impl.persistence.entity.ProcessDefinitionEntity;
import org.activiti.engine.impl.pvm.PvmTransition;
import org.activiti.engine.impl.pvm.process.ActivityImpl;
import org.activiti.engine.impl.pvm.process.TransitionImpl;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.DeploymentBuilder;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.repository.ProcessDefinitionQuery;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.runtime.ProcessInstanceQuery;
import org.activiti.engine.task.Task;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程定义、流程实例的管理
 */
@Service("activitiProcessBiz")
@Transactional
public class ProcessBizImpl extends net.calnovex.base.biz.impl.BaseBizImpl implements IProcessBiz {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private HistoryService historyService;

    @Autowired
    private TaskService taskService;

    @Override
    protected IBaseDao getDao() {
        // No dao backs this class; every operation goes through the engine services instead.
        return null;
    }

    @Override
    public ProcessInstance getProcessByDefId(String processDefinitionId) {
        // Asks for at most one row with listPage(0, 1), so a definition with many running
        // instances yields one of them instead of the exception singleResult would throw; null
        // when none is running.
        return runtimeService.createProcessInstanceQuery().processDefinitionId(processDefinitionId)
                .listPage(0, 1).stream().findFirst().orElse(null);
    }

    @Override
    public HistoricProcessInstance getProcessById(String processInstanceId) {
        // Uses the history query so finished instances are found too, and includeProcessVariables
        // loads their variables in the same query; singleResult gives null for an unknown id.
        return historyService.createHistoricProcessInstanceQuery().processInstanceId(processInstanceId)
                .includeProcessVariables().singleResult();
    }

    /**
     * 各流程定义的最新版本
     * @param category 流程分类，可以为空
     * @return list 为流程定义，count 为总数
     */
    @Override
    public Map query(String category) {
        // latestVersion keeps only the highest version of each key, ordered by key; for example
        // leave at versions 1 and 3 plus expense at version 2 give two rows, expense v2 then leave
        // v3.
        ProcessDefinitionQuery query = repositoryService.createProcessDefinitionQuery().latestVersion()
                .orderByProcessDefinitionKey().asc();
        if (StringUtils.isNotBlank(category)) {
            query.processDefinitionCategory(category);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (ProcessDefinition definition : query.list()) {
            // One extra deployment query per definition, made only to read the deployment time.
            Deployment deployment = repositoryService.createDeploymentQuery()
                    .deploymentId(definition.getDeploymentId()).singleResult();
            Map<String, Object> map = new HashMap<>();
            map.put("id", definition.getId());
            map.put("key", definition.getKey());
            map.put("name", definition.getName());
            map.put("category", definition.getCategory());
            map.put("version", definition.getVersion());
            map.put("deploymentId", definition.getDeploymentId());
            map.put("deploymentTime", deployment.getDeploymentTime());
            map.put("resourceName", definition.getResourceName());
            map.put("diagramResourceName", definition.getDiagramResourceName());
            map.put("suspended", definition.isSuspended());
            list.add(map);
        }
        Map map = new HashMap();
        map.put("list", list);
        // The list is not paged, so count is always the number of rows in list.
        map.put("count", list.size());
        return map;
    }

    @Override
    public List<Map<String, Object>> queryRunning(String procInsId, String procDefKey) {
        // With both filters blank every running process instance is listed; each non-blank filter
        // narrows the result, and both must match when both are given.
        ProcessInstanceQuery query = runtimeService.createProcessInstanceQuery();
        if (StringUtils.isNotBlank(procInsId)) {
            query.processInstanceId(procInsId);
        }
        if (StringUtils.isNotBlank(procDefKey)) {
            query.processDefinitionKey(procDefKey);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        for (ProcessInstance instance : query.list()) {
            Map<String, Object> map = new HashMap<>();
            map.put("id", instance.getId());
            map.put("processInstanceId", instance.getProcessInstanceId());
            map.put("processDefinitionId", instance.getProcessDefinitionId());
            map.put("processDefinitionKey", instance.getProcessDefinitionKey());
            map.put("businessKey", instance.getBusinessKey());
            map.put("activityId", instance.getActivityId());
            map.put("suspended", instance.isSuspended());
            list.add(map);
        }
        return list;
    }

    /**
     * 读取流程定义的资源
     * @param procDefId 流程定义编号，为空时由流程实例取
     * @param proInsId 流程实例编号
     * @param resType image 为流程图，xml 为流程定义文件
     */
    @Override
    public InputStream resourceRead(String procDefId, String proInsId, String resType) {
        if (StringUtils.isBlank(procDefId)) {
            // A blank definition id is taken from the instance's history record, so finished
            // instances work too; an unknown instance id makes singleResult return null and the
            // chained call throw.
            procDefId = historyService.createHistoricProcessInstanceQuery().processInstanceId(proInsId)
                    .singleResult().getProcessDefinitionId();
        }
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionId(procDefId).singleResult();
        // Any resType other than exactly image, including xml or null, selects the definition xml
        // resource.
        String resourceName = "image".equals(resType) ? definition.getDiagramResourceName() : definition.getResourceName();
        return repositoryService.getResourceAsStream(definition.getDeploymentId(), resourceName);
    }

    /**
     * 部署流程文件（zip、bar、bpmn、bpmn20.xml），并把流程图导出到 exportDir
     * @return 部署结果
     */
    @Override
    public String deploy(String exportDir, String category, MultipartFile file) {
        String fileName = file.getOriginalFilename();
        // The extension picks how the upload is read, compared case sensitively, so a file named
        // LEAVE.ZIP falls through to the unsupported branch.
        String extension = FilenameUtils.getExtension(fileName);
        try (InputStream in = file.getInputStream()) {
            DeploymentBuilder builder = repositoryService.createDeployment();
            if ("zip".equals(extension) || "bar".equals(extension)) {
                builder.addZipInputStream(new ZipInputStream(in));
            } else if (fileName.endsWith(".bpmn20.xml")) {
                builder.addInputStream(fileName, in);
            } else if ("bpmn".equals(extension)) {
                // A plain .bpmn upload is added under its base name with .bpmn20.xml appended;
                // leave.bpmn becomes leave.bpmn20.xml.
                builder.addInputStream(FilenameUtils.getBaseName(fileName) + ".bpmn20.xml", in);
            } else {
                // Returned as a message instead of thrown; deploy is never called on this path, so
                // nothing is stored.
                return "不支持的文件类型：" + extension;
            }
            StringBuilder message = new StringBuilder();
            // setCategory tags and returns every definition of the new deployment; each one gets
            // its diagram exported and one success line, so a zip holding two process files yields
            // two lines.
            for (ProcessDefinition definition : setCategory(builder.deploy(), category)) {
                exportDiagram(definition, exportDir);
                message.append("部署成功，流程ID=").append(definition.getId()).append("<br/>");
            }
            // An empty message means the deployment produced no process definition, for example a
            // zip without any process resource.
            return message.length() == 0 ? "部署失败，没有流程" : message.toString();
        } catch (IOException e) {
            // Read or export failures become the engine's unchecked exception, which makes the
            // surrounding Spring transaction roll back the deployment as well.
            throw new ActivitiException("部署失败！", e);
        }
    }

    @Override
    public Map<String, Object> queryVariable(String procInsId) {
        // Reads variables from history, so finished instances work; when several historic
        // variables share a name, the last one listed overwrites the others in the map.
        Map<String, Object> map = new HashMap<>();
        for (HistoricVariableInstance variable : historyService.createHistoricVariableInstanceQuery()
                .processInstanceId(procInsId).list()) {
            map.put(variable.getVariableName(), variable.getValue());
        }
        return map;
    }

    @Override
    public ProcessDefinition deployXml(String category, String name, String xml) {
        // A name already ending in .bpmn20.xml or .bpmn is used as the resource name unchanged,
        // otherwise .bpmn20.xml is appended; leave becomes leave.bpmn20.xml while the deployment
        // itself keeps the name leave.
        String resourceName = name.endsWith(".bpmn20.xml") || name.endsWith(".bpmn") ? name : name + ".bpmn20.xml";
        Deployment deployment = repositoryService.createDeployment().name(name).addString(resourceName, xml).deploy();
        // Returns only the first definition of the deployment; get(0) throws when the xml defines
        // no process.
        return setCategory(deployment, category).get(0);
    }

    /**
     * 通过设计器的json部署，files 中加入除连线外每个节点的 id、name 和 formConfig
     */
    @Override
    public ProcessDefinition deployJson(JSONObject modelJson, List files) {
        // The fastjson object is converted to a Jackson tree because BpmnJsonConverter reads
        // Jackson nodes; the main process id then names both the deployment and the resource, so
        // id leave gives leave.bpmn20.xml.
        BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(new ObjectMapper().convertValue(modelJson, JsonNode.class));
        String processId = bpmnModel.getMainProcess().getId();
        Deployment deployment = repositoryService.createDeployment().name(processId)
                .addBpmnModel(processId + ".bpmn20.xml", bpmnModel).deploy();
        // Nodes are collected only after deploy returns, so a failed deployment adds nothing to
        // files.
        if (files != null) {
            addNodes(modelJson.getJSONArray("childShapes"), files);
        }
        // singleResult throws if the deployment holds more than one process definition.
        return repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).singleResult();
    }

    /**
     * Walks the designer shape tree depth first, adding each shape except sequence flows and then
     * descending into its childShapes, so shapes nested in a container appear right after that
     * container.
     */
    private void addNodes(JSONArray shapes, List files) {
        // The null check in the loop condition stops the recursion at shapes that have no
        // childShapes array.
        for (int i = 0; shapes != null && i < shapes.size(); i++) {
            JSONObject shape = shapes.getJSONObject(i);
            JSONObject properties = shape.getJSONObject("properties");
            if (!"SequenceFlow".equals(shape.getJSONObject("stencil").getString("id"))) {
                JSONObject node = new JSONObject();
                // Uses overrideid when it is set and the designer resourceId otherwise, the same
                // choice the json converter makes for element ids, so node ids match the deployed
                // activities.
                node.put("id", StringUtils.defaultIfBlank(properties.getString("overrideid"), shape.getString("resourceId")));
                node.put("name", properties.getString("name"));
                // formConfig is copied as whatever JSON value it holds and left out entirely when
                // absent, not stored as null.
                if (properties.containsKey("formConfig")) {
                    node.put("formConfig", properties.get("formConfig"));
                }
                files.add(node);
            }
            addNodes(shape.getJSONArray("childShapes"), files);
        }
    }

    @Override
    public void updateCategory(String procDefId, String category) {
        // Changes the category of this one definition version only; other versions of the same key
        // keep theirs.
        repositoryService.setProcessDefinitionCategory(procDefId, category);
    }

    /**
     * @param state 0 激活，1 挂起
     * @return 是否变更了状态
     */
    @Override
    public boolean updateState(String state, String procDefId) {
        // Only a real change does anything: 0 on a suspended definition activates it, 1 on an
        // active one suspends it, and every other combination or value returns false. The true
        // flag applies the change to the definition's process instances too, and the null date
        // makes it take effect immediately.
        boolean suspended = repositoryService.isProcessDefinitionSuspended(procDefId);
        if ("0".equals(state) && suspended) {
            repositoryService.activateProcessDefinitionById(procDefId, true, null);
            return true;
        }
        if ("1".equals(state) && !suspended) {
            repositoryService.suspendProcessDefinitionById(procDefId, true, null);
            return true;
        }
        return false;
    }

    @Override
    public Model convertToModel(String processDefinitionId) throws UnsupportedEncodingException, XMLStreamException {
        // Passing null for both lets the full overload fall back to the definition's own
        // description and key.
        return convertToModel(processDefinitionId, null, null);
    }

    /**
     * 把流程定义转为模型
     * @param comment 模型说明，为空时取流程定义的说明
     * @param key 模型 key，为空时取流程定义的 key
     */
    @Override
    public Model convertToModel(String processDefinitionId, String comment, String key) throws UnsupportedEncodingException, XMLStreamException {
        ProcessDefinition definition = repositoryService.createProcessDefinitionQuery().processDefinitionId(processDefinitionId).singleResult();
        // Reads the deployed xml back and converts it to a BpmnModel and then to editor json,
        // which becomes the new model's editor source.
        InputStream bpmnStream = repositoryService.getResourceAsStream(definition.getDeploymentId(), definition.getResourceName());
        BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(
                XMLInputFactory.newInstance().createXMLStreamReader(new InputStreamReader(bpmnStream, "UTF-8")));
        ObjectNode modelNode = new BpmnJsonConverter().convertToJson(bpmnModel);
        Model modelData = repositoryService.newModel();
        modelData.setKey(StringUtils.defaultIfBlank(key, definition.getKey()));
        modelData.setName(definition.getResourceName());
        modelData.setCategory(definition.getCategory());
        modelData.setDeploymentId(definition.getDeploymentId());
        // The version is one more than the number of models already stored under this key; with
        // two models for key leave, the new one gets version 3.
        modelData.setVersion((int) repositoryService.createModelQuery().modelKey(modelData.getKey()).count() + 1);
        ObjectNode metaInfo = new ObjectMapper().createObjectNode();
        metaInfo.put("name", definition.getName());
        // revision in metaInfo repeats the model version computed above.
        metaInfo.put("revision", modelData.getVersion());
        metaInfo.put("description", StringUtils.defaultIfBlank(comment, definition.getDescription()));
        modelData.setMetaInfo(metaInfo.toString());
        // The model must be saved first so it has an id; the editor json is then attached under
        // that id as UTF-8 bytes.
        repositoryService.saveModel(modelData);
        repositoryService.addModelEditorSource(modelData.getId(), modelNode.toString().getBytes("utf-8"));
        return modelData;
    }

    /**
     * 把各流程定义最新版本的流程图导出到 exportDir
     * @return 导出的文件
     */
    @Override
    public List<String> exportDiagrams(String exportDir) throws IOException {
        List<String> files = new ArrayList<>();
        // Only the latest version of each definition is exported; definitions without a diagram
        // return null from exportDiagram and are left out of the list.
        for (ProcessDefinition definition : repositoryService.createProcessDefinitionQuery().latestVersion().list()) {
            String file = exportDiagram(definition, exportDir);
            if (file != null) {
                files.add(file);
            }
        }
        return files;
    }

    /**
     * Writes the definition's diagram under exportDir, using the resource name as a relative path,
     * and returns its absolute path, or null when there is no diagram or the path would leave
     * exportDir.
     */
    private String exportDiagram(ProcessDefinition definition, String exportDir) throws IOException {
        String diagramName = definition.getDiagramResourceName();
        if (diagramName == null) {
            return null;
        }
        // With exportDir /tmp/d, a name ../x.png resolves to /tmp/x.png and fails the prefix
        // /tmp/d/ below; the appended separator also keeps a sibling like /tmp/d2 from passing.
        File file = new File(exportDir, diagramName);
        // 流程图的路径出了导出目录时不导出
        if (!file.getCanonicalPath().startsWith(new File(exportDir).getCanonicalPath() + File.separator)) {
            return null;
        }
        // copyInputStreamToFile creates missing parent directories and overwrites an existing
        // file, so deploying again replaces the earlier image.
        FileUtils.copyInputStreamToFile(repositoryService.getResourceAsStream(definition.getDeploymentId(), diagramName), file);
        return file.getAbsolutePath();
    }

    /**
     * 设置部署中各流程定义的分类，分类为空时不变
     */
    private List<ProcessDefinition> setCategory(Deployment deployment, String category) {
        // The query is listed twice, once to update and once to return, so the returned
        // definitions carry the new category; with a blank category only the second list runs.
        ProcessDefinitionQuery query = repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId());
        if (StringUtils.isNotBlank(category)) {
            query.list().forEach(definition -> repositoryService.setProcessDefinitionCategory(definition.getId(), category));
        }
        return query.list();
    }

    @Override
    public void deleteDeployment(String deploymentId) {
        // Runs in cascade mode, so the deployment's process instances and their history are
        // deleted with it.
        repositoryService.deleteDeployment(deploymentId, true);
    }

    @Override
    public void deleteProcIns(String processInstanceId, String deleteReason) {
        // The reason is stored as the delete reason on the instance.
        runtimeService.deleteProcessInstance(processInstanceId, deleteReason);
    }

    @Override
    public void endProcess(String processInstanceId, Map<String, Object> variables, String endEventId) throws Exception {
        // Expects exactly one active task in the instance: singleResult throws when there are
        // several, for example in parallel branches, and returns null when there is none.
        Task task = taskService.createTaskQuery().processInstanceId(processInstanceId).active().singleResult();
        // The cast to RepositoryServiceImpl reaches the cached deployed definition object the
        // engine executes, so edits to its activities take effect for the complete call below.
        ProcessDefinitionEntity definition = (ProcessDefinitionEntity) ((RepositoryServiceImpl) repositoryService)
                .getDeployedProcessDefinition(task.getProcessDefinitionId());
        ActivityImpl current = definition.findActivity(task.getTaskDefinitionKey());
        ActivityImpl endEvent = definition.findActivity(endEventId);
        // 当前节点暂时只连到结束节点，完成任务后恢复原来的连线；流程定义是缓存中共用的，改动时锁住它
        synchronized (definition) {
            // The outgoing transitions are copied before clearing, so the finally block can put
            // back exactly the original list.
            List<PvmTransition> outgoing = new ArrayList<>(current.getOutgoingTransitions());
            current.getOutgoingTransitions().clear();
            // createOutgoingTransition adds the transition to current's outgoing list and
            // setDestination adds it to the end event's incoming list, which is why both lists are
            // undone in the finally block.
            TransitionImpl toEnd = current.createOutgoingTransition();
            toEnd.setDestination(endEvent);
            try {
                // With a single outgoing transition, completing the task moves the instance
                // straight to the end event, carrying the given variables.
                taskService.complete(task.getId(), variables);
            } finally {
                // Runs even when completion fails, so other instances of the shared definition
                // never keep the temporary transition.
                endEvent.getIncomingTransitions().remove(toEnd);
                current.getOutgoingTransitions().clear();
                current.getOutgoingTransitions().addAll(outgoing);
            }
        }
    }
}
