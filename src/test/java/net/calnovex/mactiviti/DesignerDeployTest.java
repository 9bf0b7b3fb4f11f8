/*
 * Integration tests for the designer: publishing an imported model, the messages deploy answers
 * with, the user tasks computed from form data, and the designer page. Each test logs in and
 * builds its own model under a unique key, then reads results back through the endpoints.
 */
package net.calnovex.mactiviti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;

/**
 * 设计器：发布模型，按表单数据求审批节点
 */
class DesignerDeployTest extends ActivitiTestSupport {

    @Test
    void deployStoresDefinitionAndNodes() throws Exception {
        MockHttpSession session = login(1);
        String key = unique("d");
        String id = deployModel(session, key);
        // The first published version of a key gets a definition id that starts with key:1:.
        mvc.perform(get(MS + "/processModel/get").param("id", id))
                .andExpect(jsonPath("$.data.processDefinitionKey").value(key))
                .andExpect(jsonPath("$.data.processDefinitionId").value(org.hamcrest.Matchers.startsWith(key + ":1:")));
        // pdConfig comes back as a JSON string and is parsed to inspect the node list that was
        // stored when the model was published.
        String pdConfig = read(get(MS + "/processModel/get").param("id", id), "$.data.pdConfig");
        JSONObject config = JSON.parseObject(pdConfig);
        // Nodes are expected in exactly this order, start to end.
        assertThat(config.getJSONArray("config").stream().map(n -> ((JSONObject) n).getString("id")))
                .containsExactly("startNode", "gateway1", "task1", "task2", "end");
        assertThat(config.getJSONArray("config").getJSONObject(0).getJSONObject("formConfig").keySet()).contains("reason", "days");
        // Only days is listed, as the single form field used in a condition.
        assertThat(config.getJSONArray("conditionField")).containsExactly("days");
    }

    @Test
    void deployAnswersItsMessages() throws Exception {
        MockHttpSession session = login(1);
        // The model is imported but never given a design, so deploy answers with the "design
        // first" message.
        String id = importModel(session, unique("e"));
        mvc.perform(post(MS + "/processModel/deploy").param("id", id)).andExpect(jsonPath("$.msg").value("流程发布失败，请先设计流程"));
        // An id made only of a space is treated as empty.
        mvc.perform(post(MS + "/processModel/deploy").param("id", " ")).andExpect(jsonPath("$.msg").value("id不能为空"));
    }

    @Test
    void userTasksFollowTheBranchTheFormTakes() throws Exception {
        MockHttpSession session = login(1);
        String key = unique("u");
        deployModel(session, key);
        // With days 5 the form passes task1 and then task2; with days 2 it reaches only task2.
        assertThat(userTasks("{\"processDefinitionKey\":\"" + key + "\",\"days\":5}")).containsExactly("task1", "task2");
        assertThat(userTasks("{\"processDefinitionKey\":\"" + key + "\",\"days\":2}")).containsExactly("task2");
        // 表单没有条件用到的字段时条件不成立，走默认连线
        assertThat(userTasks("{\"processDefinitionKey\":\"" + key + "\"}")).containsExactly("task2");
        // After a real instance is started, the tasks can be looked up by procInsId instead of by
        // definition key.
        String procInsId = apply(session, key, "\"reason\":\"r\",\"days\":9,\"task1UserId\":\"2\",\"task2UserId\":\"3\"");
        assertThat(userTasks("{\"procInsId\":\"" + procInsId + "\",\"days\":9}")).containsExactly("task1", "task2");
        // An empty body has neither key nor instance id and is refused with a message.
        mvc.perform(post(MS + "/processModel/getUserTasks").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(jsonPath("$.msg").value("processDefinitionKey不能为空"));
    }

    private List<String> userTasks(String body) throws Exception {
        // The path $.data[*].id collects the node ids in the order the endpoint returns them.
        return read(post(MS + "/processModel/getUserTasks").contentType(MediaType.APPLICATION_JSON).content(body), "$.data[*].id");
    }

    @Test
    void designerPageRenders() throws Exception {
        // Checks both the view name and that the rendered page contains the deploy URL.
        mvc.perform(get(MS + "/designer/index")).andExpect(view().name("/activiti/designer/index"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.content()
                        .string(org.hamcrest.Matchers.containsString("processModel/deploy")));
    }
}
