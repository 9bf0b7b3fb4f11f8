package net.calnovex.basic.action;

import javax.servlet.http.HttpSession;

import net.calnovex.base.entity.ResultData;
import net.calnovex.basic.entity.ManagerSessionEntity;
import net.calnovex.people.entity.PeopleEntity;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 宿主平台的替身（stubs/）：登录的替身，不校验密码，把请求给出的管理员或会员放进会话
 */
@Controller
public class LoginAction {

    /**
     * 管理员登录，例：/ms/login?managerId=1&amp;managerNickName=admin&amp;managerRoleID=1
     */
    @RequestMapping("${ms.manager.path}/login")
    @ResponseBody
    public ResultData login(ManagerSessionEntity manager, HttpSession session) {
        session.setAttribute(BaseAction.MANAGER_SESSION, manager);
        return ResultData.build().success(manager);
    }

    /**
     * 会员登录，例：/people/login?peopleId=1&amp;peopleName=张三
     */
    @RequestMapping("/people/login")
    @ResponseBody
    public ResultData peopleLogin(PeopleEntity people, HttpSession session) {
        session.setAttribute(BaseAction.PEOPLE_SESSION, people);
        return ResultData.build().success(people);
    }
}
