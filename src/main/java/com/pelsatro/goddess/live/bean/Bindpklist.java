/*
 * String-typed pkid and pknum with plain accessors; BindpklistBean uses the same two names as int
 * and extends Model.
 */
package com.pelsatro.goddess.live.bean;

public class Bindpklist {

    private String pkid;
    private String pknum;


    public String getPkid() {
        return pkid;
    }

    public void setPkid(String pkid) {
        this.pkid = pkid;
    }

    public String getPknum() {
        return pknum;
    }

    public void setPknum(String pknum) {
        this.pknum = pknum;
    }

}
