/*
 * Supplies the base class's user id and name from the people record in the session, turning the
 * numeric id into text.
 */
package net.calnovex.mactiviti.action.people;

import net.calnovex.mactiviti.action.BaseActivitiAction;

/**
 * 
 * 继承权限验证类，在此BaseActivitiAction获取登录的用户信息
 *
 */
public abstract class BasePeopleAction extends BaseActivitiAction {

	@Override
	public String getUserId() {
		return getPeopleBySession().getPeopleId()+"";
	}

	@Override
	public String getUserName() {
		return getPeopleBySession().getPeopleName();
	}

}
