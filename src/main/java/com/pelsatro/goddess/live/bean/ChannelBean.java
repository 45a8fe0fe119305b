/*
 * Extends Model and holds an int code and a list of ChannelListBean. The accessors only read and
 * write these fields.
 */
package com.pelsatro.goddess.live.bean;

import java.util.List;

public class ChannelBean extends Model {

    private int code;
    private List<ChannelListBean> list;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<ChannelListBean> getList() {
        return list;
    }

    public void setList(List<ChannelListBean> list) {
        this.list = list;
    }

    /**
     * code is not printed; a null list prints as list=null.
     */
    @Override
    public String toString() {
        return "ChannelBean{" +
                "list=" + list +
                '}';
    }
}
