package net.calnovex.people.biz.impl;

import net.calnovex.base.dao.IBaseDao;
import net.calnovex.mactiviti.biz.impl.UserBizImpl;
import net.calnovex.people.dao.IPeopleDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 宿主平台的替身（stubs/）：宿主会员模块的会员业务，继承审批插件的 UserBizImpl，
 * 保存、更新、删除会员时同步 Activiti 的用户
 */
@Service("peopleBiz")
@Transactional
public class PeopleBizImpl extends UserBizImpl {

    @Autowired
    private IPeopleDao peopleDao;

    @Override
    protected IBaseDao getDao() {
        return peopleDao;
    }
}
