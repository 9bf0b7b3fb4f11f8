/*
 * Transactional Spring service for approval data records, registered as
 * mactivitiprocessModelLogBizImpl. Inherited base-service operations reach storage through the
 * approval-data DAO returned by getDao, and the class adds nothing of its own.
 */
package net.calnovex.mactiviti.biz.impl;

import net.calnovex.base.dao.IBaseDao;
import net.calnovex.mactiviti.biz.IProcessModelDataBiz;
import net.calnovex.mactiviti.dao.IProcessModelDataDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * process模型数据实现类
 */
@Service("mactivitiprocessModelLogBizImpl")
@Transactional
public class ProcessModelDataBizImpl extends net.calnovex.base.biz.impl.BaseBizImpl implements IProcessModelDataBiz {

    @Autowired
    private IProcessModelDataDao processModelDataDao;

    @Override
    protected IBaseDao getDao() {
        return processModelDataDao;
    }

}
