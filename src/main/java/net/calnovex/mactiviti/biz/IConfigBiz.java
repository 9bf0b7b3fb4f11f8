/*
 * Declares one hook for receiving the Spring Activiti engine configuration.
 */
package net.calnovex.mactiviti.biz;

import org.activiti.spring.SpringProcessEngineConfiguration;

/**
 * 设置流程引擎配置
 */
public interface IConfigBiz {
    void setConfig(SpringProcessEngineConfiguration config);
}
