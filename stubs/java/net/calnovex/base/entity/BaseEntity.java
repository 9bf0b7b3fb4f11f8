package net.calnovex.base.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * 宿主平台的替身（stubs/）：实体基类
 */
public class BaseEntity implements Serializable {

    private String id;

    private Integer createBy;

    private Date createDate;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getCreateBy() {
        return createBy;
    }

    public void setCreateBy(Integer createBy) {
        this.createBy = createBy;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
