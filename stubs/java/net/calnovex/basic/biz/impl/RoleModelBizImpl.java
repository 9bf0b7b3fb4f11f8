package net.calnovex.basic.biz.impl;

import java.util.List;

import net.calnovex.base.biz.impl.BaseBizImpl;
import net.calnovex.base.dao.IBaseDao;
import net.calnovex.basic.biz.IRoleModelBiz;
import net.calnovex.basic.dao.IRoleModelDao;
import net.calnovex.basic.entity.RoleModelEntity;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 宿主平台的替身（stubs/）：角色授权业务
 */
@Service("roleModelBiz")
public class RoleModelBizImpl extends BaseBizImpl implements IRoleModelBiz {

    @Autowired
    private IRoleModelDao roleModelDao;

    @Override
    protected IBaseDao getDao() {
        return roleModelDao;
    }

    @Override
    public void saveEntity(List<RoleModelEntity> roleModels) {
        roleModels.forEach(roleModelDao::saveEntity);
    }
}
