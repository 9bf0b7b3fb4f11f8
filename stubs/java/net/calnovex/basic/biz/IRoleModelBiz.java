package net.calnovex.basic.biz;

import java.util.List;

import net.calnovex.base.biz.IBaseBiz;
import net.calnovex.basic.entity.RoleModelEntity;

/**
 * 宿主平台的替身（stubs/）：角色授权业务
 */
public interface IRoleModelBiz extends IBaseBiz {

    void saveEntity(List<RoleModelEntity> roleModels);
}
