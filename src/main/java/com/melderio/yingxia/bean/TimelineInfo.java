/*
 * Carries one timeline entry through plain accessors: an id, a type string, a content string and a
 * creation time. Both string getters return an empty string in place of null, so callers can
 * compare or parse them without null checks.
 */
package com.melderio.yingxia.bean;

//我的动态
public class TimelineInfo extends Bean {

    private long id;                        //动态id
    private String content_type;            //类型 publish_article/publish_question/publish_answer
    private String content;                 //内容，ExtraInfo的JSON文本
    private long t_create;                  //创建时间

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent_type() {
        return content_type!=null?content_type:"";
    }

    public void setContent_type(String content_type) {
        this.content_type = content_type;
    }

    public String getContent() {
        // Returns the stored text as it is; no JSON parsing happens here.
        return content!=null?content:"";
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getT_create() {
        return t_create;
    }

    public void setT_create(long t_create) {
        this.t_create = t_create;
    }
}
