/*
 * Exposes the Activiti process administration endpoints under the manager path's activiti/process
 * prefix. Most handlers pass their request parameters straight to ProcessBizImpl and wrap its
 * result in ResultData. deployByXml instead works with the injected RepositoryService directly and
 * picks how to add the upload by its file name. resourceRead is the one handler that writes bytes
 * to the response instead of returning ResultData. Failures in deployByXml are rethrown as
 * ActivitiException, while the other handlers let business-layer exceptions propagate unchanged.
 */
package net.calnovex.mactiviti.action;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamException;

import net.calnovex.base.entity.ResultData;
import net.calnovex.basic.bean.EUListBean;
import net.calnovex.mactiviti.biz.impl.ProcessBizImpl;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.repository.Deployment;
import org.activiti.engine.repository.Model;
import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * 流程接口
 */
@Controller
@RequestMapping("${ms.manager.path}/activiti/process")
public class ProcessAction extends BaseAction{

    @Autowired
    private ProcessBizImpl processBiz;
    /**
     * Used only by deployByXml, which builds deployments itself instead of going through
     * processBiz.
     */
    @Autowired
    private RepositoryService repositoryService;


    /**
     * 查询所有的流程信息
     * @param category  流程分组
     * @return
     */
    @GetMapping("list")
    @ResponseBody
    public ResultData list(String category) {
        // The result map is read by two keys: list holds the rows and count holds the total.
        Map map = processBiz.query(category);
        // count is turned into text and then parsed, so any numeric type works: a Long 12 becomes
        // "12" and then 12, while a missing count gives "null" and a NumberFormatException.
        EUListBean elb = new EUListBean((List) map.get("list"), Integer.parseInt(map.get("count") + ""));
        return ResultData.build().success(elb);
    }


    /**
     * 查询正在运行中的流程
     * @param procInsId 流程实例Id  可选
     * @param procDefKey    流程定义Key  可选
     * @return
     */
    @GetMapping("running")
    @ResponseBody
    public ResultData runningList(String procInsId, String procDefKey) {
        // Both filters are optional and are passed through as given, null included.
        List list = processBiz.queryRunning(procInsId, procDefKey);
        return ResultData.build().success(list);
    }


    /**
     * 通用资源读取接口(资源: 流程图, 资源图)
     * @param procDefId 流程定义Id
     * @param proInsId  流程实例Id
     * @param resType   资源类型
     * @param response
     * @throws Exception
     */
    @RequestMapping("resource/read")
    public void resourceRead(String procDefId, String proInsId, String resType, HttpServletResponse response) throws Exception{
        // Bytes are streamed straight to the response; the handler returns nothing and sets no
        // content type here.
        InputStream resourceAsStream = processBiz.resourceRead(procDefId, proInsId, resType);
        byte[] b = new byte[1024];
        int len = -1;
        // read fills at most 1024 bytes and returns -1 at end of stream; writing only len bytes
        // keeps the last, partial chunk from carrying stale bytes, e.g. a 2500-byte image goes out
        // as 1024, 1024 and 452.
        while ((len = resourceAsStream.read(b, 0, b.length)) != -1) {
            response.getOutputStream().write(b, 0, len);
        }
    }


    /**
     * 部署流程
     * @param exportDir 流程导出根目录   可选（默认读取配置文件中导出流程图路径）
     * @param category  流程分类 可选
     * @param file  流程压缩包
     * @return
     */
    @PostMapping("/deploy")
    @ResponseBody
    public ResultData deploy(@Value("#{APP_PROP['activiti.export.diagram.path']}") String exportDir,String category, MultipartFile file)  {
        // exportDir is resolved by the @Value expression from the activiti.export.diagram.path
        // entry of APP_PROP; the message text from the business layer is sent back as the data.
        String message = processBiz.deploy(exportDir, category,file);
        return ResultData.build().success(message);
    }


