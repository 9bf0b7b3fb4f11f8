package net.calnovex.base.biz.impl;

import java.util.List;
import java.util.Map;

import net.calnovex.base.biz.IBaseBiz;
import net.calnovex.base.dao.IBaseDao;
import net.calnovex.base.entity.BaseEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 宿主平台的替身（stubs/）：业务层基类，交给子类的 DAO 执行
 */
public abstract class BaseBizImpl implements IBaseBiz {

    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    protected abstract IBaseDao getDao();

    @Override
    public int saveEntity(BaseEntity entity) {
        return getDao().saveEntity(entity);
    }

    @Override
    public void updateEntity(BaseEntity entity) {
        getDao().updateEntity(entity);
    }

    @Override
    public void deleteEntity(int id) {
        getDao().deleteEntity(id);
    }

    @Override
    public BaseEntity getEntity(int id) {
        return getDao().getEntity(id);
    }

    @Override
    public BaseEntity getEntity(BaseEntity entity) {
        return getDao().getByEntity(entity);
    }

    @Override
    public List query(BaseEntity entity) {
        return getDao().query(entity);
    }

    @Override
    public void delete(int[] ids) {
        getDao().delete(ids);
    }

    @Override
    public List queryBySQL(String table, List<String> fields, Map<String, Object> where) {
        return getDao().queryBySQL(table, fields, where);
    }

    @Override
    public void excuteSql(String sql) {
        getDao().excuteSql(sql);
    }

    @Override
    public void dropTable(String table) {
        getDao().dropTable(table);
    }
}
