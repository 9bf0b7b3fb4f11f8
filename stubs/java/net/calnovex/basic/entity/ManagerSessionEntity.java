package net.calnovex.basic.entity;

import java.io.Serializable;

/**
 * 宿主平台的替身（stubs/）：会话中登录的管理员
 */
public class ManagerSessionEntity implements Serializable {

    private int managerId;

    private String managerNickName;

    private int managerRoleID;

    public int getManagerId() {
        return managerId;
    }

    public void setManagerId(int managerId) {
        this.managerId = managerId;
    }

    public String getManagerNickName() {
        return managerNickName;
    }

    public void setManagerNickName(String managerNickName) {
        this.managerNickName = managerNickName;
    }

    public int getManagerRoleID() {
        return managerRoleID;
    }

    public void setManagerRoleID(int managerRoleID) {
        this.managerRoleID = managerRoleID;
    }
}
