// Stand-in for the app's server: questions, answers, answer comments, praise, follows, invitations
// and topics (a topic is created when a question or a post names it).
package server;

import server.Model.Answer;
import server.Model.Comment;
import server.Model.Question;
import server.Model.Topic;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static server.Model.obj;

final class QuestionRoutes {
    private final ReplacementServer s;
    private final Model m;

    QuestionRoutes(ReplacementServer s) {
        this.s = s;
        m = s.m;
        s.route("/question/add", true, this::add);
        s.route("/question/update", true, this::update);
        s.route("/question/delete", true, this::delete);
        s.route("/question/detail", true, this::detail);
        s.route("/question/list", true, this::list);
        s.route("/question/invite", true, this::invite);
        s.route("/question/follow", true, this::follow);
        s.route("/question/myfollow", true, r -> followed(r, r.uid, false));
        s.route("/question/userfollow", true, r -> followed(r, r.needLong("user_id"), true));
        s.route("/question/follow/users", true, this::followers);
        s.route("/question/answer/add", true, this::addAnswer);
        s.route("/question/answer/update", true, this::updateAnswer);
        s.route("/question/answer/delete", true, this::deleteAnswer);
        s.route("/question/answer/detail", true, this::answerDetail);
        s.route("/question/answer/list", true, this::answerList);
        s.route("/question/answer/praise", true, this::praise);
        s.route("/question/answer/comment/list", true, this::comments);
        s.route("/question/answer/comment/add", true, this::addComment);
        s.route("/question/answer/comment/del", true, this::deleteComment);
        s.route("/topic/search", true, this::searchTopics);
        s.route("/topic/follow", true, this::followTopic);
        s.route("/topic/myfollow", true, r -> followedTopics(r, r.uid, false));
        s.route("/topic/userfollow", true, r -> followedTopics(r, r.needLong("user_id"), true));
        s.route("/topic/info", true, this::topicInfo);
        s.route("/topic/question/list", true, this::topicQuestions);
        s.route("/topic/article/list", true, this::topicArticles);
    }

    // ---------------------------------------------------------------- questions

    private Map<String, Object> add(Req r) {
        Question q = new Question();
        q.id = m.newId();
        q.uid = r.uid;
        q.title = r.need("title").trim();
        q.desc = r.str("desc", "");
        q.tCreate = Model.now();
        q.imgs.addAll(r.list("addimg"));
        m.questions.put(q.id, q);
        s.addTopics(q.topics, r.list("addtopic"), r.uid, "follow_topic_question", q.id, q.title);
        m.addTimeline(r.uid, "publish_question", q.id,
                Model.extraInfo("publish_question", q.id, q.title, Model.shorten(q.desc, 100), Model.firstOr(q.imgs, ""), ""));
        return obj("question", m.questionDetail(q, r.uid));
    }

    private Question own(Req r) {
        Question q = m.question(r.needLong("id"));
        if (q.uid != r.uid) {
            throw new ApiError(10001);
        }
        return q;
    }

    private Map<String, Object> update(Req r) {
        Question q = own(r);
        if (r.has("title")) {
            String title = r.str("title").trim();
            if (title.isEmpty()) {
                throw new ApiError(9999, "标题不能为空");
            }
            q.title = title;
        }
        if (r.has("desc")) {
            q.desc = r.str("desc");
        }
        q.imgs.removeAll(r.list("delimg"));
        q.imgs.addAll(r.list("addimg"));
        q.topics.removeAll(r.list("deltopic"));
        s.addTopics(q.topics, r.list("addtopic"), r.uid, "follow_topic_question", q.id, q.title);
        return obj("question", m.questionDetail(q, r.uid));
    }

    private Map<String, Object> delete(Req r) {
        Question q = own(r);
        if (!m.answersOf(q.id).isEmpty()) {
            throw new ApiError(10801);
        }
        m.questions.remove(q.id);
        m.removeTimeline("publish_question", q.id);
        return null;
    }

