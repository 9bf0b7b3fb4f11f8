/*
 * Integration tests that play the host platform and other modules, calling the module's biz beans
 * and the engine services directly rather than over HTTP. A nested test configuration adds an
 * IConfigBiz bean that names the engine. The first test checks that name to show the configuration
 * reached the engine before it was built. The other tests mirror people records as Activiti users,
 * run a process by key and work its task through delegation and transfer, run a parallel process
 * with no title, and filter rows of a table generated by a model import.
 */
package net.calnovex.mactiviti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.calnovex.mactiviti.bean.TaskListBean;
import net.calnovex.mactiviti.biz.IConfigBiz;
import net.calnovex.mactiviti.biz.IProcessBiz;
import net.calnovex.mactiviti.biz.IProcessModelBiz;
import net.calnovex.mactiviti.biz.ITaskBiz;
import net.calnovex.mactiviti.biz.IUserBiz;
import net.calnovex.people.entity.PeopleEntity;

import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.TaskService;
import org.activiti.engine.identity.User;
import org.activiti.engine.repository.Model;
import org.activiti.engine.repository.ProcessDefinition;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 宿主平台和其它模块调用的接口，测试扮演调用方
 */
class ModuleCallsTest extends ActivitiTestSupport {

    /**
     * 修改引擎配置的模块：给引擎起名，引擎建成后名字可见即说明配置在建引擎前交给了它
     */
    @TestConfiguration
    static class NamingModule {
        /**
         * Written as a lambda because IConfigBiz has a single abstract method that receives the
         * engine configuration.
         */
        @Bean
        IConfigBiz namingConfigBiz() {
            return config -> config.setProcessEngineName("named-by-module");
        }
    }

    /**
     * Injected through its IUserBiz interface. The test saves, updates and deletes PeopleEntity
     * rows through it and checks that the Activiti user follows each change.
     */
    @Autowired
    private IUserBiz peopleBiz;

    @Autowired
    private IdentityService identityService;

    @Autowired
    private ITaskBiz taskBiz;

    @Autowired
    private IProcessBiz processBiz;

    @Autowired
    private IProcessModelBiz processModelBiz;

    @Autowired
    private TaskService taskService;

    @Autowired
    private ProcessEngine processEngine;

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void engineConfigurationIsHandedToModules() {
        assertThat(processEngine.getName()).isEqualTo("named-by-module");
        // The biz bean must expose the same engine instance that Spring injects, not a second
        // engine.
        assertThat(taskBiz.getProcessEngine()).isSameAs(processEngine);
    }

    @Test
    void peopleAreMirroredAsActivitiUsers() {
        PeopleEntity people = new PeopleEntity();
        people.setPeopleName("张三");
        people.setPeopleMail("zhang@example.com");
        people.setPeoplePassword("secret");
        // saveEntity returns the new people id, which is turned into a string because Activiti
        // user ids are strings.
        String userId = peopleBiz.saveEntity(people, 1) + "";
        User user = identityService.createUserQuery().userId(userId).singleResult();
        assertThat(user.getFirstName()).isEqualTo("张三");
        // The plain password set on the entity must also work as the Activiti user's password.
        assertThat(identityService.checkPassword(userId, "secret")).isTrue();
        people.setPeopleName("李四");
        peopleBiz.updateEntity(people, 1);
        assertThat(identityService.createUserQuery().userId(userId).singleResult().getFirstName()).isEqualTo("李四");
        // The people table itself is checked as well, so the update reaches both the platform row
        // and the mirrored user.
        assertThat(jdbc.queryForObject("select people_name from people where people_id = ?", String.class, userId)).isEqualTo("李四");
        peopleBiz.deleteEntity(Integer.parseInt(userId));
        assertThat(identityService.createUserQuery().userId(userId).count()).isZero();
    }

