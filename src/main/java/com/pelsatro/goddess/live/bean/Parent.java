/*
 * Gson fills it from every reply; an absent code stays 0, so it never equals 2000.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * The envelope of every reply: code, the data code (often AES-encrypted JSON) and a message.
 */
@Getter
@Setter
public class Parent extends Model {

    private int code;
    private String dataCode;
    private String msg;
}
