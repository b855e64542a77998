// Stand-in for the app's server: communities (create, update, join, quit, members, kick, lists) and
// their posts (articles) with pins, praise, comments and replies, and the about-me messages they raise.
package server;

import server.Model.Article;
import server.Model.Comment;
import server.Model.Community;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Req;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static server.Model.obj;

final class CommunityRoutes {
    /** How many communities one user may create. */
    private static final int CREATE_LIMIT = 5;
    private final ReplacementServer s;
    private final Model m;

    CommunityRoutes(ReplacementServer s) {
        this.s = s;
        m = s.m;
        s.route("/community/checkname", true, r -> obj("exist", nameTaken(r.need("name").trim(), 0)));
        s.route("/community/checkcreate", true, r -> {
            long count = created(r.uid);
            return obj("count", count, "can_create", count < CREATE_LIMIT);
        });
        s.route("/community/create", true, this::create);
        s.route("/community/update", true, this::update);
        s.route("/community/suggest", true, this::suggest);
        s.route("/community/search", true, r -> {
            String kw = r.str("keyword", "").trim();
            return obj("communities", views(Model.filter(m.communities.values(),
                    c -> Model.contains(c.name, kw) || Model.contains(c.note, kw)), r.uid));
        });
        s.route("/community/info", true, this::info);
        s.route("/community/list", true, this::list);
        s.route("/community/mylist", true, r -> joined(r, r.uid, false));
        s.route("/community/userlist", true, r -> joined(r, r.needLong("user_id"), true));
        s.route("/community/members", true, this::members);
        s.route("/community/join", true, this::join);
        s.route("/community/quit", true, this::quit);
        s.route("/community/kick", true, this::kick);
        s.route("/community/article/list", true, this::articleList);
        s.route("/community/article/all", true, r -> articles(r, a -> true));
        s.route("/community/article/myall", true, r -> articles(r, a -> {
            Community c = m.communities.get(a.cid);
            return c != null && c.members.containsKey(r.uid);
        }));
        s.route("/community/article/add", true, this::addArticle);
        s.route("/community/article/del", true, this::deleteArticle);
        s.route("/community/article/settop", true, this::setTop);
        s.route("/community/article/praise", true, this::praise);
        s.route("/community/article/detail", true, this::detail);
        s.route("/community/article/comment/list", true, this::comments);
        s.route("/community/article/comment/add", true, this::addComment);
        s.route("/community/article/comment/del", true, this::deleteComment);
    }

    private boolean nameTaken(String name, long exceptCid) {
        return m.communities.values().stream().anyMatch(c -> c.cid != exceptCid && c.name.equalsIgnoreCase(name));
    }

    private long created(long uid) {
        return m.communities.values().stream().filter(c -> c.uid == uid).count();
    }

