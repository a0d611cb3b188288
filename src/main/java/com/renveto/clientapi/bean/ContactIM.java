/*
 * Holds a contact's handles, one String per messaging service, each null until set. Unknown keys
 * in incoming JSON are ignored, so a key with no matching property is dropped instead of failing
 * the read.
 */
package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactIM {

    protected String aim;
    protected String windowslive;
    protected String yahoo;
    protected String skype;
    protected String qq;
    protected String hangout;
    protected String icq;
    protected String jabber;
    protected String custom;
    protected String googletalk;
    protected String gadugadu;
    protected String msn;
    protected String facebook;

    public String getAim() {
        return aim;
    }

    public void setAim(String aim) {
        this.aim = aim;
    }

    public String getWindowslive() {
        return windowslive;
    }

    public void setWindowslive(String windowslive) {
        this.windowslive = windowslive;
    }

    public String getYahoo() {
        return yahoo;
    }

    public void setYahoo(String yahoo) {
        this.yahoo = yahoo;
    }

    public String getSkype() {
        return skype;
    }

    public void setSkype(String skype) {
        this.skype = skype;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public String getHangout() {
        return hangout;
    }

    public void setHangout(String hangout) {
        this.hangout = hangout;
    }


    public String getIcq() {
        return icq;
    }

    public void setIcq(String icq) {
        this.icq = icq;
    }

    public String getJabber() {
        return jabber;
    }

    public void setJabber(String jabber) {
        this.jabber = jabber;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String getGoogletalk() {
        return googletalk;
    }

    public void setGoogletalk(String googletalk) {
        this.googletalk = googletalk;
    }

    public String getGadugadu() {
        return gadugadu;
    }

    public void setGadugadu(String gadugadu) {
        this.gadugadu = gadugadu;
    }

    public String getMsn() {
        return msn;
    }

    public void setMsn(String msn) {
        this.msn = msn;
    }


    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    /**
     * Lists all thirteen fields in declaration order, printing "null" for each unset one.
     */
    @Override
    public String toString() {
        return "ContactIM [aim=" + aim + ", windowslive=" + windowslive
                + ", yahoo=" + yahoo + ", skype=" + skype + ", qq=" + qq
                + ", hangout=" + hangout + ", icq=" + icq
                + ", jabber=" + jabber + ", custom=" + custom
                + ", googletalk=" + googletalk + ", gadugadu=" + gadugadu
                + ", msn=" + msn + ", facebook=" + facebook + "]";
    }

}
