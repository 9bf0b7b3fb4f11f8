package net.calnovex.mactiviti.biz;

/**
 * 工作流现有的接口
 */
public interface IBaseBiz extends net.calnovex.base.biz.IBaseBiz {

}
