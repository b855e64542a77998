/*
 * Holds a topic's id and name, plus counts of new questions and new articles, through plain
 * getters and setters. Only the name getter swaps null for an empty string; the numeric fields
 * stay 0 until set.
 */
package com.melderio.yingxia.bean;

//话题
public class TopicInfo extends Bean {

    private long id;                        //话题id
    private String name;                    //话题名称
    private long count_new_question;        //新问题数
    private long count_new_article;         //新帖子数

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name!=null?name:"";
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCount_new_question() {
        return count_new_question;
    }

    public void setCount_new_question(long count_new_question) {
        this.count_new_question = count_new_question;
    }

    public long getCount_new_article() {
        return count_new_article;
    }

    public void setCount_new_article(long count_new_article) {
        this.count_new_article = count_new_article;
    }
}
