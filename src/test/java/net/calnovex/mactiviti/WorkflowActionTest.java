package net.calnovex.mactiviti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;
import java.util.Map;

import org.activiti.engine.HistoryService;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/**
 * 发起审批、同意、驳回，及审批的各页面
 */
class WorkflowActionTest extends ActivitiTestSupport {

    private static final String APPROVERS = "\"task1UserId\":\"2\",\"task2UserId\":\"3\"";

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private HistoryService historyService;

    private String todo(MockHttpSession session, String procInsId) throws Exception {
        List<String> ids = read(get(MS + "/workflow/todoList").session(session).param("pageSize", "100"),
                "$.data.rows[?(@.processInstanceId == '" + procInsId + "')].taskId");
        return ids.isEmpty() ? null : ids.get(0);
    }

    private void complete(MockHttpSession session, String procInsId, String taskId, boolean flag, String comment) throws Exception {
        mvc.perform(post(MS + "/workflow/completeTask").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"__taskId\":\"" + taskId + "\",\"__procInsId\":\"" + procInsId + "\",\"__comment\":\"" + comment
                        + "\",\"__flag\":" + flag + ",\"reason\":\"家事\",\"days\":6}"))
                .andExpect(jsonPath("$.result").value(true));
    }

    @Test
    void applyApproveThenRefuse() throws Exception {
        MockHttpSession applicant = login(1);
        MockHttpSession first = login(2);
        MockHttpSession second = login(3);
        String key = unique("f");
        String id = deployModel(applicant, key);
        String procInsId = apply(applicant, key, "\"reason\":\"探亲\",\"days\":5," + APPROVERS);
        Map<String, Object> row = jdbc.queryForMap("select * from activiti_" + key + " where id = "
                + "(select business_id from mactiviti_process_model_data where process_instance_id = ?)", procInsId);
        assertThat(row).containsEntry("reason", "探亲").containsEntry("check_status", "审批中").containsEntry("create_by", 1);

        String task1 = todo(first, procInsId);
        // 业务数据更新失败时审批失败，任务仍待办
        mvc.perform(post(MS + "/workflow/completeTask").session(first).contentType(MediaType.APPLICATION_JSON)
                .content("{\"__taskId\":\"" + task1 + "\",\"__procInsId\":\"" + procInsId + "\",\"__comment\":\"\",\"__flag\":true,\"days\":\"abc\"}"))
                .andExpect(jsonPath("$.result").value(false));
        assertThat(todo(first, procInsId)).isEqualTo(task1);
        mvc.perform(get(MS + "/workflow/acceptForm").session(first).param("procInsId", procInsId).param("taskId", task1))
                .andExpect(view().name("/activiti/workflow/accept-form")).andExpect(content().string(containsString("name=\"days\" type=\"number\" readonly")));
        complete(first, procInsId, task1, true, "同意");
        assertThat(todo(first, procInsId)).isNull();
        mvc.perform(get(MS + "/workflow/todoedList").session(first).param("pageSize", "100"))
                .andExpect(jsonPath("$.data.rows[?(@.taskId == '" + task1 + "')]").exists());
        assertThat(jdbc.queryForObject("select days from activiti_" + key + " where id = ?", Integer.class, row.get("id"))).isEqualTo(6);

        complete(second, procInsId, todo(second, procInsId), false, "不同意");
        assertThat(historyService.createHistoricProcessInstanceQuery().processInstanceId(procInsId).singleResult().getEndActivityId())
                .isEqualTo("end");
        mvc.perform(get(MS + "/task/historyFlow").param("procInsId", procInsId))
                .andExpect(jsonPath("$.data[*].comment").value(org.hamcrest.Matchers.containsInAnyOrder("同意", "不同意")));
        mvc.perform(get(MS + "/workflow/processList").session(applicant).param("id", id))
                .andExpect(jsonPath("$.data.rows[?(@.processInstanceId == '" + procInsId + "')].__end").value(true));
        mvc.perform(get(MS + "/workflow/acceptForm").session(first).param("procInsId", procInsId).param("taskId", task1))
                .andExpect(view().name("/activiti/workflow/history"));
        mvc.perform(get(MS + "/workflow/history").param("procInsId", procInsId)).andExpect(content().string(containsString("家事")));
        mvc.perform(get(MS + "/task/image").param("procInsId", procInsId)).andExpect(jsonPath("$.data.length()").value(2));

        // 驳回后流程的连线已恢复，下一个流程实例照常流转
        String next = apply(applicant, key, "\"reason\":\"出差\",\"days\":4," + APPROVERS);
        // 只有审批意见、没有表单字段的审批也能完成
        mvc.perform(post(MS + "/workflow/completeTask").session(first).contentType(MediaType.APPLICATION_JSON)
                .content("{\"__taskId\":\"" + todo(first, next) + "\",\"__procInsId\":\"" + next + "\",\"__comment\":\"同意\",\"__flag\":true}"))
                .andExpect(jsonPath("$.result").value(true));
        assertThat(todo(second, next)).isNotNull();
    }

    @Test
    void applyToExistingBusinessRowUpdatesItsRecord() throws Exception {
        MockHttpSession session = login(1);
        String key = unique("b");
        String table = "biz_" + key;
        jdbc.execute("create table " + table + " (id int primary key auto_increment, reason varchar(50), days int)");
        jdbc.update("insert into " + table + " (reason, days) values ('培训', 2)");
        String json = resource("leave-model.json").replace("请假", key);
        String id = read(post(MS + "/processModel/importJson").session(session).param("pdType", "exist").param("pdTable", table)
                .param("pdJson", json), "$.data.id");
        deploy(id, key);

        mvc.perform(get(MS + "/workflow/" + id + "/applyForm").session(session).param("businessId", "1"))
                .andExpect(content().string(containsString("data.id = '1'"))).andExpect(content().string(containsString("\"reason\":\"培训\"")));
        // 自定义页面只能是模板目录中的模板
        mvc.perform(get(MS + "/workflow/" + id + "/applyForm").session(session).param("businessId", "1").param("applyAction", "redirect:/ms/login"))
                .andExpect(view().name("/activiti/workflow/apply-form"));
        mvc.perform(get(MS + "/workflow/" + id + "/applyForm").session(session).param("businessId", "1").param("applyAction", "/activiti/workflow/history"))
                .andExpect(view().name("/activiti/workflow/history"));
        apply(session, key, "\"id\":\"1\",\"reason\":\"培训\",\"days\":2," + APPROVERS);
        String second = apply(session, key, "\"id\":\"1\",\"reason\":\"培训\",\"days\":2," + APPROVERS);
        assertThat(jdbc.queryForList("select process_instance_id from mactiviti_process_model_data where pd_id = ?", String.class, id))
                .containsExactly(second);
        assertThat(jdbc.queryForObject("select check_status from " + table + " where id = 1", String.class)).isEqualTo("审批中");
        mvc.perform(post(MS + "/workflow/businessApplyList").param("id", id))
                .andExpect(jsonPath("$.data.rows[0].process_instance_id").value(second));
        mvc.perform(get(MS + "/workflow/" + id + "/businessHistory").param("businessId", "1"))
                .andExpect(view().name("/activiti/workflow/history"));
        mvc.perform(get(MS + "/workflow/process").param("id", id)).andExpect(view().name("/activiti/workflow/business-list"))
                .andExpect(content().string(containsString("['days', '天数'], ['reason', '事由']")));
    }

    @Test
    void pagesAndTheirErrors() throws Exception {
        MockHttpSession session = login(1);
        String key = unique("p");
        String id = deployModel(session, key);
        mvc.perform(get(MS + "/workflow/applyForm").param("id", id)).andExpect(view().name("/activiti/workflow/apply-form"))
                .andExpect(content().string(not(containsString("readonly"))));
        String notDeployed = importModel(session, unique("n"));
        assertThatThrownBy(() -> mvc.perform(get(MS + "/workflow/applyForm").param("id", notDeployed)))
                .hasRootCauseMessage("流程未发布，请先发布流程");
        mvc.perform(get(MS + "/workflow/process").param("id", id)).andExpect(view().name("/activiti/workflow/process"));
        mvc.perform(get(MS + "/workflow/processList")).andExpect(jsonPath("$.msg").value("编号不能为空"));
        mvc.perform(post(MS + "/workflow/businessApplyList")).andExpect(jsonPath("$.msg").value("id不能为空"));
        mvc.perform(get(MS + "/workflow/todo")).andExpect(view().name("/activiti/workflow/todo"));
        mvc.perform(get(MS + "/workflow/todoed")).andExpect(view().name("/activiti/workflow/todoed"));
        mvc.perform(get(MS + "/workflow/displayProcess")).andExpect(view().name("/activiti/workflow/display-process"));
        mvc.perform(get(MS + "/task/auditProcess").param("procInsId", "7")).andExpect(content().string(containsString("procInsId=7")));
    }

    @Test
    void taskCalls() throws Exception {
        MockHttpSession session = login(1);
        String key = unique("t");
        deployModel(session, key);
        String procInsId = apply(session, key, "\"reason\":\"r\",\"days\":1," + APPROVERS);
        String taskId = read(get(MS + "/task/getFirstTask").param("procInsId", procInsId), "$.data.id");
        mvc.perform(get(MS + "/workflow/getFirstTask").param("procInsId", procInsId)).andExpect(jsonPath("$.data.id").value(taskId));
        mvc.perform(get(MS + "/task/getVariableByProcInstId").param("procInsId", " ")).andExpect(jsonPath("$.result").value(false));
        mvc.perform(get(MS + "/task/getVariableByProcInstId").param("procInsId", procInsId)).andExpect(jsonPath("$.data.reason").value("r"));
        mvc.perform(post(MS + "/task/queryVariable").param("taskId", taskId)).andExpect(jsonPath("$.data.days").value(1));
        mvc.perform(post(MS + "/task/deleteTask").param("taskId", taskId).param("reason", ""));
        assertThat(todo(login(3), procInsId)).isEqualTo(taskId);

        mvc.perform(post(MS + "/workflow/completeFirstTask").session(session).param("procInsId", procInsId).param("days", "1"));
        assertThat(historyService.createHistoricProcessInstanceQuery().processInstanceId(procInsId).singleResult().getEndTime()).isNotNull();

        String next = apply(session, key, "\"reason\":\"r\",\"days\":1,\"task2UserId\":null");
        String unassigned = read(get(MS + "/task/getFirstTask").param("procInsId", next), "$.data.id");
        mvc.perform(get(MS + "/task/claim").param("taskId", unassigned).param("userId", "9"));
        assertThat(todo(login(9), next)).isEqualTo(unassigned);
    }
}
