/*
 * Plain Serializable pair with Lombok accessors; code is kept as text.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * A version entry of a push reply.
 */
@Getter
@Setter
public class VerlitsBean extends Model {

    private String name;
    private String code;
}
