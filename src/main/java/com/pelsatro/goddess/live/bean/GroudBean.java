/*
 * channelBean stays null until the group's channels are fetched and set through the Lombok setter.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A channel group of a package, with its channels once fetched.
 */
@Getter
@Setter
public class GroudBean extends Model {

    private int resourceId;
    private String resourceName;
    private String groudPass;
    private ChannelBean channelBean;
}
