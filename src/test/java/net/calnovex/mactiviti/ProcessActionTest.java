/*
 * Integration tests for administering process definitions through the process endpoints. They
 * cover deploying files, listing, reading resources, running and deleting instances, suspending
 * and activating, changing categories, converting to models, exporting diagrams and deleting
 * deployments. Definitions come from the expense.bpmn sample with its key replaced by a unique
 * one. The injected engine services check the state each endpoint left behind.
 */
package net.calnovex.mactiviti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

/**
 * 流程定义的管理
 */
class ProcessActionTest extends ActivitiTestSupport {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private RuntimeService runtimeService;

    private static byte[] bpmn(String key) throws Exception {
        // Replaces every "expense" in the sample, which makes the process id and key the unique
        // key.
        return resource("expense.bpmn").replace("expense", key).getBytes(StandardCharsets.UTF_8);
    }

    private String deploy(String fileName, byte[] file, String category) throws Exception {
        // Uploads under the part name "file" with no content type and returns $.data, which holds
        // either the deployment result or a refusal message.
        return read(multipart(MS + "/process/deploy").file(new MockMultipartFile("file", fileName, null, file))
                .param("category", category), "$.data");
    }

    private String definitionId(String key) {
        // The latest version is taken, so the lookup still returns a single definition if a key is
        // deployed again.
        return repositoryService.createProcessDefinitionQuery().processDefinitionKey(key).latestVersion().singleResult().getId();
    }

    @Test
    void deployListsReadsAndRunsDefinitions() throws Exception {
        String key = unique("x");
        String category = unique("c");
        assertThat(deploy(key + ".bpmn", bpmn(key), category)).contains(key + ":1:");
        // The diagram is written under the export path set in the base class and named resource
        // base name, then key, then png. For file x1.bpmn with key x1 that gives x1.x1.png.
        assertThat(new File("target/diagrams/" + key + "." + key + ".png")).exists();
        mvc.perform(get(MS + "/process/list").param("category", category)).andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.rows[0].key").value(key)).andExpect(jsonPath("$.data.rows[0].suspended").value(false))
                .andExpect(jsonPath("$.data.rows[0].diagramResourceName").value(key + "." + key + ".png"));
        String procDefId = definitionId(key);
        byte[] image = mvc.perform(get(MS + "/process/resource/read").param("procDefId", procDefId).param("resType", "image"))
                .andReturn().getResponse().getContentAsByteArray();
        // A PNG file starts with one non-ASCII byte followed by the letters PNG, so bytes 1 to 3
        // are compared.
        assertThat(new String(image, 1, 3, StandardCharsets.US_ASCII)).isEqualTo("PNG");

        String procInsId = runtimeService.startProcessInstanceByKey(key, Collections.singletonMap("auditUserId", "5")).getId();
        // The resource can also be read by instance id, through the proInsId parameter.
        mvc.perform(get(MS + "/process/resource/read").param("proInsId", procInsId).param("resType", "xml"))
                .andExpect(content().string(containsString("<process id=\"" + key + "\"")));
        mvc.perform(get(MS + "/process/running").param("procDefKey", key)).andExpect(jsonPath("$.data[0].id").value(procInsId));
        mvc.perform(post(MS + "/process/queryVariable").param("procInsId", procInsId)).andExpect(jsonPath("$.data.auditUserId").value("5"));
        mvc.perform(post(MS + "/process/deleteProcIns").param("procInsId", procInsId).param("reason", "撤销"));
        // After deleting the instance, the running list for its id is empty.
        mvc.perform(get(MS + "/process/running").param("procInsId", procInsId)).andExpect(jsonPath("$.data.length()").value(0));
    }

