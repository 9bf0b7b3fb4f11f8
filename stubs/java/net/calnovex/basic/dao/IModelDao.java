package net.calnovex.basic.dao;

import net.calnovex.base.dao.IBaseDao;

/**
 * 宿主平台的替身（stubs/）：后台菜单项持久层
 */
public interface IModelDao extends IBaseDao {
}