    private Map<String, Object> detail(Req r) {
        Question q = m.question(r.needLong("id"));
        Map<String, Object> out = obj("question", m.questionDetail(q, r.uid));
        List<Map<String, Object>> related = new ArrayList<>();
        for (Question other : Model.newestFirst(new ArrayList<>(m.questions.values()), x -> x.id)) {
            if (other.id != q.id && related.size() < 5 && other.topics.stream().anyMatch(q.topics::contains)) {
                related.add(m.questionInfo(other, r.uid));
            }
        }
        out.put("relate_questions", related);
        List<Map<String, Object>> answers = new ArrayList<>();
        Map<String, Object> ignored = obj();
        for (Answer a : Model.cursor(Model.newestFirst(m.answersOf(q.id), a -> a.id), a -> a.id, 0, 20, ignored)) {
            answers.add(m.answerInfo(a, r.uid));
        }
        out.put("answers", answers);
        if (q.followers.containsKey(r.uid)) { // the follower has now seen every answer
            q.followers.put(r.uid, m.nextId);
        }
        return out;
    }

    private Map<String, Object> list(Req r) {
        String order = r.str("order_by", "t_create");
        Comparator<Question> byKey;
        switch (order) {
            case "count_follow":
                byKey = Comparator.comparingLong(q -> q.followers.size());
                break;
            case "count_answer":
                byKey = Comparator.comparingLong(q -> m.answersOf(q.id).size());
                break;
            case "t_latest_answer":
                byKey = Comparator.comparingLong(q -> q.tLatestAnswer);
                break;
            default:
                byKey = Comparator.comparingLong(q -> q.tCreate);
        }
        List<Question> all = new ArrayList<>(m.questions.values());
        all.sort(byKey.thenComparingLong(q -> q.id).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Question q : Model.page(all, r.page(), r.count())) {
            rows.add(m.questionInfo(q, r.uid));
        }
        return obj("questions", rows);
    }

    private Map<String, Object> invite(Req r) {
        Question q = m.question(r.needLong("id"));
        String inviter = m.user(r.uid).name;
        for (String idText : r.list("user_id")) {
            long to;
            try {
                to = Long.parseLong(idText.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(9999, "参数错误:user_id");
            }
            m.user(to);
            if (to == r.uid) {
                continue;
            }
            String title = inviter + " 邀请你回答";
            long msgId = m.addAboutMe(to, r.uid, Model.extraInfo("invite_question", q.id, title, q.title,
                    Model.firstOr(q.imgs, ""), Model.shorten(q.desc, 100)));
            s.push(to, "invite_question", msgId, r.uid, title, q.title);
        }
        return null;
    }

    private Map<String, Object> follow(Req r) {
        Question q = m.question(r.needLong("id"));
        if (r.lng("undo", 0) == 1) {
            q.followers.remove(r.uid);
        } else if (!q.followers.containsKey(r.uid)) {
            q.followers.put(r.uid, m.nextId);
        }
        return obj("count_follow", (long) q.followers.size());
    }

    private Map<String, Object> followed(Req r, long userId, boolean withTotal) {
        m.user(userId);
        List<Question> all = Model.filter(m.questions.values(), q -> q.followers.containsKey(userId));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Question q : Model.page(Model.newestFirst(all, q -> q.id), r.page(), r.count())) {
            rows.add(m.questionInfo(q, r.uid));
        }
        Map<String, Object> out = obj("questions", rows, "total_page", Model.totalPage(all.size(), r.count()));
        if (withTotal) {
            out.put("total_count", (long) all.size());
        }
        return out;
    }

    private Map<String, Object> followers(Req r) {
        Question q = m.question(r.needLong("id"));
        List<Long> all = new ArrayList<>(q.followers.keySet());
        return obj("users", m.simples(Model.page(all, r.page(), r.count())),
                "total_page", Model.totalPage(all.size(), r.count()), "total_count", (long) all.size());
    }

    // ---------------------------------------------------------------- answers