    @Test
    void deployTakesZipAndRefusesOtherFiles() throws Exception {
        String key = unique("z");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // A zip entry ending in .bpmn20.xml is deployed as a process resource.
            out.putNextEntry(new ZipEntry(key + ".bpmn20.xml"));
            out.write(bpmn(key));
        }
        assertThat(deploy(key + ".zip", zip.toByteArray(), "")).contains(key + ":1:");
        // 流程图路径出了导出目录的不导出
        String outside = unique("o");
        zip.reset();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The entry name climbs one directory up, so its diagram would fall outside the export
            // folder. The definition still deploys, but no image may appear in target.
            out.putNextEntry(new ZipEntry("../" + outside + ".bpmn20.xml"));
            out.write(bpmn(outside));
        }
        assertThat(deploy(outside + ".zip", zip.toByteArray(), "")).contains(outside + ":1:");
        assertThat(new File("target/" + outside + "." + outside + ".png")).doesNotExist();
        // Any other extension is refused, and the message names the extension.
        assertThat(deploy("notes.txt", new byte[1], "")).isEqualTo("不支持的文件类型：txt");
    }

    @Test
    void suspendThenActivate() throws Exception {
        String key = unique("s");
        deploy(key + ".bpmn20.xml", bpmn(key), "");
        String procDefId = definitionId(key);
        // State 1 suspends and answers true.
        mvc.perform(post(MS + "/process/update").param("state", "1").param("procDefId", procDefId)).andExpect(jsonPath("$.data").value(true));
        assertThat(repositoryService.isProcessDefinitionSuspended(procDefId)).isTrue();
        // Suspending again answers false because the definition is already suspended.
        mvc.perform(post(MS + "/process/update").param("state", "1").param("procDefId", procDefId)).andExpect(jsonPath("$.data").value(false));
        // State 0 activates it again.
        mvc.perform(post(MS + "/process/update").param("state", "0").param("procDefId", procDefId)).andExpect(jsonPath("$.data").value(true));
        assertThat(repositoryService.isProcessDefinitionSuspended(procDefId)).isFalse();
    }

    @Test
    void administerDeployedDefinitions() throws Exception {
        String key = unique("a");
        mvc.perform(multipart(MS + "/process/deployByXml").file(new MockMultipartFile("file", key + ".bpmn", null, bpmn(key))));
        String procDefId = definitionId(key);
        mvc.perform(post(MS + "/process/updateCategory").param("procDefId", procDefId).param("category", "hr"));
        assertThat(repositoryService.createProcessDefinitionQuery().processDefinitionId(procDefId).singleResult().getCategory()).isEqualTo("hr");

        String modelId = read(get(MS + "/process/convert/toModel").param("procDefId", procDefId), "$.data.id");
        // The converted model's editor JSON carries the definition key as process_id.
        assertThat(new String(repositoryService.getModelEditorSource(modelId), StandardCharsets.UTF_8)).contains("\"process_id\":\"" + key + "\"");
        mvc.perform(get(MS + "/workflow/convertToModel").param("procDefId", procDefId)).andExpect(jsonPath("$.result").value(true));
        // Both conversions create a model under the same key, giving two.
        assertThat(repositoryService.createModelQuery().modelKey(key).count()).isEqualTo(2);
        mvc.perform(post(MS + "/workflow/processToModel").param("id", procDefId).param("name", key + "copy.bpmn20.xml"))
                .andExpect(jsonPath("$.result").value(true));
        // The LIKE pattern escapes the underscore, so it matches only keys made of this key
        // followed by a literal underscore; exactly one such definition exists after
        // processToModel.
        assertThat(repositoryService.createProcessDefinitionQuery().processDefinitionKeyLike(key + "\\_%").count()).isEqualTo(1);

        // The export answers with the paths of the diagram files it wrote.
        List<String> files = read(get(MS + "/process/export/diagrams"), "$.data");
        assertThat(files).anyMatch(f -> f.endsWith(key + "." + key + ".png"));

        runtimeService.startProcessInstanceByKey(key, Collections.singletonMap("auditUserId", "5"));
        String deploymentId = repositoryService.getProcessDefinition(procDefId).getDeploymentId();
        // Deleting a deployment that still has a running instance removes the deployment and the
        // instance together.
        mvc.perform(post(MS + "/process/delete").param("deploymentId", deploymentId));
        assertThat(repositoryService.createDeploymentQuery().deploymentId(deploymentId).count()).isZero();
        assertThat(runtimeService.createProcessInstanceQuery().processDefinitionId(procDefId).count()).isZero();
    }
}
