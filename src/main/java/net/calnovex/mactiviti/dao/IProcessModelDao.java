package net.calnovex.mactiviti.dao;

import java.util.List;

import net.calnovex.base.dao.IBaseDao;

import org.apache.ibatis.annotations.Param;

/**
 * 流程模型持久层
 */
public interface IProcessModelDao extends IBaseDao {

    /**
     * 执行查询语句
     * @param sql 查询语句
     * @return 每行一个 map
     */
    List selectBySql(@Param("sql") String sql);
}
