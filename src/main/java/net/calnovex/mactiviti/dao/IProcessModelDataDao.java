package net.calnovex.mactiviti.dao;

import net.calnovex.base.dao.IBaseDao;

/**
 * 审批数据持久层
 */
public interface IProcessModelDataDao extends IBaseDao {
}
