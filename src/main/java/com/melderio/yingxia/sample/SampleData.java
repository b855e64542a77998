/*
 * Builds fixed sample beans and image URL lists. Every factory method creates new objects and a
 * new list on each call, so a caller may change what it receives without touching other callers'
 * data. The larger factories reuse the smaller ones: answers take users from createUserInfoSimple,
 * images from getWebImageUrls, files from createFileStrings and the linked question from
 * createQuestionInfoSimple. Time fields hold seconds since the epoch, worked out as the clock at
 * call time minus a fixed offset, so each item shows the same age whenever the data is built.
 */
package com.melderio.yingxia.sample;

import com.melderio.yingxia.bean.AnswerComment;
import com.melderio.yingxia.bean.AnswerDraft;
import com.melderio.yingxia.bean.AnswerInfo;
import com.melderio.yingxia.bean.FileInfo;
import com.melderio.yingxia.bean.QuestionDetail;
import com.melderio.yingxia.bean.QuestionInfo;
import com.melderio.yingxia.bean.QuestionInfoSimple;
import com.melderio.yingxia.bean.TopicInfo;
import com.melderio.yingxia.bean.UserInfoOther;
import com.melderio.yingxia.bean.UserInfoSimple;
import com.melderio.yingxia.util.JsonUtils;

import java.util.ArrayList;

/**
 * 测试数据
 */
public class SampleData {

    /**
     * 180 seconds, that is three minutes.
     */
    public static final long TIMEOUT_SECONDS = 180;

    //-------------------------- 云存储 --------------------------//

    public static final String CLOUD_IMAGE_1 = "http://images.example/logo-6-06b07218bb7e9d2a67548d17aaed1f6f.png";
    public static final String CLOUD_IMAGE_2 = "http://images.example/logo-10-105423961c6377f97a4c286921885c9e.jpeg";
    public static final String CLOUD_IMAGE_3 = "http://images.example/logo-17-f2c8fa758c21f0369325e08189dc06a1.png";
    public static final String CLOUD_IMAGE_4 = "http://images.example/logo-36-9aa59334eaaf994131ef9ae37e085af6.jpeg";
    public static final String CLOUD_IMAGE_5 = "http://images.example/logo-44-14f80841e3dbdecbefcaa529ceb7aa3f.jpeg";

    /**
     * 返回云存储数据
     */
    public static ArrayList<String> getCloudImageUrls() {
        // Adds CLOUD_IMAGE_1 to CLOUD_IMAGE_5 in that order.
        ArrayList<String> urls = new ArrayList<>();
        urls.add(CLOUD_IMAGE_1);
        urls.add(CLOUD_IMAGE_2);
        urls.add(CLOUD_IMAGE_3);
        urls.add(CLOUD_IMAGE_4);
        urls.add(CLOUD_IMAGE_5);
        return urls;
    }
    //-------------------------- 测试数据 --------------------------//

    public static final String WEB_IMAGE_1 = "http://img2.imgtn.bdimg.com/it/u=2723258948,3903798772&fm=21&gp=0.jpg";
    public static final String WEB_IMAGE_2 = "http://img5.imgtn.bdimg.com/it/u=602557829,3756750112&fm=21&gp=0.jpg";
    public static final String WEB_IMAGE_3 = "http://img5.imgtn.bdimg.com/it/u=3644305172,1617772681&fm=21&gp=0.jpg";
    public static final String WEB_IMAGE_4 = "http://img2.imgtn.bdimg.com/it/u=1587723452,545866032&fm=21&gp=0.jpg";
    public static final String WEB_IMAGE_5 = "http://img0.imgtn.bdimg.com/it/u=1367397916,2478081728&fm=21&gp=0.jpg";

    public static final String WEB_IMAGE_6 = "http://img5.imgtn.bdimg.com/it/u=3134402416,2547539237&fm=21&gp=0.jpg";
    public static final String WEB_IMAGE_7 = "http://img2.imgtn.bdimg.com/it/u=1339005769,58626049&fm=21&gp=0.jpg";
    public static final String WEB_IMAGE_8 = "http://img0.imgtn.bdimg.com/it/u=838771307,1501559701&fm=21&gp=0.jpg";
    public static final String WEB_IMAGE_9 = "http://img5.imgtn.bdimg.com/it/u=1495393362,1139752865&fm=21&gp=0.jpg";

