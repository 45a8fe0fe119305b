/*
 * Lombok-generated accessors. As a Model, it serializes together with its Page, so Page has to
 * stay Serializable.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * One channel; serialized by FavoriteStore with the page it was played from.
 */
@Getter
@Setter
public class ChannelListBean extends Model {

    private int id;
    private String name;
    private String nameAS;
    private String nameTW;
    private String nameEN;
    private int tvnum;
    private Page page;
    private int resourceId;
    private int comboId;
}
