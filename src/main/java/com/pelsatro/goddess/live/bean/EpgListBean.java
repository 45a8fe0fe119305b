/*
 * Extends Model and holds a filmid, a p2p string and the epg list of EpgDataBean entries. It is
 * the payload that EpgBean keeps in its list field.
 */
package com.pelsatro.goddess.live.bean;

import java.util.List;

public class EpgListBean extends Model {

    private String filmid;
    private String p2p;
    /**
     * May be null if never set; callers iterating it need to check.
     */
    private List<EpgDataBean> epg;

    public String getP2p() {
        return p2p;
    }

    public void setP2p(String p2p) {
        this.p2p = p2p;
    }

    public String getFilmid() {
        return filmid;
    }

    public void setFilmid(String filmid) {
        this.filmid = filmid;
    }

    public List<EpgDataBean> getEpg() {
        return epg;
    }

    public void setEpg(List<EpgDataBean> epg) {
        this.epg = epg;
    }
}
