/*
 * Extends Model and holds a code string plus the list of BindpklistBean entries; the accessors
 * only read and write these two fields.
 */
package com.pelsatro.goddess.live.bean;

import java.util.List;

public class ActivateBean extends Model {

    String code;
    private List<BindpklistBean> bindpklist;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public List<BindpklistBean> getBindpklist() {
        return bindpklist;
    }

    public void setBindpklist(List<BindpklistBean> bindpklist) {
        this.bindpklist = bindpklist;
    }

    /**
     * code is left out of this text, and a null list prints as bindpklist=null.
     */
    @Override
    public String toString() {
        return "ActivateBean{" +
                "bindpklist=" + bindpklist +
                '}';
    }
}
