package net.calnovex.basic.entity;

import net.calnovex.base.entity.BaseEntity;

/**
 * 宿主平台的替身（stubs/）：角色对菜单项的授权，表 role_model
 */
public class RoleModelEntity extends BaseEntity {

    private int roleId;

    private int modelId;

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public int getModelId() {
        return modelId;
    }

    public void setModelId(int modelId) {
        this.modelId = modelId;
    }
}
