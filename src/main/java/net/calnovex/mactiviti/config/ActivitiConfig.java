/*
 * Builds the Activiti process engine on the host application's data source and Spring transaction
 * manager and exposes the engine's services as beans for injection elsewhere. The configuration
 * bean is created first and handed to any IConfigBiz beans for changes, the factory bean then
 * builds the engine from it, and each service bean is read from that engine. It also publishes the
 * diagram export directory in the APP_PROP properties bean.
 */
package net.calnovex.mactiviti.config;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import net.calnovex.mactiviti.biz.IConfigBiz;

import org.activiti.engine.FormService;
import org.activiti.engine.HistoryService;
import org.activiti.engine.IdentityService;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.RepositoryService;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.TaskService;
import org.activiti.spring.ProcessEngineFactoryBean;
import org.activiti.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * 流程引擎配置：使用宿主的数据源和事务，历史级别 full，引擎的各服务注册为 bean
 */
@Configuration
public class ActivitiConfig {

    @Autowired
    private DataSource dataSource;

    @Autowired
    private PlatformTransactionManager transactionManager;

    /**
     * 需要修改引擎配置的模块
     */
    @Autowired(required = false)
    private List<IConfigBiz> configBizs;

    @Bean
    public SpringProcessEngineConfiguration processEngineConfiguration() throws SQLException {
        SpringProcessEngineConfiguration config = new SpringProcessEngineConfiguration();
        config.setDataSource(dataSource);
        // 检查引擎的表是否已建时只看当前库，否则同一服务器上别的库中的表也会被当成已建
        try (Connection connection = dataSource.getConnection()) {
            // The connection is opened only to read its catalog and is closed by the try block
            // right after.
            config.setDatabaseCatalog(connection.getCatalog());
        }
        config.setTransactionManager(transactionManager);
        // The database type is fixed to MySQL instead of being detected from the data source.
        config.setDatabaseType("mysql");
        // true makes the engine create missing tables and update the schema at startup.
        config.setDatabaseSchemaUpdate("true");
        // full is the most detailed history level, keeping activity, variable and detail records
        // after instances end.
        config.setHistory("full");
        // configBizs stays null when no IConfigBiz bean exists because its injection is optional,
        // hence the check; the modules run after the defaults above, so their settings take
        // precedence.
        if (configBizs != null) {
            configBizs.forEach(configBiz -> configBiz.setConfig(config));
        }
        return config;
    }

    @Bean
    public ProcessEngineFactoryBean processEngine(SpringProcessEngineConfiguration processEngineConfiguration) {
        ProcessEngineFactoryBean factoryBean = new ProcessEngineFactoryBean();
        factoryBean.setProcessEngineConfiguration(processEngineConfiguration);
        return factoryBean;
    }

    @Bean
    public RepositoryService repositoryService(ProcessEngine processEngine) {
        return processEngine.getRepositoryService();
    }

    @Bean
    public RuntimeService runtimeService(ProcessEngine processEngine) {
        return processEngine.getRuntimeService();
    }

    @Bean
    public TaskService taskService(ProcessEngine processEngine) {
        return processEngine.getTaskService();
    }

    @Bean
    public HistoryService historyService(ProcessEngine processEngine) {
        return processEngine.getHistoryService();
    }

    @Bean
    public FormService formService(ProcessEngine processEngine) {
        return processEngine.getFormService();
    }

    @Bean
    public IdentityService identityService(ProcessEngine processEngine) {
        return processEngine.getIdentityService();
    }

    /**
     * 模块配置，activiti.export.diagram.path 为流程图导出目录
     */
    @Bean("APP_PROP")
    public Properties appProp(@Value("${activiti.export.diagram.path:${java.io.tmpdir}/activiti-diagrams}") String diagramPath) {
        Properties properties = new Properties();
        properties.setProperty("activiti.export.diagram.path", diagramPath);
        return properties;
    }
}
