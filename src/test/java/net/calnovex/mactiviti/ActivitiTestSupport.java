/*
 * Shared base for the integration tests. It boots the whole Spring Boot application with MockMvc
 * against a test database and exports diagrams under target. Its helpers drive the module's HTTP
 * endpoints in a fixed order. login yields a session, importModel posts the sample model, deploy
 * saves its designer config and then publishes it, and apply starts an instance. Each step feeds
 * the id or key returned by the step before it into the next.
 */
package net.calnovex.mactiviti;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.jayway.jsonpath.JsonPath;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.util.StreamUtils;

/**
 * 测试的公共部分：在测试库上启动整个应用，经登录的替身登录，导入并发布示例的请假模型
 */
@SpringBootTest(properties = {"spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/mactiviti_test",
        "activiti.export.diagram.path=target/diagrams"})
@AutoConfigureMockMvc
public abstract class ActivitiTestSupport {

    // Path prefix shared by the manager-side endpoints the tests call.
    protected static final String MS = "/ms/activiti";

    @Autowired
    protected MockMvc mvc;

    /**
     * 以管理员登录，角色为 1
     */
    protected MockHttpSession login(int managerId) throws Exception {
        // The session is taken from the mock request after it has run, so later requests that pass
        // it along count as logged in.
        return (MockHttpSession) mvc.perform(get("/ms/login").param("managerId", managerId + "")
                .param("managerNickName", "manager" + managerId).param("managerRoleID", "1")).andReturn().getRequest().getSession();
    }

    protected static String resource(String name) throws Exception {
        return StreamUtils.copyToString(new ClassPathResource(name).getInputStream(), StandardCharsets.UTF_8);
    }

    /**
     * 执行请求，返回响应的 json 中 path 处的值
     */
    protected <T> T read(RequestBuilder request, String path) throws Exception {
        // Runs the request and parses the body as UTF-8, so Chinese messages compare correctly,
        // then reads one JSON path from it.
        return JsonPath.read(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8), path);
    }

    /**
     * 导入示例模型，表名、标题以 name 区分
     * @return 模型编号
     */
    protected String importModel(MockHttpSession session, String name) throws Exception {
        // Replaces every occurrence of both words, substrings included, so each test gets its own
        // table name and title.
        String json = resource("leave-model.json").replace("leave", name).replace("请假", name);
        return read(post(MS + "/processModel/importJson").session(session).param("pdType", "new").param("pdJson", json), "$.data.id");
    }

    /**
     * 导入示例模型，保存示例流程并发布，流程 key 为 name
     * @return 模型编号
     */
    protected String deployModel(MockHttpSession session, String name) throws Exception {
        String id = importModel(session, name);
        deploy(id, name);
        return id;
    }

    /**
     * 给模型保存示例流程并发布，流程 key 为 key
     */
    protected void deploy(String id, String key) throws Exception {
        // Only the quoted "leave" value is replaced, which sets the process key exactly. The
        // update must come before the deploy because deploy refuses a model with no design.
        // Neither response is checked.
        mvc.perform(post(MS + "/processModel/update").param("id", id)
                .param("pdTempConfig", resource("leave-designer.json").replace("\"leave\"", "\"" + key + "\"")));
        mvc.perform(post(MS + "/processModel/deploy").param("id", id));
    }

    /**
     * 提交审批
     * @return 流程实例编号
     */
    protected String apply(MockHttpSession session, String key, String body) throws Exception {
        // body supplies JSON members without braces, and the key is put in front of them. For
        // example, key k with body "days":9 gives {"__processDefinitionKey":"k","days":9}.
        return read(post(MS + "/workflow/apply").session(session).contentType(MediaType.APPLICATION_JSON)
                .content("{\"__processDefinitionKey\":\"" + key + "\"," + body + "}"), "$.data.processInstanceId");
    }

    protected static String unique(String prefix) {
        // Keeps keys and table names distinct across runs on the shared test database. The
        // nanoTime remainder is written in base 36; for example, a remainder of 1295 gives
        // unique("d") = "dzz", and no suffix is longer than six characters.
        return prefix + Long.toString(System.nanoTime() % 1000000000L, 36);
    }
}
