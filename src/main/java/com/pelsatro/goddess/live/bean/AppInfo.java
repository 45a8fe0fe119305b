/*
 * Plain holder with Lombok-generated getters and setters; it does not extend Model, so it is not
 * Serializable.
 */
package com.pelsatro.goddess.live.bean;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import lombok.Getter;
import lombok.Setter;

/**
 * An installed launcher app.
 */
@Getter
@Setter
public class AppInfo {

    private String appLabel;
    private String packageName;
    private Drawable appIcon;
    private Intent intent;
}
