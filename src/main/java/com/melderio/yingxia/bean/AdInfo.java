/*
 * Holds one home-page ad: the target id, the ad type and the image; the image getter returns an
 * empty string when no image is set.
 */
package com.melderio.yingxia.bean;

//首页广告
public class AdInfo extends Bean {

    private long ad_id;                     //目标id
    private int ad_type;                    //类型 1推广文章 2圈子 3帖子
    private String img_head;                //广告图片

    public long getAd_id() {
        return ad_id;
    }

    public void setAd_id(long ad_id) {
        this.ad_id = ad_id;
    }

    public int getAd_type() {
        return ad_type;
    }

    public void setAd_type(int ad_type) {
        this.ad_type = ad_type;
    }

    public String getImg_head() {
        // An unset image comes back as "", so callers need no null check.
        return img_head!=null?img_head:"";
    }

    public void setImg_head(String img_head) {
        this.img_head = img_head;
    }
}
