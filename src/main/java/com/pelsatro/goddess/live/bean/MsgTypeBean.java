/*
 * No meaning is given here for other type values; callers decide how to treat them.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A push message: type 0, 2 and 3 are notices, 1 runs in the marquee.
 */
@Getter
@Setter
public class MsgTypeBean extends Model {

    private int type;
    private String msg;
}
