/*
 * Gson-mapped holder for four text values taken from the JSON keys LXWM, CDXS, DQXS and GYWM. Each
 * key fills the field annotated with it, and the accessors only read and write those fields.
 */
package com.pelsatro.goddess.live.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 页面: 关于我
 **/

public class AboutUs {

    /**联系我们**/
    @SerializedName("LXWM")
    private String Lxwm;
    /**
     * The JSON key, not the Java field name, decides what fills this field, so the field can be
     * renamed but the annotation value must match the key sent.
     */
    @SerializedName("CDXS")
    private String Cdxs;
    @SerializedName("DQXS")
    private String Dqxs;
    @SerializedName("GYWM")
    private String Gywm;

    public String getLxwm() {
        return Lxwm;
    }

    public void setLxwm(String lxwm) {
        Lxwm = lxwm;
    }

    public String getCdxs() {
        return Cdxs;
    }

    public void setCdxs(String cdxs) {
        Cdxs = cdxs;
    }

    public String getDqxs() {
        return Dqxs;
    }

    public void setDqxs(String dqxs) {
        Dqxs = dqxs;
    }

    public String getGywm() {
        return Gywm;
    }

    public void setGywm(String gywm) {
        Gywm = gywm;
    }

    @Override
    public String toString() {
        // Null fields print as null inside the quotes.
        return "AboutUs{" +
                "Lxwm='" + Lxwm + '\'' +
                ", Cdxs='" + Cdxs + '\'' +
                ", Dqxs='" + Dqxs + '\'' +
                ", Gywm='" + Gywm + '\'' +
                '}';
    }
}
