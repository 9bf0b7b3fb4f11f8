package net.calnovex.mactiviti.dao;

import net.calnovex.base.dao.IBaseDao;

/**
 * 业务表数据持久层
 */
public interface IFormDao extends IBaseDao {
}
