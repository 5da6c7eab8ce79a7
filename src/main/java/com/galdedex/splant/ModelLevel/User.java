/*
 * Holds the signed-in user as the server sent it. Only sex, nickname and birthday have setters, so
 * they are the only fields the app can change in place.
 */
package com.galdedex.splant.ModelLevel;

/**
 * The signed-in user, as the server sends it.
 */
@SuppressWarnings("unused")
public class User {

    /**
     * There is no setter, so the id stays as received.
     */
    private int userid;
    /** 1 man, otherwise woman. */
    private int sex;
    private String avatar;
    private String nickname;
    private String mobile;
    /** yyyy-MM-dd, or yyyyMMdd. */
    private String birthday;
    private String vantages;
    private String shoppingurl;

    public int getUserid() {
        return userid;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public int getSex() {
        return sex;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getNickname() {
        return nickname;
    }

    public String getMobile() {
        return mobile;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Either format can come back, so callers must accept both.
     */
    public String getBirthday() {
        return birthday;
    }

    public String getVantages() {
        return vantages;
    }

    public String getShoppingurl() {
        return shoppingurl;
    }
}
