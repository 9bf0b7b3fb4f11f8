package net.calnovex.basic.biz;

import net.calnovex.base.biz.IBaseBiz;

/**
 * 宿主平台的替身（stubs/）：后台菜单项业务
 */
public interface IModelBiz extends IBaseBiz {
}
