package net.calnovex.basic.bean;

import java.util.List;

/**
 * 宿主平台的替身（stubs/）：分页列表，rows 为当前页数据，total 为总数
 */
public class EUListBean {

    private final List rows;

    private final int total;

    public EUListBean(List rows, int total) {
        this.rows = rows;
        this.total = total;
    }

    public List getRows() {
        return rows;
    }

    public int getTotal() {
        return total;
    }
}
