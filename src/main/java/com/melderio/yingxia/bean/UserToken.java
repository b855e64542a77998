/*
 * Holds one login ticket: the user id, the app key used, the access token, and the login and
 * expiry times in seconds. The String getters give "" when unset and both times stay 0 until set,
 * so an unfilled token reads as uid 0 with an empty key and token.
 */
package com.melderio.yingxia.bean;

public class UserToken extends Bean {
    private long uid;                       //用户唯一key
    private String appkey;                  //登录appkey
    private String access_token;            //唯一票据
    private int t_checkin;                  //发起登录时间戳，单位s
    private int t_expire;                   //过期时间戳，单位s

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getAppkey() {
        return appkey!=null?appkey:"";
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getAccess_token() {
        return access_token!=null?access_token:"";
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public int getT_checkin() {
        return t_checkin;
    }

    public void setT_checkin(int t_checkin) {
        this.t_checkin = t_checkin;
    }

    /**
     * Kept as an int count of seconds, like t_checkin, so the two can be subtracted directly; e.g.
     * a checkin of 1000 and an expiry of 8200 give a lifetime of 7200 seconds.
     */
    public int getT_expire() {
        return t_expire;
    }

    public void setT_expire(int t_expire) {
        this.t_expire = t_expire;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("UserToken:[");
        builder.append("uid").append("=").append(getUid()).append(",");
        builder.append("appkey").append("=").append(getAppkey()).append(",");
        builder.append("access_token").append("=").append(getAccess_token()).append(",");
        builder.append("t_checkin").append("=").append(getT_checkin()).append(",");
        builder.append("t_expire").append("=").append(getT_expire());
        builder.append("]");
        return builder.toString();
    }
}
