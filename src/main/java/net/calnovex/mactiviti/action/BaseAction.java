/*
 * Resolves message text for the approval module's controllers, reading this module's resource
 * bundle first and passing a key to the parent class's getResString only when it is not found
 * here.
 */
package net.calnovex.mactiviti.action;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 审批模块的控制层基类，先读本模块的消息资源，没有的再读宿主的
 */
public class BaseAction extends net.calnovex.basic.action.BaseAction {

    @Override
    protected String getResString(String key) {
        try {
            return ResourceBundle.getBundle("net.calnovex.mactiviti.resources.resources").getString(key);
        } catch (MissingResourceException e) {
            // Reached when the key is absent and also when the bundle itself cannot be found,
            // since ResourceBundle throws MissingResourceException in both cases.
            return super.getResString(key);
        }
    }
}
