/*
 * Plain Serializable holder with Lombok accessors; every field stays 0 until it is set.
 */
package com.pelsatro.goddess.live.bean;

import lombok.Getter;
import lombok.Setter;

/**
 * Where a channel stands in the channel list.
 */
@Getter
@Setter
public class Page extends Model {

    private int page;
    private int position;
    private int columnArraryId;
    private int number;
    private int columnid;
}