    @Test
    void startProcessByKeyAndWorkItsTask() throws Exception {
        String key = unique("k");
        // Deploys under category "finance", with every "expense" in the sample replaced by the
        // unique key.
        ProcessDefinition definition = processBiz.deployXml("finance", key, resource("expense.bpmn").replace("expense", key));
        assertThat(definition.getCategory()).isEqualTo("finance");
        Model model = processBiz.convertToModel(definition.getId(), "报销模型", key);
        assertThat(model.getMetaInfo()).contains("报销模型");

        Map<String, Object> vars = new HashMap<>();
        vars.put("auditUserId", "7");
        // The business key joins the table name and the record id with a colon, giving
        // "biz_expense:42".
        ProcessInstance instance = taskBiz.startProcess("1", key, "biz_expense", "42", "报销单", vars);
        assertThat(instance.getBusinessKey()).isEqualTo("biz_expense:42");
        Map<String, Object> variables = taskBiz.queryVariable(taskService.createTaskQuery().processInstanceId(instance.getId()).singleResult().getId());
        // The start call stores the title, the applying user and a defKey equal to the converted
        // model's name as process variables.
        assertThat(variables).containsEntry("title", "报销单").containsEntry("applyUserId", "1").containsEntry("defKey", model.getName());
        assertThat(processBiz.getProcessByDefId(definition.getId()).getId()).isEqualTo(instance.getId());

        Task task = taskService.createTaskQuery().processInstanceId(instance.getId()).singleResult();
        // The assignee "7" comes from the auditUserId variable passed at start.
        assertThat(taskBiz.getTask(task.getId()).getAssignee()).isEqualTo("7");
        assertThat(taskBiz.getFormKey(definition.getId(), "audit")).isEqualTo("/404");
        assertThat(taskBiz.getFormData(task.getId()).getTask().getId()).isEqualTo(task.getId());
        assertThat(taskBiz.getStartData(definition.getId()).getProcessDefinition().getId()).isEqualTo(definition.getId());
        taskBiz.addTaskComment(task.getId(), instance.getId(), "请补发票");
        assertThat(taskService.getTaskComments(task.getId()).get(0).getFullMessage()).isEqualTo("请补发票");
        // Delegating sets the assignee to "8"; transferring then sets it to "9".
        taskBiz.delegateTask(task.getId(), "8");
        assertThat(taskBiz.getTask(task.getId()).getAssignee()).isEqualTo("8");
        taskBiz.transfer(task.getId(), "9");
        assertThat(taskBiz.getTask(task.getId()).getAssignee()).isEqualTo("9");
        // In Activiti a delegated task is pending resolution and cannot be completed until it is
        // resolved, so it is resolved before completeFirstTask.
        taskService.resolveTask(task.getId());
        taskBiz.completeFirstTask(instance.getId(), "9");
        // A set end time shows that completing this one task finished the instance.
        assertThat(processBiz.getProcessById(instance.getId()).getEndTime()).isNotNull();
    }

    @Test
    void parallelTasksWithoutTitle() throws Exception {
        String key = unique("g");
        // An inline process whose parallel gateway forks into tasks a and b, both for candidate
        // group grp. Each branch runs straight to the end event with no joining gateway. The
        // category is empty.
        ProcessDefinition definition = processBiz.deployXml("", key, "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
                + " xmlns:activiti=\"http://activiti.org/bpmn\" targetNamespace=\"g\"><process id=\"" + key + "\" isExecutable=\"true\">"
                + "<startEvent id=\"start\"/><sequenceFlow id=\"f1\" sourceRef=\"start\" targetRef=\"fork\"/><parallelGateway id=\"fork\"/>"
                + "<sequenceFlow id=\"f2\" sourceRef=\"fork\" targetRef=\"a\"/><sequenceFlow id=\"f3\" sourceRef=\"fork\" targetRef=\"b\"/>"
                + "<userTask id=\"a\" activiti:candidateGroups=\"grp\"/><userTask id=\"b\" activiti:candidateGroups=\"grp\"/>"
                + "<sequenceFlow id=\"f4\" sourceRef=\"a\" targetRef=\"end\"/><sequenceFlow id=\"f5\" sourceRef=\"b\" targetRef=\"end\"/>"
                + "<endEvent id=\"end\"/></process></definitions>");
        // Started with no title and no variables.
        String procInsId = taskBiz.startProcessById("1", definition.getId(), "biz", "1", null, null).getId();
        // Page 1 of size 10 holds both forked tasks, and with no title given each row's process
        // name is null.
        assertThat(taskBiz.queryTodo(null, key, "grp", 1, 10).getRows()).hasSize(2)
                .allSatisfy(task -> assertThat(((TaskListBean) task).getProcessName()).isNull());
        String taskId = read(get(MS + "/task/getFirstTask").param("procInsId", procInsId), "$.data.id");
        // The task and workflow endpoints must agree on the first task of the instance.
        mvc.perform(get(MS + "/workflow/getFirstTask").param("procInsId", procInsId)).andExpect(jsonPath("$.data.id").value(taskId));
        // The unique key is used as the claiming user id, so queryTodoed can later find the
        // finished task by that same id.
        taskBiz.claim(taskId, key);
        taskBiz.completeFirstTask(procInsId, null);
        // Finishing one branch ends only that branch, so the other task remains.
        assertThat(taskService.createTaskQuery().processInstanceId(procInsId).count()).isEqualTo(1);
        assertThat(taskBiz.queryTodoed(key, null, 1, 10).getRows()).hasSize(1);
    }

    @Test
    void diyFormDataMatchesFormFields() throws Exception {
        String name = unique("q");
        String pdId = importModel(login(1), name);
        // Two rows go straight into the table the import created; the doubled quote is SQL
        // escaping and stores O'Brien.
        jdbc.update("insert into activiti_" + name + " (reason, days) values ('O''Brien', 1), ('探亲', 2)");
        // The query runs outside any HTTP call, so a mock request is bound to the thread. The
        // finally block resets it so later tests on this thread do not see it.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            List<Map<String, Object>> rows = processModelBiz.queryDiyFormData(pdId, Collections.singletonMap("reason", "O'Brien"));
            // A value containing an apostrophe matches exactly its own row.
            assertThat(rows).extracting(r -> r.get("days")).containsExactly(1);
            // A field the form does not have is ignored, so both rows come back.
            assertThat(processModelBiz.queryDiyFormData(pdId, Collections.singletonMap("unknown", "x"))).hasSize(2);
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }
}
