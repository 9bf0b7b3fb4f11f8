package net.calnovex.people.entity;

import net.calnovex.base.entity.BaseEntity;

/**
 * 宿主平台的替身（stubs/）：会员，表 people
 */
public class PeopleEntity extends BaseEntity {

    private int peopleId;

    private String peopleName;

    private String peoplePassword;

    private String peopleMail;

    public int getPeopleId() {
        return peopleId;
    }

    public void setPeopleId(int peopleId) {
        this.peopleId = peopleId;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public String getPeoplePassword() {
        return peoplePassword;
    }

    public void setPeoplePassword(String peoplePassword) {
        this.peoplePassword = peoplePassword;
    }

    public String getPeopleMail() {
        return peopleMail;
    }

    public void setPeopleMail(String peopleMail) {
        this.peopleMail = peopleMail;
    }
}
