/*
 * For the object to serialize, the List it holds and each Bindpklist in that List must be
 * Serializable too.
 */
package com.pelsatro.goddess.live.bean;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The saved account; FavoriteStore serializes it.
 */
@Getter
@Setter
public class User extends Model {

    private String userID;
    private String password;
    private String alias;
    private List<Bindpklist> bindpklist;
}
