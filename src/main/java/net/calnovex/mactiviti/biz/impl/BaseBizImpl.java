/*
 * Abstract workflow base service that joins the shared base service to the workflow marker
 * interface. Its getDao returns null, and the task and process services are injected into private
 * fields.
 */
package net.calnovex.mactiviti.biz.impl;

import net.calnovex.base.dao.IBaseDao;
import net.calnovex.mactiviti.biz.IBaseBiz;
import net.calnovex.mactiviti.biz.IProcessBiz;
import net.calnovex.mactiviti.biz.ITaskBiz;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 该类用来继承个人感觉封装执行的不错的dao接口方法 基础的处理 直接走mapping
 */
public abstract class BaseBizImpl extends net.calnovex.base.biz.impl.BaseBizImpl implements IBaseBiz {


    @Override
    protected IBaseDao getDao() {
        return null;
    }


    @Autowired
    private ITaskBiz taskBiz;

    @Autowired
    private IProcessBiz processBiz;

}
