package net.calnovex.mactiviti.biz;

import net.calnovex.people.entity.PeopleEntity;

/**
 * 工作流权限-外部数据表权限
 */
public interface IUserBiz extends IBaseBiz {

    /**
     * 保存用户
     * @param people 用戶實體
     * @param peoplePasswordType 密碼加密方式
     * @return int 保存结果
     */
    int saveEntity(PeopleEntity people, int peoplePasswordType);

    /**
     * 更新用户
     * @param people 用戶實體
     * @param peoplePasswordType 密碼加密方式
     */
    void updateEntity(PeopleEntity people, int peoplePasswordType);

}
