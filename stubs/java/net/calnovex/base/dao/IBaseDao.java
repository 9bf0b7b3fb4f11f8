package net.calnovex.base.dao;

import java.util.List;
import java.util.Map;

import net.calnovex.base.entity.BaseEntity;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 宿主平台的替身（stubs/）：MyBatis 持久层基类，增删改查由各 DAO 的 mapper XML 实现，
 * 通用 SQL 的语句写在注解里，各 DAO 继承即有
 */
public interface IBaseDao {

    int saveEntity(BaseEntity entity);

    void updateEntity(BaseEntity entity);

    void deleteEntity(int id);

    BaseEntity getEntity(int id);

    BaseEntity getByEntity(BaseEntity entity);

    List query(BaseEntity entity);

    void delete(@Param("ids") int[] ids);

    @Select("<script>select <choose><when test='fields != null'><foreach collection='fields' item='f' separator=','>${f}</foreach></when><otherwise>*</otherwise></choose>"
            + " from ${table} <where><foreach collection='where' index='key' item='value'> and ${key} = ${value}</foreach></where></script>")
    List<Map> queryBySQL(@Param("table") String table, @Param("fields") List<String> fields, @Param("where") Map<String, Object> where);

    @Update("${sql}")
    void excuteSql(@Param("sql") String sql);

    @Update("drop table if exists ${table}")
    void dropTable(@Param("table") String table);
}
