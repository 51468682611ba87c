package com.galratro.core.usercenter;

/**
 * Holds the logged-in user. The sign-in service fills its UserInfo; before that it is empty.
 */
public class UserManager {
    private static final UserManager INSTANCE = new UserManager();
    private final UserInfo mUserInfo = new UserInfo();

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public UserInfo getUserInfo() {
        return mUserInfo;
    }
}
