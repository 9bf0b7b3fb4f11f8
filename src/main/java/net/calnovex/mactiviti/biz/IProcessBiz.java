package net.calnovex.mactiviti.biz;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程base类 模型数据 model 的
 */
@Service("activitiProcessBiz")
public interface IProcessBiz extends net.calnovex.base.biz.IBaseBiz {

    /**
     * 根据流程定义id 获取流程实例对象
     * @param processDefinitionId 流程定义id
     * @return 流程实例对象
     */
    ProcessInstance getProcessByDefId(String processDefinitionId);

    /**
     * 根据流程实例id 获取流程实例对象
     * @param processInstanceId 流程实例id
     * @return 流程实例对象
     */
    HistoricProcessInstance getProcessById(String processInstanceId);

    /**
     * 根据条件获取流程实例/
     * @param category 流程分类，可以为空
     * @return 流程实例列表
     */
    Map query(String category);

    /**
     * 任务查询
     * @param procInsId 可以为空 流程实例Id
     * @param procDefKey 可以为空 流程定义Key
     * @return
     */
    List<Map<String, Object>> queryRunning(String procInsId, String procDefKey);

    /**
     * 获取资源
     * @param procDefId 流程定义Id，为空时由流程实例取
     * @param proInsId 流程实例Id
     * @param resType 资源类型 image为流程图，其它为流程定义文件
     * @return
     */
    InputStream resourceRead(String procDefId, String proInsId, String resType) throws Exception;

    /**
     * Deploys the uploaded file under the given category and returns a String result; exportDir is
     * passed along with it.
     */
    String deploy(String exportDir, String category, MultipartFile file);

    /**
     * Returns the variables of one process instance, keyed by variable name.
     */
    Map<String, Object> queryVariable(String procInsId);

    /**
     * 部署xml流程
     */
    ProcessDefinition deployXml(String category, String name, String xml);

    /**
     * 通过json流程模型部署流程
     * @param modelJson, 模型Json,不能为空
     * @param files 模型文件,可以为空
     * @return 流程定义
     */
    ProcessDefinition deployJson(JSONObject modelJson, List files);

    /**
     * 更新模型分类
     *
     * @param procDefId
     * @param category
     */
    void updateCategory(String procDefId, String category);

    /**
     * 激活流程
     * @param state 0激活，1挂起
     * @param procDefId 流程定义部署的Id
     * @return 是否激活(启动)成功
     */
    boolean updateState(String state, String procDefId);

    /**
     * 查询MODEL模型数据
     * @param processDefinitionId 流程定义部署的Id
     * @return 模型数据
     */
    Model convertToModel(String processDefinitionId) throws UnsupportedEncodingException, XMLStreamException;

    /**
     * Overload of convertToModel that also takes a comment and a key for the resulting Model; it
     * throws the same encoding and XML parsing exceptions as the single-argument form.
     */
    Model convertToModel(String processDefinitionId,String comment,String key) throws UnsupportedEncodingException, XMLStreamException;

    /**
     * Writes diagrams under exportDir and returns a list of strings; file access can fail with
     * IOException.
     */
    List<String> exportDiagrams(String exportDir) throws IOException;

    /**
     * Removes the deployment with this id.
     */
    void deleteDeployment(String deploymentId);

    /**
     * Deletes a process instance and records deleteReason with it.
     */
    void deleteProcIns(String processInstanceId, String deleteReason);

    /**
     * 结束流程(通过设置pvm流程实例的下一个活动任务为endEent节点)<br>
     * 前提活动任务可以离开当前节点
     * @param endEventId 结束节点的Id
     */
    void endProcess(String processInstanceId,  Map<String,Object> variables, String endEventId) throws Exception;

}
