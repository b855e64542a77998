/*
 * Key names for question fields; the id key here is question_id, not the id or cid used by the
 * other key classes.
 */
package com.melderio.yingxia.user.keys;

public class QuestionKeys {
    public final static String questionId = "question_id";
    public final static String questionTitle = "question_title";
    public final static String content = "content";
    public final static String imgs = "imgs";
    public final static String video = "video";
    public final static String files = "files";
    public final static String time = "t";
}
