/*
 * The times are kept as text; comparing them needs parsing, and the bean does none.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * One programme; startTime and endTime are HH:mm.
 */
@Getter
@Setter
public class EpgDataBean extends Model {

    private String name;
    private String startTime;
    private String endTime;
}