    /**
     * Only WEB_IMAGE_1 to WEB_IMAGE_5 go into this list; WEB_IMAGE_6 to WEB_IMAGE_9 are not added
     * by any method here.
     */
    public static ArrayList<String> getWebImageUrls() {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(SampleData.WEB_IMAGE_1);
        urls.add(SampleData.WEB_IMAGE_2);
        urls.add(SampleData.WEB_IMAGE_3);
        urls.add(SampleData.WEB_IMAGE_4);
        urls.add(SampleData.WEB_IMAGE_5);
        return urls;
    }

    /**
     * QuestionInfo
     */
    public static ArrayList<QuestionInfo> createQuestionInfos() {
        ArrayList<QuestionInfo> questions = new ArrayList<>();
        QuestionInfo question1 = new QuestionInfo();
        question1.setTitle("问题标题1");
        // currentTimeMillis / 1000 gives seconds; minus 60 * 2 = 120 makes this two minutes old,
        // and the next two are 3 and 5 minutes old, so the list runs newest first.
        question1.setT_create(System.currentTimeMillis() / 1000 - 60 * 2);
        question1.setCount_answer(12);
        questions.add(question1);

        QuestionInfo question2 = new QuestionInfo();
        question2.setTitle("问题标题2");
        question2.setT_create(System.currentTimeMillis() / 1000 - 60 * 3);
        question2.setCount_answer(13);
        questions.add(question2);

        QuestionInfo question3 = new QuestionInfo();
        question3.setTitle("问题标题3");
        question3.setT_create(System.currentTimeMillis() / 1000 - 60 * 5);
        question3.setCount_answer(10);
        questions.add(question3);

        return questions;
    }

    //-------------------------- FileInfo/String --------------------------//

    public static ArrayList<FileInfo> createFileInfos() {
        ArrayList<FileInfo> fileInfos = new ArrayList<>();

        // Three entries for i = 1 to 3: names S50928-1231.pdf to S50928-1233.pdf through %d, sizes
        // 1024 * 10 * i = 10240, 20480 and 30720, all with CLOUD_IMAGE_3 as url.
        for (int i = 1; i <= 3; i++) {
            FileInfo fileInfo = new FileInfo();
            fileInfo.setUrl(CLOUD_IMAGE_3);
            fileInfo.setName(String.format("S50928-123%d.pdf", i));
            fileInfo.setSize(1024 * 10 * i);
            fileInfos.add(fileInfo);
        }
        return fileInfos;
    }

    /**
     * Gives the same three files as createFileInfos, but each one serialized to a JSON string,
     * which is the form setFiles takes on AnswerInfo below.
     */
    public static ArrayList<String> createFileStrings() {
        ArrayList<String> fileStrings = new ArrayList<>();

        for (int i = 1; i <= 3; i++) {

            FileInfo fileInfo = new FileInfo();
            fileInfo.setUrl(CLOUD_IMAGE_3);
            fileInfo.setName(String.format("S50928-123%d.pdf", i));
            fileInfo.setSize(1024 * 10 * i);
            // 将FileInfo转换为字符串
            fileStrings.add(JsonUtils.writeBeanToJson(fileInfo));
        }

        return fileStrings;
    }

    /**
     * 创建topic
     */
    public static TopicInfo createTopicInfo() {
        TopicInfo topic = new TopicInfo();
        // Only this topic gets an id; topics from createTopicInfos and createTopics carry a name
        // only.
        topic.setId(1);
        topic.setName("智能家居");
        return topic;
    }

    /**
     * 创建UserInfo
     */
    public static UserInfoSimple createUserInfoSimple() {
        UserInfoSimple user = new UserInfoSimple();
        user.setUid(6);
        user.setName("Tester");
        user.setNote("This is a note");
        user.setHead_img(CLOUD_IMAGE_1);
        return user;
    }

    /**
     * Same uid, name and head image as createUserInfoSimple, with a different note and a different
     * class.
     */
    public static UserInfoOther createUserInfoOther() {
        UserInfoOther user = new UserInfoOther();
        user.setUid(6);
        user.setName("Tester");
        user.setHead_img(CLOUD_IMAGE_1);
        user.setNote("这是一个简介信息");
        return user;
    }

