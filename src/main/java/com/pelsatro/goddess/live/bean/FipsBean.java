/*
 * The port is text, so callers must parse it before using it as a number.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A stream server address.
 */
@Getter
@Setter
public class FipsBean extends Model {

    private String ip;
    private String port;
    private String type;
}
