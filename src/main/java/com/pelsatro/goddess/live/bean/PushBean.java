/*
 * Extends Model and holds an int code, another PushBean, and two lists: msglits of MsgTypeBean and
 * verlits of VerlitsBean.
 */
package com.pelsatro.goddess.live.bean;

import java.util.List;

public class PushBean extends Model {

    private int code;
    /**
     * Same type as the enclosing class, so instances can be chained; toString calls into it,
     * nesting the output once per linked PushBean until one holds null.
     */
    private PushBean pushBean;
    private List<MsgTypeBean> msglits;
    private List<VerlitsBean> verlits;


    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public PushBean getPushBean() {
        return pushBean;
    }

    public void setPushBean(PushBean pushBean) {
        this.pushBean = pushBean;
    }

    public List<MsgTypeBean> getMsglits() {
        return msglits;
    }

    public void setMsglits(List<MsgTypeBean> msglits) {
        this.msglits = msglits;
    }

    public List<VerlitsBean> getVerlits() {
        return verlits;
    }

    public void setVerlits(List<VerlitsBean> verlits) {
        this.verlits = verlits;
    }

    /**
     * code is not included; only the two lists and the nested PushBean are printed.
     */
    @Override
    public String toString() {
        return "PushBean{" +
                "msglits=" + msglits +
                ", verlits=" + verlits +
                ", pushBean=" + pushBean +
                '}';
    }
}
