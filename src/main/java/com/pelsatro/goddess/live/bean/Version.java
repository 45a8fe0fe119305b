/*
 * code is text; VersionCheckRequest posts it as the version form field.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * The app's version name and code.
 */
@Getter
@Setter
public class Version extends Model {

    private String name;
    private String code;
}
