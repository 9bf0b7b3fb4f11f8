package net.calnovex.mactiviti.biz;

/**
 * process表单管理接口
 *
 */
public interface IProcessFormBiz {

}
