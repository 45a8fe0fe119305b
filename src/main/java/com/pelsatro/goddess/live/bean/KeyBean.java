/*
 * code is text, so success checks compare it with the string "0", not with a number.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * The public key update reply; code "0" is success.
 */
@Getter
@Setter
public class KeyBean extends Model {

    private String code;
    private String publicKey;
}