    /**
     * 部署流程文件
     * @param file  流程文件
     * @return
     */
    @PostMapping("/deployByXml")
    @ResponseBody
    public ResultData deployByXml(MultipartFile file) {
        String fileName = file.getOriginalFilename();
        try {
            InputStream fileInputStream = file.getInputStream();
            Deployment deployment = null;
            // getExtension returns only the part after the last dot, so "leave.bpmn20.xml" yields
            // "xml"; that is why the bpmn20.xml case below matches on the whole name instead.
            String extension = FilenameUtils.getExtension(fileName);
            // zip and bar archives are checked first and unpacked by the engine, each entry
            // becoming a resource of one deployment.
            if (extension.equals("zip") || extension.equals("bar")) {
                ZipInputStream zip = new ZipInputStream(fileInputStream);
                deployment = repositoryService.createDeployment().addZipInputStream(zip).deploy();
            } else if (extension.equals("png")) {
                deployment = repositoryService.createDeployment().addInputStream(fileName, fileInputStream).deploy();
            } else if (fileName.indexOf("bpmn20.xml") != -1) {
                deployment = repositoryService.createDeployment().addInputStream(fileName, fileInputStream).deploy();
            } else if (extension.equals("bpmn")) {
                //bpmn扩展名特殊处理，转换为bpmn20.xml
                String baseName = FilenameUtils.getBaseName(fileName);
                // Example: "leave.bpmn" is stored as "leave.bpmn20.xml", keeping the base name and
                // giving the resource the bpmn20.xml suffix.
                deployment = repositoryService.createDeployment().addInputStream(baseName + ".bpmn20.xml", fileInputStream).deploy();
            }
            // deployment is non-null only if one of the branches above matched; for any other file
            // name, reading its id throws and the catch reports 部署失败.
            repositoryService.createProcessDefinitionQuery().deploymentId(deployment.getId()).list();
            return ResultData.build().success();
        } catch (Exception e) {
            // Every failure, IO and parse errors included, leaves as an ActivitiException with the
            // original as cause, not as an error ResultData.
            throw new ActivitiException("部署失败！",e);
        }
    }


    /**
     * 更改流程分类
     */
    @PostMapping("updateCategory")
    @ResponseBody
    public ResultData updateCategory(String procDefId, String category) {
        processBiz.updateCategory(procDefId, category);
        return ResultData.build().success();
    }


    /**
     * 更改流程状态
     * @param state 0已激活，1已挂起
     * @param procDefId 流程部署Id
     */
    @PostMapping("update")
    @ResponseBody
    public ResultData updateState(String state, String procDefId) {
        // The flag from the business layer is returned as the data, so callers can tell whether
        // the state actually changed.
        boolean changed = processBiz.updateState(state, procDefId);
        return ResultData.build().success(changed);
    }

    /**
     * 转换为模型
     */
    @RequestMapping("convert/toModel")
    @ResponseBody
    public ResultData convertToModel(String procDefId) throws UnsupportedEncodingException, XMLStreamException {

        // The model built from the deployed definition is returned as the data.
        Model modelData = processBiz.convertToModel(procDefId);
        return ResultData.build().success(modelData);
    }

    /**
     * 导出图片文件到硬盘
     */
    @GetMapping("export/diagrams")
    @ResponseBody
    public ResultData exportDiagrams(@Value("#{APP_PROP['activiti.export.diagram.path']}") String exportDir, HttpServletResponse response) throws IOException {
        // Uses the same configured export directory as deploy; the list of strings from
        // exportDiagrams is returned as the data.
        List<String> files = processBiz.exportDiagrams(exportDir);
        return ResultData.build().success(files);
    }


    /**
     * 删除部署的流程，级联删除流程实例
     *
     * @param deploymentId 流程部署ID
     */
    @PostMapping("delete")
    @ResponseBody
    public ResultData delete(String deploymentId, HttpServletResponse response) {
        // Delegates by deployment id, not by process definition id.
        processBiz.deleteDeployment(deploymentId);
        return ResultData.build().success();
    }


    /**
     * 强制删除流程实例
     * @param procInsId  流程实例Id
     * @param reason    原因
     */
    @PostMapping("deleteProcIns")
    @ResponseBody
    public ResultData deleteProcIns(String procInsId, String reason, HttpServletResponse response){
        // reason is passed along with the instance id to the business layer.
        processBiz.deleteProcIns(procInsId, reason);
        return ResultData.build().success();
    }

    /**
     * 获取变量
     * @param procInsId
     * @return
     */
    @ResponseBody
    @PostMapping("queryVariable")
    public ResultData queryVariable(String procInsId){
        // Variables of the given instance come back as a name-to-value map.
        Map<String, Object> variable = processBiz.queryVariable(procInsId);
        return  ResultData.build().success(variable);
    }




}
