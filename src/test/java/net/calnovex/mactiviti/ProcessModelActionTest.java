/*
 * Integration tests for process models. They save, update, list and delete models through both the
 * manager /ms path and the front-end /activiti path. They import a JSON model that creates a data
 * table and menu entries, refuse empty or malformed imports, and render the pages. Database
 * effects are checked directly with JdbcTemplate against information_schema and the platform's
 * model and role_model tables.
 */
package net.calnovex.mactiviti;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;

/**
 * 流程模型的维护、导入和页面
 */
class ProcessModelActionTest extends ActivitiTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    @Test
    void managerPathKeepsModels() throws Exception {
        MockHttpSession session = login(1);
        String name = unique("m");
        String id = read(post(MS + "/processModel/save").session(session).param("pdName", name), "$.data.id");
        mvc.perform(post(MS + "/processModel/update").session(session).param("id", id).param("pdTable", "t_" + name));
        mvc.perform(get(MS + "/processModel/get").param("id", id)).andExpect(jsonPath("$.data.pdName").value(name))
                .andExpect(jsonPath("$.data.pdTable").value("t_" + name));
        // A unique name with page size 1 must give exactly one match, and that match is the saved
        // model.
        mvc.perform(get(MS + "/processModel/list").param("pdName", name).param("pageSize", "1"))
                .andExpect(jsonPath("$.data.total").value(1)).andExpect(jsonPath("$.data.rows[0].id").value(id));
        // Delete takes a JSON array of objects, each carrying an id.
        mvc.perform(post(MS + "/processModel/delete").contentType(MediaType.APPLICATION_JSON).content("[{\"id\":\"" + id + "\"}]"));
        mvc.perform(get(MS + "/processModel/get").param("id", id)).andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void frontEndKeepsFullModelXml() throws Exception {
        String name = unique("w");
        String xml = resource("expense.bpmn");
        // The front-end path is used without a session.
        String id = read(post("/activiti/processModel/save").param("pdName", name).param("pdModelXml", xml), "$.data.id");
        mvc.perform(post("/activiti/processModel/update").param("id", id).param("pdModelXml", xml.replace("expense", name)))
                .andExpect(jsonPath("$.result").value(true));
        mvc.perform(get("/activiti/processModel/list").param("pdName", name))
                .andExpect(jsonPath("$.data.rows[0].pdModelXml").value(xml.replace("expense", name)));
        mvc.perform(post("/activiti/processModel/delete").contentType(MediaType.APPLICATION_JSON).content("[{\"id\":\"" + id + "\"}]"));
        mvc.perform(get("/activiti/processModel/get").param("id", id)).andExpect(jsonPath("$.data").doesNotExist());
    }

    @Test
    void importCreatesTableAndMenusAndDeleteDropsThem() throws Exception {
        MockHttpSession session = login(1);
        String name = unique("i");
        String id = importModel(session, name);
        String table = "activiti_" + name;
        // database() limits the query to the current schema of the test database.
        List<String> columns = jdbc.queryForList("select column_name from information_schema.columns where table_schema = database()"
                + " and table_name = ?", String.class, table);
        // Besides the form fields reason and days, the table gets id, create_by and check_status
        // columns.
        assertThat(columns).contains("id", "reason", "days", "create_by", "check_status");
        // The import adds a menu row titled with the model name under the parent menu 审批管理.
        Integer menu = jdbc.queryForObject("select model_id from model where model_title = ?"
                + " and model_modelid = (select model_id from model where model_title = '审批管理')", Integer.class, name);
        // Role 1 must be linked to that menu and to its two child entries.
        List<String> menus = jdbc.queryForList("select model_title from model m join role_model r on r.model_id = m.model_id"
                + " and r.role_id = 1 where m.model_id = ? or m.model_modelid = ?", String.class, menu, menu);
        assertThat(menus).containsExactlyInAnyOrder(name, "查看", "发起审批");

        mvc.perform(post(MS + "/processModel/delete").contentType(MediaType.APPLICATION_JSON).content("[{\"id\":\"" + id + "\"}]"));
        // Deleting the model drops its table and removes every menu row with its title.
        assertThat(jdbc.queryForObject("select count(*) from information_schema.tables where table_schema = database()"
                + " and table_name = ?", Integer.class, table)).isZero();
        assertThat(jdbc.queryForObject("select count(*) from model where model_title = ?", Integer.class, name)).isZero();
    }

    @Test
    void importRejectsEmptyAndMalformedJson() throws Exception {
        MockHttpSession session = login(1);
        // With no pdJson at all, the import is refused as empty.
        mvc.perform(post(MS + "/processModel/importJson").session(session)).andExpect(jsonPath("$.msg").value("模型json不能为空"));
        // Text that is not valid JSON is refused with the format message.
        mvc.perform(post(MS + "/processModel/importJson").session(session).param("pdJson", "{title"))
                .andExpect(jsonPath("$.msg").value("模型json格式错误"));
    }

    @Test
    void pagesRender() throws Exception {
        String id = read(post(MS + "/processModel/save").param("pdName", unique("p")), "$.data.id");
        mvc.perform(get(MS + "/processModel/index")).andExpect(content().string(org.hamcrest.Matchers.containsString("importJson")));
        // The form page must embed the model id in an input's value attribute.
        mvc.perform(get(MS + "/processModel/form").param("id", id)).andExpect(view().name("/activiti/process-model/form"))
                .andExpect(content().string(org.hamcrest.Matchers.containsString("value=\"" + id + "\"")));
    }
}
