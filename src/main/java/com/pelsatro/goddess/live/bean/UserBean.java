/*
 * code arrives as text, unlike Parent's int code; the lists stay null when the reply leaves them
 * out.
 */
package com.pelsatro.goddess.live.bean;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * User data: packages and the servers (fips); code is the server's code as text.
 */
@Getter
@Setter
public class UserBean extends Model {

    private String code;
    private List<UserDataBean> userData;
    private List<FipsBean> fips;
}
