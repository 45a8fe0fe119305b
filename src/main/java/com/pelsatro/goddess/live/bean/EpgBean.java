/*
 * Pairs an int code with a single EpgListBean; despite its name, list holds one object, not a
 * collection.
 */
package com.pelsatro.goddess.live.bean;

public class EpgBean {

    private int code;
    private EpgListBean list;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public EpgListBean getList() {
        return list;
    }

    public void setList(EpgListBean list) {
        this.list = list;
    }
}
