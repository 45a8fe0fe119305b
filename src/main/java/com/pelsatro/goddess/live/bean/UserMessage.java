/*
 * Extends Model and holds a set of text values, four of which carry their own comments. Each field
 * has one getter and one setter that only read and write it. No field has a @SerializedName
 * annotation, unlike AboutUs and UserDataBean. So any reader that maps by field name needs
 * incoming keys spelled exactly as these fields, including inChianTitle.
 */
package com.pelsatro.goddess.live.bean;

public class UserMessage extends Model {


    /**
     * Plain String; stays null until setTestmessage is called or a reader fills it.
     */
    private String testmessage;

    private String timenomessage;
    /**
     * 到期消息提示内容
     **/
    private String expire;
    /**
     * inchina and inChianTitle are separate fields with their own accessors, and the spelling
     * differs between them.
     */
    private String inchina;
    private String eco;

    /**
     * Stored as a plain String; nothing in this class parses or checks it.
     */
    private String xmlCode;
    private String warning;
    /**
     * 中国地区提示标题:
     **/
    private String inChianTitle;
    /**
     * 错误提示标题
     **/
    private String errortitle;
    /**
     * 错误提示内容
     **/
    private String errortxt;

    public String getTimenomessage() {
        return timenomessage;
    }

    public void setTimenomessage(String timenomessage) {
        this.timenomessage = timenomessage;
    }

    public String getTestmessage() {
        return testmessage;
    }

    public void setTestmessage(String testmessage) {
        this.testmessage = testmessage;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getInchina() {
        return inchina;
    }

    public void setInchina(String inchina) {
        this.inchina = inchina;
    }

    public String getEco() {
        return eco;
    }

    public void setEco(String eco) {
        this.eco = eco;
    }

    /**
     * The getter keeps the field's spelling, so callers must use getInChianTitle.
     */
    public String getInChianTitle() {
        return inChianTitle;
    }

    public void setInChianTitle(String inChianTitle) {
        this.inChianTitle = inChianTitle;
    }

    public String getErrortitle() {
        return errortitle;
    }

    public void setErrortitle(String errortitle) {
        this.errortitle = errortitle;
    }

    public String getErrortxt() {
        return errortxt;
    }

    public void setErrortxt(String errortxt) {
        this.errortxt = errortxt;
    }

    public String getExpire() {
        return expire;
    }

    public void setExpire(String expire) {
        this.expire = expire;
    }

    public String getXmlCode() {
        return xmlCode;
    }

    public void setXmlCode(String xmlCode) {
        this.xmlCode = xmlCode;
    }
}
