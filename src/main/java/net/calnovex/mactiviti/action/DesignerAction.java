/*
 * Serves the process designer page: a GET to index under the manager path's activiti/designer
 * prefix returns the view name /activiti/designer/index.
 */
package net.calnovex.mactiviti.action;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 流程设计器
 */
@Controller("designerAction")
@RequestMapping("${ms.manager.path}/activiti/designer")
public class DesignerAction extends BaseAction {

    @GetMapping("index")
    public String index(){

        return "/activiti/designer/index";
    }
}
