// Stand-in for the app's server: its in-memory data (users, questions, communities, chat, projects,
// uploads) and the JSON views of it that the app's beans read (field names as in the app's bean/*.java).
// Levels: a user's point is 10 for each question, answer and post of theirs there is; the level is
// 1 + point / 30, at most 6 (computed by point() and level(); a rise is pushed as user_level_up).
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

final class Model {
    private static final com.fasterxml.jackson.databind.ObjectMapper JSON = new com.fasterxml.jackson.databind.ObjectMapper();

    // ---------------------------------------------------------------- entities

    static final class User {
        long uid;
        String phone = "", phoneCountry = "86", secret = "", name = "", note = "", intro = "", headImg = "";
        String company = "", position = "", wxOpenid = "", wxUnionid = "";
        List<String> introImgs = new ArrayList<>();
        int sex;
        long tCreate;
    }

    static final class Token {
        String token;
        long uid, tCheckin, tExpire;
    }

    static final class Topic {
        long id, tCreate;
        String name;
        /** follower uid -> {last question id seen, last article id seen} */
        final Map<Long, long[]> followers = new LinkedHashMap<>();
    }

    static final class Question {
        long id, uid, tCreate, tLatestAnswer;
        String title = "", desc = "";
        List<String> imgs = new ArrayList<>(), topics = new ArrayList<>();
        /** follower uid -> last answer id seen */
        final Map<Long, Long> followers = new LinkedHashMap<>();
    }

    static final class Answer {
        long id, questionId, uid, tCreate;
        String content = "";
        List<String> imgs = new ArrayList<>(), files = new ArrayList<>();
        final Set<Long> praises = new LinkedHashSet<>();
    }

    static final class Comment { // answer comments and article comments
        long id, parentId, uid, replyTo, tCreate;
        String content = "";
    }

    static final class Community {
        long cid, uid, tCreate;
        String name = "", note = "", intro = "", headImg = "";
        List<String> introImgs = new ArrayList<>();
        /** member uid -> last article id seen, in joining order */
        final Map<Long, Long> members = new LinkedHashMap<>();
    }

    static final class Article {
        long id, cid, uid, top, tCreate;
        String content = "";
        List<String> imgs = new ArrayList<>(), topics = new ArrayList<>();
        final Set<Long> praises = new LinkedHashSet<>();
    }

    static final class Favorite {
        final String type; // "article" or "answer"
        final long id;

        Favorite(String type, long id) {
            this.type = type;
            this.id = id;
        }
    }

    static final class Timeline {
        long id, uid, refId, tCreate;
        String contentType, content;
    }

    /** One conversation between two users (feed_type chat_friend). */
    static final class Pair {
        String channelId;
        long a, b;
        final Set<Long> senders = new LinkedHashSet<>();
        final Map<Long, Long> tHello = new HashMap<>();
    }

    static final class Feed {
        long owner, feedId, latestSender, tLatest, countNew;
        String feedType = "chat_friend", channelId, latestMessage = "";
    }

    static final class Message {
        long id, fromUid, toUid, t, tFile, size;
        String channelId, messageType, content = "", filename = "";
        int contentType;
    }

    static final class Project {
        long id, creatorUid, partyA, partyB, tCreate;
        String name = "", desc = "", deadline = "";
        int accepted, stage;
    }

    static final class Upload {
        final byte[] bytes;
        final String contentType, filename;