    private List<Map<String, Object>> views(List<Community> list, long viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Community c : list) {
            out.add(m.communityInfo(c, viewer));
        }
        return out;
    }

    private Community owned(Req r) {
        Community c = m.community(r.needLong("cid"));
        if (c.uid != r.uid) {
            throw new ApiError(10001);
        }
        return c;
    }

    // ---------------------------------------------------------------- communities

    private Map<String, Object> create(Req r) {
        String name = r.need("name").trim();
        if (nameTaken(name, 0)) {
            throw new ApiError(10201);
        }
        if (created(r.uid) >= CREATE_LIMIT) {
            throw new ApiError(10001, "最多只能创建" + CREATE_LIMIT + "个圈子");
        }
        Community c = new Community();
        c.cid = m.newId();
        c.uid = r.uid;
        c.name = name;
        c.note = r.str("note", "");
        c.intro = r.str("intro", "");
        c.headImg = r.str("head_img", "");
        c.introImgs.addAll(r.list("addintroimg"));
        c.tCreate = Model.now();
        c.members.put(r.uid, m.nextId);
        m.communities.put(c.cid, c);
        return obj("community", m.communityInfo(c, r.uid));
    }

    private Map<String, Object> update(Req r) {
        Community c = owned(r);
        if (r.has("name")) {
            String name = r.str("name").trim();
            if (name.isEmpty()) {
                throw new ApiError(9999, "圈子名不能为空");
            }
            if (nameTaken(name, c.cid)) {
                throw new ApiError(10201);
            }
            c.name = name;
        }
        if (r.has("note")) {
            c.note = r.str("note");
        }
        if (r.has("intro")) {
            c.intro = r.str("intro");
        }
        if (r.has("head_img")) {
            c.headImg = r.str("head_img");
        }
        c.introImgs.removeAll(r.list("delintroimg"));
        c.introImgs.addAll(r.list("addintroimg"));
        return obj("community", m.communityInfo(c, r.uid));
    }

    /** Communities the user has not joined, the most members first. */
    private Map<String, Object> suggest(Req r) {
        List<Community> list = Model.filter(m.communities.values(), c -> !c.members.containsKey(r.uid));
        list.sort(Comparator.comparingInt((Community c) -> c.members.size()).thenComparingLong(c -> c.cid).reversed());
        return obj("communities", views(list.subList(0, Math.min(list.size(), 20)), r.uid));
    }

    private Map<String, Object> info(Req r) {
        Community c = m.community(r.needLong("cid"));
        List<Long> preview = new ArrayList<>(c.members.keySet());
        return obj("community", m.communityInfo(c, r.uid), "members", m.simples(preview.subList(0, Math.min(preview.size(), 10))),
                "is_member", c.members.containsKey(r.uid));
    }

    /**
     * Ranked lists, by `type` (the list type of CommunityListActivity): 0 active (latest post),
     * 1 popular (members), 2 new (created), 3 popular posts (praise and comments on its posts).
     */
    private Map<String, Object> list(Req r) {
        int type = (int) r.lng("type", 0);
        Comparator<Community> key;
        switch (type) {
            case 1:
                key = Comparator.comparingLong(c -> c.members.size());
                break;
            case 2:
                key = Comparator.comparingLong(c -> c.tCreate);
                break;
            case 3:
                key = Comparator.comparingLong(c -> m.articles.values().stream().filter(a -> a.cid == c.cid)
                        .mapToLong(a -> a.praises.size() + m.countArticleComments(a.id)).sum());
                break;
            default:
                key = Comparator.comparingLong(c -> m.articles.values().stream().filter(a -> a.cid == c.cid)
                        .mapToLong(a -> a.id).max().orElse(0));
        }
        List<Community> all = new ArrayList<>(m.communities.values());
        all.sort(key.thenComparingLong(c -> c.cid).reversed());
        return obj("communities", views(Model.page(all, r.page(), r.count()), r.uid),
                "total_page", Model.totalPage(all.size(), r.count()));
    }

    private Map<String, Object> joined(Req r, long userId, boolean withTotal) {
        m.user(userId);
        List<Community> all = Model.filter(m.communities.values(), c -> c.members.containsKey(userId));
        Map<String, Object> out = obj("communities", views(Model.page(all, r.page(), r.count()), r.uid),
                "total_page", Model.totalPage(all.size(), r.count()));
        if (withTotal) {
            out.put("total_count", (long) all.size());
        }
        return out;
    }

    private Map<String, Object> members(Req r) {
        Community c = m.community(r.needLong("cid"));
        List<Long> all = new ArrayList<>(c.members.keySet()); // the owner joined first
        List<Long> rows = Model.page(all, r.page(), r.count());
        return obj("members", m.simples(rows), "community", m.communityInfo(c, r.uid),
                "has_more", (long) r.page() * r.count() < all.size());
    }

    private Map<String, Object> join(Req r) {
        Community c = m.community(r.needLong("cid"));
        if (c.members.containsKey(r.uid)) {
            throw new ApiError(10203);
        }
        c.members.put(r.uid, m.nextId);
        return obj("community", m.communityInfo(c, r.uid), "count_community", m.countCommunity(r.uid));
    }

    private Map<String, Object> quit(Req r) {
        Community c = m.community(r.needLong("cid"));
        if (!c.members.containsKey(r.uid)) {
            throw new ApiError(10204);
        }
        if (c.uid == r.uid) {
            throw new ApiError(10001, "圈主不能退出圈子");
        }
        c.members.remove(r.uid);
        return obj("community", m.communityInfo(c, r.uid), "count_community", m.countCommunity(r.uid));
    }

    private Map<String, Object> kick(Req r) {
        Community c = owned(r);
        long member = r.needLong("member_uid");
        if (member == c.uid) {
            throw new ApiError(10001);
        }
        if (c.members.remove(member) == null) {
            throw new ApiError(10204);
        }
        return obj("count_member", (long) c.members.size());
    }

    // ---------------------------------------------------------------- articles

    private List<Map<String, Object>> articleViews(List<Article> list, long viewer) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Article a : list) {
            out.add(m.article(a, viewer));
        }
        return out;
    }

    private Map<String, Object> articleList(Req r) {
        Community c = m.community(r.needLong("cid"));
        long beforeId = r.lng("before_id", 0);
        Map<String, Object> out = obj("community", m.communityInfo(c, r.uid), "is_member", c.members.containsKey(r.uid));
        List<Article> mine = Model.newestFirst(Model.filter(m.articles.values(), a -> a.cid == c.cid), a -> a.id);
        out.put("top_articles", beforeId > 0 ? new ArrayList<>() : articleViews(Model.filter(mine, a -> a.top == 1), r.uid));
        List<Article> rows = Model.cursor(Model.filter(mine, a -> a.top != 1), a -> a.id, beforeId, r.count(), out);
        out.put("articles", articleViews(rows, r.uid));
        if (beforeId <= 0 && c.members.containsKey(r.uid)) { // the member has now seen every post
            c.members.put(r.uid, m.nextId);
        }
        return out;
    }

    private Map<String, Object> articles(Req r, java.util.function.Predicate<Article> keep) {
        Map<String, Object> out = obj();
        List<Article> all = Model.newestFirst(Model.filter(m.articles.values(), keep), a -> a.id);
        out.put("articles", articleViews(Model.cursor(all, a -> a.id, r.lng("before_id", 0), r.count(), out), r.uid));
        return out;
    }

    private Map<String, Object> addArticle(Req r) {
        Community c = m.community(r.needLong("cid"));
        if (!c.members.containsKey(r.uid)) {
            throw new ApiError(10204);
        }
        Article a = new Article();
        a.id = m.newId();
        a.cid = c.cid;
        a.uid = r.uid;
        a.content = r.str("content", "");
        a.imgs.addAll(r.list("addimg"));
        if (a.content.trim().isEmpty() && a.imgs.isEmpty()) {
            throw new ApiError(9999, "帖子内容不能为空");
        }
        a.tCreate = Model.now();
        m.articles.put(a.id, a);
        String summary = Model.shorten(a.content, 50);
        s.addTopics(a.topics, r.list("addtopic"), r.uid, "follow_topic_article", a.id, summary);
        m.addTimeline(r.uid, "publish_article", a.id,
                Model.extraInfo("publish_article", a.id, c.name, Model.shorten(a.content, 100), Model.firstOr(a.imgs, ""), ""));
        for (long member : c.members.keySet()) {
            if (member != r.uid) {
                s.push(member, "follow_community_article", a.id, r.uid, c.name, summary);
            }
        }
        return obj("article", m.article(a, r.uid));
    }

    private Map<String, Object> deleteArticle(Req r) {
        Article a = m.article(r.needLong("id"));
        Community c = m.communities.get(a.cid);
        if (a.uid != r.uid && (c == null || c.uid != r.uid)) {
            throw new ApiError(10001);
        }
        m.articles.remove(a.id);
        m.articleComments.values().removeIf(x -> x.parentId == a.id);
        m.removeTimeline("publish_article", a.id);
        return null;
    }

    private Map<String, Object> setTop(Req r) {
        Article a = m.article(r.needLong("id"));
        Community c = m.community(a.cid);
        if (c.uid != r.uid) {
            throw new ApiError(10001);
        }
        a.top = r.lng("top", 1) == 1 ? 1 : 0;
        return null;
    }

    /** ExtraInfo of an about-me message on a post: the post's first image, or its text as `extra`. */
    private String aboutArticle(String type, Article a, String title, String subtitle) {
        return Model.extraInfo(type, a.id, title, subtitle, Model.firstOr(a.imgs, ""), Model.shorten(a.content, 50));
    }

    private Map<String, Object> praise(Req r) {
        Article a = m.article(r.needLong("id"));
        if (a.uid == r.uid) {
            throw new ApiError(10302);
        }
        if (!a.praises.add(r.uid)) {
            throw new ApiError(10303);
        }
        String name = m.user(r.uid).name;
        long msgId = m.addAboutMe(a.uid, r.uid, aboutArticle("praise", a, name + " 赞了你的帖子", ""));
        s.push(a.uid, "praise", msgId, r.uid, "新的赞", name + " 赞了你的帖子");
        return obj("count_praise", (long) a.praises.size());
    }

    private Map<String, Object> detail(Req r) {
        Article a = m.article(r.needLong("id"));
        List<Comment> all = Model.newestFirst(Model.filter(m.articleComments.values(), c -> c.parentId == a.id), c -> c.id);
        List<Map<String, Object>> comments = new ArrayList<>();
        for (Comment c : all.subList(0, Math.min(all.size(), 20))) {
            comments.add(m.comment(c, "article_id", m.articleComments));
        }
        return obj("article", m.article(a, r.uid), "praises", m.simples(a.praises), "comments", comments);
    }

    private Map<String, Object> comments(Req r) {
        Article a = m.article(r.needLong("id"));
        Map<String, Object> out = obj();
        List<Comment> all = Model.newestFirst(Model.filter(m.articleComments.values(), c -> c.parentId == a.id), c -> c.id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Comment c : Model.cursor(all, c -> c.id, r.lng("before_id", 0), r.count(), out)) {
            rows.add(m.comment(c, "article_id", m.articleComments));
        }
        out.put("comments", rows);
        return out;
    }

    private Map<String, Object> addComment(Req r) {
        Article a = m.article(r.needLong("id"));
        Comment c = new Comment();
        c.id = m.newId();
        c.parentId = a.id;
        c.uid = r.uid;
        c.content = r.need("content");
        c.replyTo = r.lng("reply_to", 0);
        Comment replied = null;
        if (c.replyTo > 0) {
            replied = m.articleComments.get(c.replyTo);
            if (replied == null || replied.parentId != a.id) {
                throw new ApiError(10304);
            }
        }
        c.tCreate = Model.now();
        m.articleComments.put(c.id, c);
        String name = m.user(r.uid).name;
        if (replied != null && replied.uid != r.uid) {
            long msgId = m.addAboutMe(replied.uid, r.uid, aboutArticle("reply", a, name + " 回复了你", c.content));
            s.push(replied.uid, "reply", msgId, r.uid, name + " 回复了你", Model.shorten(c.content, 50));
        }
        if (a.uid != r.uid && (replied == null || replied.uid != a.uid)) {
            long msgId = m.addAboutMe(a.uid, r.uid, aboutArticle("comment", a, name + " 评论了你的帖子", c.content));
            s.push(a.uid, "comment", msgId, r.uid, name + " 评论了你的帖子", Model.shorten(c.content, 50));
        }
        return obj("comment", m.comment(c, "article_id", m.articleComments), "count_comment", m.countArticleComments(a.id));
    }

    private Map<String, Object> deleteComment(Req r) {
        Comment c = m.articleComments.get(r.needLong("id"));
        if (c == null) {
            throw new ApiError(10304);
        }
        Article a = m.articles.get(c.parentId);
        Community owner = a == null ? null : m.communities.get(a.cid);
        if (c.uid != r.uid && (a == null || a.uid != r.uid) && (owner == null || owner.uid != r.uid)) {
            throw new ApiError(10001);
        }
        m.articleComments.remove(c.id);
        return obj("count_comment", m.countArticleComments(c.parentId));
    }
}
