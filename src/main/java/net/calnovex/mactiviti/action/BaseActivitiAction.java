package net.calnovex.mactiviti.action;

/**
 * Subclasses must supply the current user's number and name; this class declares nothing else.
 */
public abstract class BaseActivitiAction extends BaseAction {

  /**
   * 获取用户编号
   * @return 用户编号
   */
  public abstract String getUserId();

  /**
   * 获取用户名称
   * @return 用户名称
   */
  public abstract String getUserName();
}
