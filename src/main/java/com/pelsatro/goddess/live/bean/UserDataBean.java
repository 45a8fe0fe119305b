/*
 * Lombok's @Getter and @Setter generate the accessors for every field here. The JSON keys pk_id,
 * pk_name, use_time and pk_pwd fill fields with different Java names.
 */
package com.pelsatro.goddess.live.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UserDataBean extends Model {

    @SerializedName("pk_id")
    private int comboId;
    @SerializedName("pk_name")
    private String comboName;
    @SerializedName("use_time")
    private int userTime;
    @SerializedName("pk_pwd")
    private String comboPass;
    /**
     * No annotation, so this field is filled from a JSON key spelled groud, exactly as the field
     * is named.
     */
    private List<GroudBean> groud;

    /**
     * comboPass is left out of this text, and comboId is printed inside quotes even though it is
     * an int.
     */
    @Override
    public String toString() {
        return "UserDataBean{" +
                "comboId='" + comboId + '\'' +
                ", comboName='" + comboName + '\'' +
                ", userTime=" + userTime +
                ", groud=" + groud +
                '}';
    }
}
