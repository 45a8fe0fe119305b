/*
 * One reply shape shared by several requests: each request fills only the fields it sends, and the
 * rest stay null after Gson parsing.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * Handshake, login, register and recharge results; put into Intents.
 */
@Getter
@Setter
public class Datas extends Model {

    private String token;
    private String agreed;
    private String appurl;
    private String appver;
    private String apptype;
    private String rsaUpdate;
    private String commToken;
    private String commString;
    private String feature;
    private String dataCode;
    private String msg;
    /**
     * User is also a Model, so it serializes along with the rest.
     */
    private User user;
}
