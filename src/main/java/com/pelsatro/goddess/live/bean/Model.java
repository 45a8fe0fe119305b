package com.pelsatro.goddess.live.bean;

import java.io.Serializable;

/**
 * Base of the beans: they travel in Intent extras and through ObjectOutputStream.
 */
public class Model implements Serializable {
}