    private Map<String, Object> addAnswer(Req r) {
        Question q = m.question(r.needLong("id"));
        Answer a = new Answer();
        a.id = m.newId();
        a.questionId = q.id;
        a.uid = r.uid;
        a.content = r.str("content", "");
        a.imgs.addAll(r.list("addimg"));
        a.files.addAll(r.list("addfile"));
        if (a.content.trim().isEmpty() && a.imgs.isEmpty() && a.files.isEmpty()) {
            throw new ApiError(9999, "回答内容不能为空");
        }
        a.tCreate = Model.now();
        m.answers.put(a.id, a);
        q.tLatestAnswer = a.tCreate;
        m.addTimeline(r.uid, "publish_answer", a.id,
                Model.extraInfo("publish_answer", a.id, q.title, Model.shorten(a.content, 100), Model.firstOr(a.imgs, ""), ""));
        for (long follower : q.followers.keySet()) {
            if (follower != r.uid) {
                s.push(follower, "follow_question_answer", q.id, r.uid, q.title, Model.shorten(a.content, 50));
            }
        }
        return obj("count_answer", (long) m.answersOf(q.id).size(), "t_latest_answer", q.tLatestAnswer,
                "answer", m.answerInfo(a, r.uid));
    }

    private Answer ownAnswer(Req r) {
        Answer a = m.answer(r.needLong("id"));
        if (a.uid != r.uid) {
            throw new ApiError(10001);
        }
        return a;
    }

    private Map<String, Object> updateAnswer(Req r) {
        Answer a = ownAnswer(r);
        if (r.has("content")) {
            a.content = r.str("content");
        }
        a.imgs.removeAll(r.list("delimg"));
        a.imgs.addAll(r.list("addimg"));
        a.files.removeAll(r.list("delfile"));
        a.files.addAll(r.list("addfile"));
        return obj("answer", m.answerInfo(a, r.uid));
    }

    private Map<String, Object> deleteAnswer(Req r) {
        Answer a = ownAnswer(r);
        m.answers.remove(a.id);
        m.answerComments.values().removeIf(c -> c.parentId == a.id);
        m.removeTimeline("publish_answer", a.id);
        return obj("count_answer", (long) m.answersOf(a.questionId).size());
    }

    private Map<String, Object> answerDetail(Req r) {
        Answer a = m.answer(r.needLong("id"));
        Question q = m.questions.get(a.questionId);
        return obj("answer", m.answerInfo(a, r.uid), "question_creator", q == null ? null : m.userOther(m.user(q.uid)));
    }

