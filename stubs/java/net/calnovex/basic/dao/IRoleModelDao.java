package net.calnovex.basic.dao;

import net.calnovex.base.dao.IBaseDao;

/**
 * 宿主平台的替身（stubs/）：角色授权持久层
 */
public interface IRoleModelDao extends IBaseDao {
}
