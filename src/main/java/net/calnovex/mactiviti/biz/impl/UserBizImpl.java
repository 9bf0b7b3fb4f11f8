/*
 * Keeps Activiti identity users in step with people records. After the base class saves, updates
 * or deletes a PeopleEntity, the matching engine user is created, overwritten or deleted, keyed by
 * the people id written as a string.
 */
package net.calnovex.mactiviti.biz.impl;

import net.calnovex.mactiviti.biz.IUserBiz;
import net.calnovex.people.entity.PeopleEntity;

import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.User;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class UserBizImpl extends BaseBizImpl implements IUserBiz {

    @Autowired
    private IdentityService identityService;

    @Override
    public int saveEntity(PeopleEntity people, int roleId) {
        // The base save runs first; the people id read afterwards becomes the engine user id.
        super.saveEntity(people);
        saveUser(people.getPeopleId(), people.getPeopleName(), people.getPeoplePassword(), people.getPeopleMail(), roleId);
        return people.getPeopleId();
    }

    @Override
    public void deleteEntity(int id) {
        super.deleteEntity(id);
        deleteUser(id);
    }

    @Override
    public void updateEntity(PeopleEntity people, int roleId) {
        super.updateEntity(people);
        saveUser(people.getPeopleId(), people.getPeopleName(), people.getPeoplePassword(), people.getPeopleMail(), roleId);
    }

    /**
     * Works as an upsert: an existing engine user is reused, otherwise a new one is made. Name,
     * email and password are then overwritten and the last name is cleared. People id 15 becomes
     * user id "15".
     */
    private void saveUser(int _userId, String userName, String password, String email, int roleId){
        String userId=_userId+"";
        User activitiUser = identityService.createUserQuery().userId(userId).singleResult();

        if (activitiUser == null){
            // 新建用户
            activitiUser = identityService.newUser(userId);
        }

        activitiUser.setFirstName(userName);
        activitiUser.setLastName("");
        activitiUser.setEmail(email);
        activitiUser.setPassword(password);

        identityService.saveUser(activitiUser);
    }

    private void deleteUser(int userId){
        identityService.deleteUser(userId+"");
    }
}
