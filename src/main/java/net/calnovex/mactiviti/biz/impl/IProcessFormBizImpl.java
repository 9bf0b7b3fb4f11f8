/*
 * Transactional form service that points the shared base service's generic persistence at the form
 * DAO through getDao, so inherited CRUD works on form data.
 */
package net.calnovex.mactiviti.biz.impl;

import net.calnovex.base.dao.IBaseDao;
import net.calnovex.mactiviti.biz.IProcessFormBiz;
import net.calnovex.mactiviti.dao.IFormDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * process表单管理接口实现类
 *
 */
@Transactional
public class IProcessFormBizImpl extends net.calnovex.base.biz.impl.BaseBizImpl implements IProcessFormBiz {

	@Autowired
	private IFormDao formDao;
	@Override
	protected IBaseDao getDao() {
		return formDao;
	}

}
