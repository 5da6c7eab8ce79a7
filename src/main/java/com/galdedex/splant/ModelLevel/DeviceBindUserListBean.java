/*
 * Holds the server's list of users bound to a device. There are only getters, so each value is
 * read exactly as it was filled in from the answer.
 */
package com.galdedex.splant.ModelLevel;

import java.util.List;

/**
 * Answer of getDeviceBindUserId: the users bound to a device, the main controller first.
 */
@SuppressWarnings("unused")
public class DeviceBindUserListBean {

    private List<DeviceBindUserInfo> deviceBindUserInfo;

    /**
     * Returns the held list itself, or null when the answer had none.
     */
    public List<DeviceBindUserInfo> getDeviceBindUserInfo() {
        return deviceBindUserInfo;
    }

    public static class DeviceBindUserInfo {
        private int userid;
        private String avatar;
        private String nickname;

        public int getUserid() {
            return userid;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
