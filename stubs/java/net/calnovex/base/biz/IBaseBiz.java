package net.calnovex.base.biz;

import java.util.List;
import java.util.Map;

import net.calnovex.base.entity.BaseEntity;

/**
 * 宿主平台的替身（stubs/）：业务层基类接口
 */
public interface IBaseBiz {

    int saveEntity(BaseEntity entity);

    void updateEntity(BaseEntity entity);

    void deleteEntity(int id);

    BaseEntity getEntity(int id);

    /**
     * 按实体中不为空的字段取一条
     */
    BaseEntity getEntity(BaseEntity entity);

    List query(BaseEntity entity);

    void delete(int[] ids);

    List queryBySQL(String table, List<String> fields, Map<String, Object> where);

    void excuteSql(String sql);

    void dropTable(String table);
}
