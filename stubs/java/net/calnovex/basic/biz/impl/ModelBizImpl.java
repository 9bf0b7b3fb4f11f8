package net.calnovex.basic.biz.impl;

import net.calnovex.base.biz.impl.BaseBizImpl;
import net.calnovex.base.dao.IBaseDao;
import net.calnovex.basic.biz.IModelBiz;
import net.calnovex.basic.dao.IModelDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 宿主平台的替身（stubs/）：后台菜单项业务
 */
@Service("modelBiz")
public class ModelBizImpl extends BaseBizImpl implements IModelBiz {

    @Autowired
    private IModelDao modelDao;

    @Override
    protected IBaseDao getDao() {
        return modelDao;
    }
}