    /**
     * createQuestionInfoSimple
     */
    public static QuestionInfoSimple createQuestionInfoSimple() {
        QuestionInfoSimple questionInfo = new QuestionInfoSimple();
        questionInfo.setTitle("悬赏智能炒菜机解决婆媳关系紧张");
        questionInfo.setUid(1);
        // 60 * 60 * 24 * 2 = 172800 seconds, so the question is two days old at the time of the
        // call.
        questionInfo.setT_create(System.currentTimeMillis() / 1000 - (60 * 60 * 24 * 2));
        return questionInfo;
    }

    public static QuestionInfo createQuestionInfo() {
        QuestionInfo question = new QuestionInfo();
        question.setTitle("悬赏智能炒菜机解决婆媳关系紧张");
        question.setDesc("有一个智能家居硬件问题，八万重金悬赏产品设计方案，还有广外F4陪伴。\n" +
                "大虾们有兴趣吗？\n" +
                "具体要求：\n" +
                "尺寸<800mm*500mm*400mm\n" +
                "电功率<400W\n" +
                "一小时能炒至少6个菜，自动进料，自动清理。");
        question.setUid(1);
        question.setCount_answer(3);
        question.setCount_follow(157);
        question.setT_create(System.currentTimeMillis() / 1000 - (60 * 60 * 24 * 2));
        return question;
    }

    /**
     * Repeats every field that createQuestionInfo sets and adds the user and the follow flag; the
     * two texts are separate literals, so editing one leaves the other unchanged.
     */
    public static QuestionDetail createQuestionDetail() {
        QuestionDetail question = new QuestionDetail();
        question.setTitle("悬赏智能炒菜机解决婆媳关系紧张");
        question.setDesc("有一个智能家居硬件问题，八万重金悬赏产品设计方案，还有广外F4陪伴。\n" +
                "大虾们有兴趣吗？\n" +
                "具体要求：\n" +
                "尺寸<800mm*500mm*400mm\n" +
                "电功率<400W\n" +
                "一小时能炒至少6个菜，自动进料，自动清理。");
        question.setUid(1);
        question.setCount_answer(3);
        question.setCount_follow(157);
        question.setT_create(System.currentTimeMillis() / 1000 - (60 * 60 * 24 * 2));
        // A new user object from createUserInfoSimple, uid 6, on each call.
        question.setUser(createUserInfoSimple());
        question.setMy_follow(false);
        return question;
    }

    /**
     * Most complete single answer: text, user, five web images, three JSON file strings, counters
     * and the short question it belongs to.
     */
    public static AnswerInfo createAnswerInfo() {
        AnswerInfo answer = new AnswerInfo();
        answer.setUid(6);
        // Two minutes old, 120 seconds before the call.
        answer.setT_create(System.currentTimeMillis() / 1000 - 60 * 2);
        answer.setContent("这是一段用于测试的方案内容这是一段用于测试的方案内容这是一段用于测试的方案内容" +
                "这是一段用于测试的方案内容这是一段用于测试的" +
                "这是一段用于测试的方案内容这是一段用于测试的方案内容这是一段用于测试的方案内容" +
                "这是一段用于测试的方案内容这是一段用于测试的");
        answer.setUser(createUserInfoSimple());
        answer.setImgs(getWebImageUrls());
        answer.setFiles(createFileStrings());
        answer.setCount_praise(0);
        answer.setCount_comment(4);
        // The linked question is the short form, two days old, so the answer is newer than its
        // question.
        answer.setQuestion(createQuestionInfoSimple());
        return answer;
    }

    public static ArrayList<TopicInfo> createTopicInfos() {
        ArrayList<TopicInfo> topics = new ArrayList<>();

        TopicInfo topic = new TopicInfo();
        topic.setName("智能家居");
        topics.add(topic);

        TopicInfo topic1 = new TopicInfo();
        topic1.setName("设计方案");
        topics.add(topic1);

        TopicInfo topic2 = new TopicInfo();
        topic2.setName("智能厨房");
        topics.add(topic2);

        return topics;
    }

    /**
     * Same three names in the same order as createTopicInfos, as plain strings.
     */
    public static ArrayList<String> createTopicNames() {
        ArrayList<String> topics = new ArrayList<>();
        topics.add("智能家居");
        topics.add("设计方案");
        topics.add("智能厨房");
        return topics;
    }