    private Map<String, Object> answerList(Req r) {
        Question q = m.question(r.needLong("id"));
        Map<String, Object> out = obj();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Answer a : Model.cursor(Model.newestFirst(m.answersOf(q.id), a -> a.id), a -> a.id, r.lng("before_id", 0), r.count(), out)) {
            rows.add(m.answerInfo(a, r.uid));
        }
        out.put("answers", rows);
        return out;
    }

    private Map<String, Object> praise(Req r) {
        Answer a = m.answer(r.needLong("id"));
        if (a.uid == r.uid) {
            throw new ApiError(10402);
        }
        if (!a.praises.add(r.uid)) {
            throw new ApiError(10403);
        }
        return obj("count_praise", (long) a.praises.size());
    }

    // ---------------------------------------------------------------- answer comments

    private Map<String, Object> comments(Req r) {
        Answer a = m.answer(r.needLong("id"));
        Map<String, Object> out = obj();
        List<Comment> all = Model.newestFirst(Model.filter(m.answerComments.values(), c -> c.parentId == a.id), c -> c.id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Comment c : Model.cursor(all, c -> c.id, r.lng("before_id", 0), r.count(), out)) {
            rows.add(m.comment(c, "answer_id", m.answerComments));
        }
        out.put("comments", rows);
        return out;
    }

    private Map<String, Object> addComment(Req r) {
        Answer a = m.answer(r.needLong("id"));
        Comment c = new Comment();
        c.id = m.newId();
        c.parentId = a.id;
        c.uid = r.uid;
        c.content = r.need("content");
        c.replyTo = r.lng("reply_to", 0);
        if (c.replyTo > 0) {
            Comment replied = m.answerComments.get(c.replyTo);
            if (replied == null || replied.parentId != a.id) {
                throw new ApiError(10404);
            }
        }
        c.tCreate = Model.now();
        m.answerComments.put(c.id, c);
        return obj("comment", m.comment(c, "answer_id", m.answerComments), "count_comment", m.countAnswerComments(a.id));
    }

    private Map<String, Object> deleteComment(Req r) {
        Comment c = m.answerComments.get(r.needLong("id"));
        if (c == null) {
            throw new ApiError(10404);
        }
        Answer a = m.answers.get(c.parentId);
        if (c.uid != r.uid && (a == null || a.uid != r.uid)) {
            throw new ApiError(10001);
        }
        m.answerComments.remove(c.id);
        return obj("count_comment", m.countAnswerComments(c.parentId));
    }

    // ---------------------------------------------------------------- topics

    private Topic topic(long id) {
        Topic t = m.topics.get(id);
        if (t == null) {
            throw new ApiError(9999, "话题不存在");
        }
        return t;
    }

    private Map<String, Object> searchTopics(Req r) {
        String kw = r.str("keyword", "").trim();
        List<Topic> found = Model.filter(m.topics.values(), t -> kw.isEmpty() || Model.contains(t.name, kw));
        found.sort(Comparator.comparingInt((Topic t) -> t.followers.size()).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Topic t : found.subList(0, Math.min(found.size(), 50))) {
            rows.add(m.topicInfo(t, r.uid));
        }
        return obj("topics", rows);
    }

    private Map<String, Object> followTopic(Req r) {
        Topic t = topic(r.needLong("topic_id"));
        if (r.lng("undo", 0) == 1) {
            t.followers.remove(r.uid);
        } else if (!t.followers.containsKey(r.uid)) {
            t.followers.put(r.uid, new long[] {m.nextId, m.nextId});
        }
        return obj("count_follow", (long) t.followers.size());
    }

    private Map<String, Object> followedTopics(Req r, long userId, boolean withTotal) {
        m.user(userId);
        List<Topic> all = Model.filter(m.topics.values(), t -> t.followers.containsKey(userId));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Topic t : Model.page(all, r.page(), r.count())) {
            rows.add(m.topicInfo(t, r.uid));
        }
        Map<String, Object> out = obj("topics", rows, "total_page", Model.totalPage(all.size(), r.count()));
        if (withTotal) {
            out.put("total_count", (long) all.size());
        }
        return out;
    }

    private Map<String, Object> topicInfo(Req r) {
        Topic t = m.topicsByName.get(r.need("name").trim());
        if (t == null) {
            throw new ApiError(9999, "话题不存在");
        }
        return obj("topic", m.topicInfo(t, r.uid), "my_follow", t.followers.containsKey(r.uid));
    }

    private Map<String, Object> topicQuestions(Req r) {
        Topic t = topic(r.needLong("topic_id"));
        List<Question> all = Model.newestFirst(Model.filter(m.questions.values(), q -> q.topics.contains(t.name)), q -> q.id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Question q : Model.page(all, r.page(), r.count())) {
            rows.add(m.questionInfo(q, r.uid));
        }
        long[] seen = t.followers.get(r.uid);
        if (seen != null) {
            seen[0] = m.nextId;
        }
        return obj("questions", rows, "total_page", Model.totalPage(all.size(), r.count()), "total_count", (long) all.size());
    }

    private Map<String, Object> topicArticles(Req r) {
        Topic t = topic(r.needLong("topic_id"));
        List<Model.Article> all = Model.newestFirst(Model.filter(m.articles.values(), a -> a.topics.contains(t.name)), a -> a.id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Model.Article a : Model.page(all, r.page(), r.count())) {
            rows.add(m.article(a, r.uid));
        }
        long[] seen = t.followers.get(r.uid);
        if (seen != null) {
            seen[1] = m.nextId;
        }
        return obj("articles", rows, "total_page", Model.totalPage(all.size(), r.count()),
                "total_count", (long) all.size());
    }
}
