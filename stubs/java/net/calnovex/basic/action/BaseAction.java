package net.calnovex.basic.action;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import net.calnovex.basic.entity.ManagerSessionEntity;
import net.calnovex.people.entity.PeopleEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 宿主平台的替身（stubs/）：控制层基类，读宿主的消息资源和会话中登录的管理员、会员
 */
public abstract class BaseAction {

    /**
     * 会话中管理员的键
     */
    public static final String MANAGER_SESSION = "manager_session";

    /**
     * 会话中会员的键
     */
    public static final String PEOPLE_SESSION = "people_session";

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected String getResString(String key) {
        return ResourceBundle.getBundle("net.calnovex.base.resources.resources").getString(key);
    }

    protected String getResString(String key, String... params) {
        return MessageFormat.format(getResString(key), (Object[]) params);
    }

    protected ManagerSessionEntity getManagerBySession() {
        return (ManagerSessionEntity) getSession().getAttribute(MANAGER_SESSION);
    }

    protected int getManagerId() {
        return getManagerBySession().getManagerId();
    }

    protected PeopleEntity getPeopleBySession() {
        return (PeopleEntity) getSession().getAttribute(PEOPLE_SESSION);
    }

    private HttpSession getSession() {
        return ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest().getSession();
    }
}