    /**
     * AnswerInfo列表
     */
    public static ArrayList<AnswerInfo> createAnswerInfos() {
        ArrayList<AnswerInfo> answers = new ArrayList<>();

        // The three answers differ in attachments: the first has neither images nor files, the
        // second adds the five web images, the third adds images and the three file strings.
        AnswerInfo answer = new AnswerInfo();
        answer.setUid(1);
        answer.setT_create(System.currentTimeMillis() / 1000 - 60 * 2);
        answer.setContent("这是一段用于测试的方案内容这是一段用于测试的方案内容这是一段用于测试的方案内容" +
                "这是一段用于测试的方案内容这是一段用于测试的");
        answer.setUser(createUserInfoSimple());
        answer.setCount_praise(122);

        answers.add(answer);

        AnswerInfo answer1 = new AnswerInfo();
        answer1.setUid(2);
        // Ages are 2, 20 and 30 minutes across the three answers, so the list runs newest first.
        answer1.setT_create(System.currentTimeMillis() / 1000 - 60 * 20);
        answer1.setContent("这是一段用于测试的方案内容这是一段用于测试的方案内容这是一段用于测试的方案内容" +
                "这是一段用于测试的方案内容这是一段用于测试的");
        answer1.setImgs(getWebImageUrls());
        answer1.setUser(createUserInfoSimple());
        answer1.setCount_praise(122);

        answers.add(answer1);

        AnswerInfo answer2 = new AnswerInfo();
        answer2.setUid(3);
        answer2.setT_create(System.currentTimeMillis() / 1000 - 60 * 30);
        answer2.setContent("这是一段用于测试的方案内容这是一段用于测试的方案内容这是一段用于测试的方案内容" +
                "这是一段用于测试的方案内容这是一段用于测试的");
        answer2.setImgs(getWebImageUrls());
        answer2.setUser(createUserInfoSimple());
        answer2.setCount_praise(122);
        answer2.setFiles(createFileStrings());

        answers.add(answer2);

        return answers;
    }

    /**
     * AnswerDraft列表
     */
    public static ArrayList<AnswerDraft> createAnswerDrafts() {
        ArrayList<AnswerDraft> drafts = new ArrayList<>();

        // Drafts store their time in T rather than T_create; the three are 2, 20 and 45 minutes
        // old and point at question ids 1 to 3.
        AnswerDraft draft = new AnswerDraft();
        draft.setQuestion_id(1);
        draft.setQuestion_title("智能家居养老");
        draft.setContent("这是草稿内容1");
        draft.setT(System.currentTimeMillis() / 1000 - 60 * 2);

        drafts.add(draft);

        AnswerDraft draft1 = new AnswerDraft();
        draft1.setQuestion_id(2);
        draft1.setQuestion_title("服务机器人");
        draft1.setContent("这是草稿内容2");
        draft1.setT(System.currentTimeMillis() / 1000 - 60 * 20);

        drafts.add(draft1);

        AnswerDraft draft2 = new AnswerDraft();
        draft2.setQuestion_id(3);
        draft2.setQuestion_title("工业机器人");
        draft2.setContent("这是草稿内容3");
        draft2.setT(System.currentTimeMillis() / 1000 - 60 * 45);

        drafts.add(draft2);

        return drafts;
    }

    /**
     * AnswerComment列表
     */
    public static ArrayList<AnswerComment> createAnswerComments() {
        ArrayList<AnswerComment> comments = new ArrayList<>();

        // Four comments for i = 1 to 4, all with id 1 and uid 6; content ends with the index, and
        // t_create goes back i * 3600 seconds, so they are 1 to 4 hours old, oldest last.
        for (int i = 1; i <= 4; i++) {
            AnswerComment comment = new AnswerComment();
            comment.setId(1);
            comment.setUid(6);
            comment.setContent("评论内容" + i);
            // Each comment gets its own new user object rather than a shared one.
            comment.setUser(createUserInfoSimple());
            comment.setT_create(System.currentTimeMillis() / 1000 - i * 60 * 60);
            comments.add(comment);
        }

        return comments;
    }

    /**
     * Topic列表
     */
    public static ArrayList<TopicInfo> createTopics() {
        ArrayList<TopicInfo> topics = new ArrayList<>();

        // One hundred topics named 标签1 to 标签100, appended in ascending order, with names only and
        // no id.
        for (int i = 1; i <= 100; i++) {
            TopicInfo topic = new TopicInfo();
            topic.setName("标签" + i);
            topics.add(topic);
        }

        return topics;
    }
}
