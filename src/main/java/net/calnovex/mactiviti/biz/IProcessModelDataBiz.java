package net.calnovex.mactiviti.biz;

/**
 * 审批数据
 */
public interface IProcessModelDataBiz extends net.calnovex.base.biz.IBaseBiz {

}