        Upload(byte[] bytes, String contentType, String filename) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.filename = filename;
        }
    }

    // ---------------------------------------------------------------- tables

    long nextUid = 1000, nextId = 0;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Token> tokens = new HashMap<>();
    /** phone -> code waiting to be used; smsLog keeps the last code sent to each phone */
    final Map<String, String> smsCodes = new HashMap<>(), smsLog = new HashMap<>();
    final Map<String, Topic> topicsByName = new LinkedHashMap<>();
    final Map<Long, Topic> topics = new LinkedHashMap<>();
    final Map<Long, Question> questions = new LinkedHashMap<>();
    final Map<Long, Answer> answers = new LinkedHashMap<>();
    final Map<Long, Comment> answerComments = new LinkedHashMap<>();
    final Map<Long, Community> communities = new LinkedHashMap<>();
    final Map<Long, Article> articles = new LinkedHashMap<>();
    final Map<Long, Comment> articleComments = new LinkedHashMap<>();
    final Map<Long, List<Favorite>> favorites = new HashMap<>();
    final List<Timeline> timelines = new ArrayList<>();
    final Map<String, Pair> pairs = new HashMap<>();
    final Map<Long, Map<String, Feed>> feeds = new HashMap<>();
    final Map<Long, Message> messages = new LinkedHashMap<>();
    /** uid -> about-me messages (comment, reply, praise, invite_question) */
    final Map<Long, List<Message>> aboutMe = new HashMap<>();
    final Map<Long, Set<Long>> blocks = new HashMap<>();
    final Map<Long, Project> projects = new LinkedHashMap<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Long> upTokens = new HashMap<>();
    // from the data file
    final List<Map<String, Object>> ads = new ArrayList<>();
    final Map<Long, Map<String, Object>> adArticles = new LinkedHashMap<>();
    Map<String, Object> version;

    long newId() {
        return ++nextId;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // ---------------------------------------------------------------- lookups

    User user(long uid) {
        User u = users.get(uid);
        if (u == null) {
            throw new ReplacementServer.ApiError(10101);
        }
        return u;
    }

    User userByPhone(String phone) {
        for (User u : users.values()) {
            if (!u.phone.isEmpty() && u.phone.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    Question question(long id) {
        Question q = questions.get(id);
        if (q == null) {
            throw new ReplacementServer.ApiError(10803);
        }
        return q;
    }

    Answer answer(long id) {
        Answer a = answers.get(id);
        if (a == null) {
            throw new ReplacementServer.ApiError(10802);
        }
        return a;
    }

    Community community(long cid) {
        Community c = communities.get(cid);
        if (c == null) {
            throw new ReplacementServer.ApiError(10202);
        }
        return c;
    }

    Article article(long id) {
        Article a = articles.get(id);
        if (a == null) {
            throw new ReplacementServer.ApiError(10301);
        }
        return a;
    }

    Project project(long id) {
        Project p = projects.get(id);
        if (p == null) {
            throw new ReplacementServer.ApiError(10702);
        }
        return p;
    }

    Topic topicNamed(String name) {
        Topic t = topicsByName.get(name);
        if (t == null) {
            t = new Topic();
            t.id = newId();
            t.name = name;
            t.tCreate = now();
            topicsByName.put(name, t);
            topics.put(t.id, t);
        }
        return t;
    }

    List<Answer> answersOf(long questionId) {
        return filter(answers.values(), a -> a.questionId == questionId);
    }

    long countAnswerComments(long answerId) {
        return answerComments.values().stream().filter(c -> c.parentId == answerId).count();
    }

    long countArticleComments(long articleId) {
        return articleComments.values().stream().filter(c -> c.parentId == articleId).count();
    }

    boolean isFavorite(long uid, String type, long id) {
        for (Favorite f : favorites.getOrDefault(uid, Collections.emptyList())) {
            if (f.type.equals(type) && f.id == id) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- list helpers

    static <T> List<T> filter(Iterable<T> items, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T t : items) {
            if (keep.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** Newest first by id. */
    static <T> List<T> newestFirst(List<T> items, ToLongFunction<T> id) {
        List<T> out = new ArrayList<>(items);
        out.sort((x, y) -> Long.compare(id.applyAsLong(y), id.applyAsLong(x)));
        return out;
    }

    /** Page `page` (1-based) of `count` rows. */
    static <T> List<T> page(List<T> all, int page, int count) {
        int from = (int) Math.min((long) (page - 1) * count, all.size());
        return all.subList(from, Math.min(from + count, all.size()));
    }

    static int totalPage(int total, int count) {
        return (total + count - 1) / count;
    }

    /** Rows (newest first) with id < before_id (0 = from the newest), at most count; adds has_more. */
    static <T> List<T> cursor(List<T> newestFirst, ToLongFunction<T> id, long beforeId, int count, Map<String, Object> out) {
        List<T> older = beforeId > 0 ? filter(newestFirst, t -> id.applyAsLong(t) < beforeId) : newestFirst;
        List<T> rows = older.subList(0, Math.min(count, older.size()));
        out.put("has_more", older.size() > rows.size());
        return rows;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static boolean contains(String text, String keyword) {
        return text != null && keyword != null && !keyword.isEmpty() && text.toLowerCase().contains(keyword.toLowerCase());
    }

    // ---------------------------------------------------------------- views (JSON of the app's beans)

    /** UserInfo: the own profile, phone and WeChat ids included. */
    Map<String, Object> userInfo(User u) {
        Map<String, Object> o = userOther(u);
        o.put("phone_country", u.phoneCountry);
        o.put("phone", u.phone);
        o.put("wx_openid", u.wxOpenid);
        o.put("wx_unionid", u.wxUnionid);
        return o;
    }

    /** UserInfoOther: another user's profile. */
    Map<String, Object> userOther(User u) {
        long countQuestion = questions.values().stream().filter(q -> q.followers.containsKey(u.uid)).count();
        long countTopic = topics.values().stream().filter(t -> t.followers.containsKey(u.uid)).count();
        return obj("uid", u.uid, "name", u.name, "note", u.note, "intro", u.intro, "intro_imgs", u.introImgs,
                "head_img", u.headImg, "sex", u.sex, "level", level(u.uid), "point", point(u.uid), "company", u.company,
                "position", u.position, "count_question", countQuestion, "count_topic", countTopic,
                "count_community", countCommunity(u.uid));
    }

    long point(long uid) {
        return 10 * (questions.values().stream().filter(q -> q.uid == uid).count()
                + answers.values().stream().filter(a -> a.uid == uid).count()
                + articles.values().stream().filter(a -> a.uid == uid).count());
    }

    long level(long uid) {
        return Math.min(6, 1 + point(uid) / 30);
    }

    long countCommunity(long uid) {
        return communities.values().stream().filter(c -> c.members.containsKey(uid)).count();
    }

    /** UserInfoSimple. */
    Map<String, Object> simple(long uid) {
        User u = users.get(uid);
        if (u == null) {
            return null;
        }
        return obj("uid", u.uid, "name", u.name, "note", u.note, "head_img", u.headImg, "level", level(u.uid));
    }

    List<Map<String, Object>> simples(Iterable<Long> uids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (long uid : uids) {
            Map<String, Object> s = simple(uid);
            if (s != null) {
                out.add(s);
            }
        }
        return out;
    }

    Map<String, Object> userToken(Token t) {
        return obj("uid", t.uid, "appkey", "10001", "access_token", t.token, "t_checkin", t.tCheckin, "t_expire", t.tExpire);
    }

    /** TopicInfo for a viewer: new questions / articles under the topic since the viewer last looked. */
    Map<String, Object> topicInfo(Topic t, long viewer) {
        long newQ = 0, newA = 0;
        long[] seen = t.followers.get(viewer);
        if (seen != null) {
            newQ = questions.values().stream().filter(q -> q.id > seen[0] && q.uid != viewer && q.topics.contains(t.name)).count();
            newA = articles.values().stream().filter(a -> a.id > seen[1] && a.uid != viewer && a.topics.contains(t.name)).count();
        }
        return obj("id", t.id, "name", t.name, "count_new_question", newQ, "count_new_article", newA);
    }

    /** QuestionInfo for a viewer. */
    Map<String, Object> questionInfo(Question q, long viewer) {
        List<Answer> as = answersOf(q.id);
        long countNew = 0;
        Long seen = q.followers.get(viewer);
        if (seen != null) {
            countNew = as.stream().filter(a -> a.id > seen && a.uid != viewer).count();
        }
        return obj("id", q.id, "title", q.title, "desc", q.desc, "uid", q.uid, "count_follow", (long) q.followers.size(),
                "count_answer", (long) as.size(), "t_latest_answer", q.tLatestAnswer, "t_create", q.tCreate,
                "count_new_answer", countNew);
    }

    /** QuestionDetail for a viewer. */
    Map<String, Object> questionDetail(Question q, long viewer) {
        Map<String, Object> o = questionInfo(q, viewer);
        o.put("imgs", q.imgs);
        o.put("topics", q.topics);
        o.put("user", simple(q.uid));
        o.put("my_follow", q.followers.containsKey(viewer));
        return o;
    }

    /** AnswerInfo for a viewer; `files` are the FileInfo JSON texts as the client sent them. */
    Map<String, Object> answerInfo(Answer a, long viewer) {
        Question q = questions.get(a.questionId);
        Map<String, Object> qs = q == null ? obj("id", a.questionId, "title", "", "uid", 0L, "t_create", 0L)
                : obj("id", q.id, "title", q.title, "uid", q.uid, "t_create", q.tCreate);
        return obj("id", a.id, "question_id", a.questionId, "uid", a.uid, "content", a.content, "imgs", a.imgs,
                "count_praise", (long) a.praises.size(), "count_comment", countAnswerComments(a.id), "files", a.files,
                "video", "", "is_old", 0, "t_create", a.tCreate, "user", simple(a.uid), "question", qs,
                "my_praise", a.praises.contains(viewer), "my_favorite", isFavorite(viewer, "answer", a.id));
    }

    /** AnswerComment / ArticleComment (parentKey = answer_id or article_id). */
    Map<String, Object> comment(Comment c, String parentKey, Map<Long, Comment> table) {
        Comment replied = c.replyTo > 0 ? table.get(c.replyTo) : null;
        return obj("id", c.id, parentKey, c.parentId, "uid", c.uid, "reply_to", c.replyTo, "content", c.content,
                "t_create", c.tCreate, "user", simple(c.uid), "reply_to_user", replied == null ? null : simple(replied.uid));
    }

    /** CommunityInfo for a viewer: count_new_article = posts by others since the viewer last opened it. */
    Map<String, Object> communityInfo(Community c, long viewer) {
        long countNew = 0;
        Long seen = c.members.get(viewer);
        if (seen != null) {
            countNew = articles.values().stream().filter(a -> a.cid == c.cid && a.id > seen && a.uid != viewer).count();
        }
        return obj("cid", c.cid, "name", c.name, "note", c.note, "intro", c.intro, "introimgs", c.introImgs,
                "head_img", c.headImg, "uid", c.uid, "count_member", (long) c.members.size(), "count_new_article", countNew);
    }

    /** Article for a viewer. */
    Map<String, Object> article(Article a, long viewer) {
        Community c = communities.get(a.cid);
        return obj("id", a.id, "cid", a.cid, "uid", a.uid, "top", a.top, "content", a.content,
                "count_comment", countArticleComments(a.id), "count_praise", (long) a.praises.size(), "t_create", a.tCreate,
                "imgs", a.imgs, "topics", a.topics, "video", "", "user", simple(a.uid),
                "from_community", c == null ? null : communityInfo(c, viewer), "my_praise", a.praises.contains(viewer),
                "my_favorite", isFavorite(viewer, "article", a.id));
    }

    Map<String, Object> message(Message msg) {
        return obj("id", msg.id, "channel_id", msg.channelId, "from_uid", msg.fromUid, "to_uid", msg.toUid,
                "message_type", msg.messageType, "content_type", msg.contentType, "content", msg.content, "t", msg.t,
                "status", 0, "filename", msg.filename, "t_file", msg.tFile, "size", msg.size, "from_user", simple(msg.fromUid));
    }

    Map<String, Object> feed(Feed f) {
        if (f == null) {
            return null;
        }
        return obj("uid", f.owner, "feed_type", f.feedType, "feed_id", f.feedId, "channel_id", f.channelId,
                "latest_message", f.latestMessage, "latest_message_sender", f.latestSender, "t_latest_message", f.tLatest,
                "count_new", f.countNew, "friend", simple(f.feedId));
    }

    Map<String, Object> project(Project p, long viewer) {
        return obj("id", p.id, "name", p.name, "desc", p.desc, "deadline", p.deadline, "creator_uid", p.creatorUid,
                "accepted", p.accepted, "partya_uid", p.partyA, "partyb_uid", p.partyB, "partya_user", simple(p.partyA),
                "partyb_user", simple(p.partyB), "stage", p.stage, "t_create", p.tCreate,
                "my_party", viewer == p.partyA ? "a" : "b");
    }

    static Map<String, Object> timeline(Timeline t) {
        return obj("id", t.id, "content_type", t.contentType, "content", t.content, "t_create", t.tCreate);
    }

    // ---------------------------------------------------------------- records made as side effects

    /** ExtraInfo JSON text {type, id, title, subtitle, img, extra}. */
    static String extraInfo(String type, long id, String title, String subtitle, String img, String extra) {
        Map<String, Object> o = obj("type", type, "id", id, "title", title, "subtitle", subtitle, "img", img, "extra", extra);
        try {
            return JSON.writeValueAsString(o);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void addTimeline(long uid, String contentType, long refId, String content) {
        Timeline t = new Timeline();
        t.id = newId();
        t.uid = uid;
        t.contentType = contentType;
        t.refId = refId;
        t.content = content;
        t.tCreate = now();
        timelines.add(t);
    }

    void removeTimeline(String contentType, long refId) {
        timelines.removeIf(t -> t.contentType.equals(contentType) && t.refId == refId);
    }

    /** An about-me message (ChatMessage, content_type 5 with ExtraInfo) for `to`. Returns its id. */
    long addAboutMe(long to, long from, String extraInfoJson) {
        Message msg = new Message();
        msg.id = newId();
        msg.channelId = "aboutme:" + to;
        msg.messageType = "aboutme";
        msg.fromUid = from;
        msg.toUid = to;
        msg.contentType = 5;
        msg.content = extraInfoJson;
        msg.t = now();
        aboutMe.computeIfAbsent(to, k -> new ArrayList<>()).add(msg);
        return msg.id;
    }

    static String firstOr(List<String> list, String def) {
        return list.isEmpty() ? def : list.get(0);
    }

    static String shorten(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max) + "…";
    }
}
