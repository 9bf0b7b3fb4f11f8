package net.calnovex.people.dao;

import net.calnovex.base.dao.IBaseDao;

/**
 * 宿主平台的替身（stubs/）：会员持久层
 */
public interface IPeopleDao extends IBaseDao {
}
