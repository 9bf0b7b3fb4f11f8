/*
 * Approval status whose text, returned by toString, is what is written to the business table; ING
 * is the only constant.
 */
package net.calnovex.mactiviti.constant.e;

/**
 * 审批状态，文本写入业务表的 check_status
 */
public enum StatusEnum {

    /**
     * 审批中
     */
    ING("审批中");

    private final String text;

    StatusEnum(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
