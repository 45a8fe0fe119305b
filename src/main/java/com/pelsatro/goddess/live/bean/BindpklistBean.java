/*
 * Int pair used as the element type of ActivateBean's bindpklist; both fields default to 0 when
 * never set.
 */
package com.pelsatro.goddess.live.bean;

public class BindpklistBean extends Model{

    private int pkid;
    private int pknum;

    public int getPkid() {
        return pkid;
    }

    public void setPkid(int pkid) {
        this.pkid = pkid;
    }

    public int getPknum() {
        return pknum;
    }

    public void setPknum(int pknum) {
        this.pknum = pknum;
    }

    /**
     * Prints both ints, for example BindpklistBean{pkid=3, pknum=12}.
     */
    @Override
    public String toString() {
        return "BindpklistBean{" +
                "pkid=" + pkid +
                ", pknum=" + pknum +
                '}';
    }
}
