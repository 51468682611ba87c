/*
 * Holds the logged-in user's union user id, which is empty rather than null until set.
 */
package com.galratro.core.usercenter;

public class UserInfo {
    private String union_user_id = "";

    public String getUnion_user_id() {
        return union_user_id;
    }

    public void setUnion_user_id(String union_user_id) {
        this.union_user_id = union_user_id;
    }
}
