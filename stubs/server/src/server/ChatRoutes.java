// Stand-in for the app's server: private chat (one channel per pair of users, feeds with unread counts,
// greetings to non-friends, blocks), about-me messages, and projects with their stages and channel.
package server;

import server.Model.Feed;
import server.Model.Message;
import server.Model.Pair;
import server.Model.Project;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Req;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static server.Model.obj;

final class ChatRoutes {
    /** How many users who never wrote back one may greet per day. */
    private static final int GREETINGS_PER_DAY = 10;
    private static final String[] STAGES = {"", "设计", "研发", "生产", "测试", "结项"};
    private final ReplacementServer s;
    private final Model m;

    ChatRoutes(ReplacementServer s) {
        this.s = s;
        m = s.m;
        s.route("/chat/list", true, this::feeds);
        s.route("/chat/del", true, this::deleteFeed);
        s.route("/chat/isfriend", true, r -> {
            long to = r.needLong("to_uid");
            m.user(to);
            return obj("is_friend", isFriend(r.uid, to) ? 1 : 0, "is_block", blocked(r.uid, to) ? 1 : 0);
        });
        s.route("/chat/user/friendlist", true, this::friends);
        s.route("/chat/user/block", true, this::block);
        s.route("/chat/user/blocklist", true, r -> obj("blocks", m.simples(m.blocks.getOrDefault(r.uid, new HashSet<>()))));
        s.route("/chat/user/send", true, this::sendToUser);
        s.route("/chat/channel/send", true, this::sendToChannel);
        s.route("/chat/message/list", true, this::messages);
        s.route("/chat/message/info", true, this::messageInfo);
        s.route("/chat/message/my", true, this::aboutMe);
        s.route("/chat/message/my/del", true, r -> {
            long id = r.needLong("id");
            if (!m.aboutMe.getOrDefault(r.uid, new ArrayList<>()).removeIf(x -> x.id == id)) {
                throw new ApiError(10606);
            }
            return null;
        });
        s.route("/project/propose", true, this::propose);
        s.route("/project/join", true, this::join);
        s.route("/project/detail", true, this::projectDetail);
        s.route("/project/next_stage", true, this::nextStage);
        s.route("/project/list", true, r -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Project p : Model.newestFirst(Model.filter(m.projects.values(), p -> p.partyA == r.uid || p.partyB == r.uid), p -> p.id)) {
                rows.add(m.project(p, r.uid));
            }
            return obj("projects", rows);
        });
    }

    // ---------------------------------------------------------------- pairs, feeds, messages

    private static String pairKey(long a, long b) {
        return "chat:" + Math.min(a, b) + "_" + Math.max(a, b);
    }

    private Pair pair(long a, long b, boolean create) {
        String key = pairKey(a, b);
        Pair p = m.pairs.get(key);
        if (p == null && create) {
            p = new Pair();
            p.channelId = key;
            p.a = Math.min(a, b);
            p.b = Math.max(a, b);
            m.pairs.put(key, p);
        }
        return p;
    }

    private boolean isFriend(long a, long b) {
        Pair p = pair(a, b, false);
        return p != null && p.senders.contains(a) && p.senders.contains(b);
    }

    /** `uid` has blocked `other`. */
    private boolean blocked(long uid, long other) {
        return m.blocks.getOrDefault(uid, new HashSet<>()).contains(other);
    }

    private Feed feedOf(long owner, String channelId) {
        Map<String, Feed> mine = m.feeds.get(owner);
        return mine == null ? null : mine.get(channelId);
    }

    private String summary(Message msg) {
        switch (msg.contentType) {
            case 1:
                return "[图片]";
            case 9:
                return "[文件]";
            case 5:
                return msg.content.contains("\"project_") ? "[项目]" : "[分享]";
            default:
                return msg.content;
        }
    }

    private Message newMessage(String channelId, String type, long from, long to, Req r, int contentType, String content) {
        Message msg = new Message();
        msg.id = m.newId();
        msg.channelId = channelId;
        msg.messageType = type;
        msg.fromUid = from;
        msg.toUid = to;
        msg.contentType = contentType;
        msg.content = content;
        msg.t = Model.now();
        if (r != null && (contentType == 1 || contentType == 9)) {
            msg.filename = r.str("filename", "");
            msg.tFile = r.lng("t_file", 0);
            msg.size = r.lng("size", 0);
        }
        m.messages.put(msg.id, msg);
        return msg;
    }

    /** Posts a message in the pair's channel: updates both feeds and records the push. */
    private Message postInPair(Pair p, long from, long to, Req r, int contentType, String content) {
        Message msg = newMessage(p.channelId, "chat_friend", from, to, r, contentType, content);
        p.senders.add(from);
        for (long owner : new long[] {from, to}) {
            Feed f = m.feeds.computeIfAbsent(owner, k -> new java.util.LinkedHashMap<>())
                    .computeIfAbsent(p.channelId, k -> new Feed());
            f.owner = owner;
            f.feedId = owner == from ? to : from;
            f.channelId = p.channelId;
            f.latestMessage = summary(msg);
            f.latestSender = from;
            f.tLatest = msg.t;
            f.countNew = owner == from ? 0 : f.countNew + 1;
        }
        s.push(to, "chat_friend", msg.id, from, m.user(from).name, Model.shorten(summary(msg), 50));
        return msg;
    }

    private void checkBlocks(long from, long to) {
        if (blocked(from, to)) {
            throw new ApiError(10604);
        }
        if (blocked(to, from)) {
            throw new ApiError(10603);
        }
    }

    private static LocalDate day(long t) {
        return Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private Map<String, Object> sendToUser(Req r) {
        long to = r.needLong("to_uid");
        m.user(to);
        if (to == r.uid) {
            throw new ApiError(10001);
        }
        checkBlocks(r.uid, to);
        int type = (int) r.lng("content_type", 0);
        String content = r.need("content");
        Pair p = pair(r.uid, to, true);
        if (!p.senders.contains(to)) { // a greeting: the peer has never written to this user
            if (type == 1 || type == 9) {
                throw new ApiError(10607);
            }
            LocalDate today = day(Model.now());
            Long last = p.tHello.get(r.uid);
            if (last != null && day(last).equals(today)) {
                throw new ApiError(10602);
            }
            long greetedToday = m.pairs.values().stream().filter(x -> (x.a == r.uid || x.b == r.uid)
                    && x.tHello.containsKey(r.uid) && day(x.tHello.get(r.uid)).equals(today)).count();
            if (greetedToday >= GREETINGS_PER_DAY) {
                throw new ApiError(10601);
            }
            p.tHello.put(r.uid, Model.now());
        }
        Message msg = postInPair(p, r.uid, to, r, type, content);
        Map<String, Object> friend = obj("uid", r.uid, "friend_uid", to, "is_friend", isFriend(r.uid, to) ? 1 : 0,
                "is_block", 0, "t_hello", p.tHello.getOrDefault(r.uid, 0L), "channel_id", p.channelId);
        return obj("friend", friend, "feed", m.feed(feedOf(r.uid, p.channelId)), "message", m.message(msg));
    }

    /** The project behind a "project:<id>" channel, checked for membership. */
    private Project projectChannel(String channelId, long uid) {
        if (!channelId.startsWith("project:")) {
            return null;
        }
        long id;
        try {
            id = Long.parseLong(channelId.substring(8));
        } catch (NumberFormatException e) {
            throw new ApiError(10605);
        }
        Project p = m.project(id);
        if (p.partyA != uid && p.partyB != uid) {
            throw new ApiError(10001);
        }
        return p;
    }

    private Message postInProject(Project p, long from, Req r, int contentType, String content) {
        long to = from == p.partyA ? p.partyB : p.partyA;
        Message msg = newMessage("project:" + p.id, "chat_project", from, to, r, contentType, content);
        s.push(to, "chat_friend", msg.id, from, p.name, Model.shorten(summary(msg), 50));
        return msg;
    }

    private Map<String, Object> sendToChannel(Req r) {
        String channelId = r.need("channel_id");
        Project p = projectChannel(channelId, r.uid);
        if (p == null) {
            Pair pair = m.pairs.get(channelId);
            if (pair == null || (pair.a != r.uid && pair.b != r.uid)) {
                throw new ApiError(10605);
            }
            long to = pair.a == r.uid ? pair.b : pair.a;
            checkBlocks(r.uid, to);
            if (!isFriend(r.uid, to) && !pair.senders.contains(to)) {
                throw new ApiError(10607);
            }
            Message msg = postInPair(pair, r.uid, to, r, (int) r.lng("content_type", 0), r.need("content"));
            return obj("feed", m.feed(feedOf(r.uid, channelId)), "message", m.message(msg));
        }
        if (p.stage >= 5) {
            throw new ApiError(10703);
        }
        Message msg = postInProject(p, r.uid, r, (int) r.lng("content_type", 0), r.need("content"));
        return obj("feed", null, "message", m.message(msg));
    }

    /** Newest first; after_id > 0: the `count` messages right after it; before_id > 0: older ones. */
    private Map<String, Object> messages(Req r) {
        String channelId = r.str("channel_id", "");
        if (channelId.isEmpty()) {
            long to = r.needLong("to_uid");
            m.user(to);
            Pair p = pair(r.uid, to, false);
            if (p == null) {
                return obj("messages", new ArrayList<>());
            }
            channelId = p.channelId;
        } else if (projectChannel(channelId, r.uid) == null) {
            Pair p = m.pairs.get(channelId);
            if (p == null || (p.a != r.uid && p.b != r.uid)) {
                throw new ApiError(10605);
            }
        }
        final String channel = channelId;
        List<Message> all = Model.filter(m.messages.values(), x -> x.channelId.equals(channel));
        long afterId = r.lng("after_id", 0), beforeId = r.lng("before_id", 0);
        int count = r.count();
        List<Message> rows;
        if (afterId > 0) {
            List<Message> newer = Model.filter(all, x -> x.id > afterId); // ascending
            rows = Model.newestFirst(newer.subList(0, Math.min(count, newer.size())), x -> x.id);
        } else {
            rows = Model.cursor(Model.newestFirst(all, x -> x.id), x -> x.id, beforeId, count, obj());
        }
        if (beforeId <= 0) { // the newest messages have been read
            Feed f = feedOf(r.uid, channel);
            if (f != null) {
                f.countNew = 0;
            }
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Message x : rows) {
            out.add(m.message(x));
        }
        return obj("messages", out);
    }

    private Map<String, Object> messageInfo(Req r) {
        Message msg = m.messages.get(r.needLong("id"));
        if (msg == null) {
            throw new ApiError(10606);
        }
        if (msg.channelId.startsWith("project:")) {
            projectChannel(msg.channelId, r.uid);
        } else if (msg.fromUid != r.uid && msg.toUid != r.uid) {
            throw new ApiError(10606);
        }
        return obj("feed", m.feed(feedOf(r.uid, msg.channelId)), "message", m.message(msg));
    }

    private Map<String, Object> feeds(Req r) {
        long beforeT = r.lng("before_t", 0);
        List<Feed> all = new ArrayList<>(m.feeds.getOrDefault(r.uid, new java.util.LinkedHashMap<>()).values());
        all.removeIf(f -> beforeT > 0 && f.tLatest >= beforeT);
        all.sort(Comparator.comparingLong((Feed f) -> f.tLatest).reversed());
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Feed f : all.subList(0, Math.min(all.size(), r.count()))) {
            rows.add(m.feed(f));
        }
        return obj("feeds", rows, "has_more", all.size() > rows.size());
    }

    private Map<String, Object> deleteFeed(Req r) {
        Map<String, Feed> mine = m.feeds.get(r.uid);
        if (mine == null || mine.remove(r.need("channel_id")) == null) {
            throw new ApiError(10605);
        }
        return null;
    }

    private Map<String, Object> friends(Req r) {
        List<Long> uids = new ArrayList<>();
        List<Feed> mine = new ArrayList<>(m.feeds.getOrDefault(r.uid, new java.util.LinkedHashMap<>()).values());
        mine.sort(Comparator.comparingLong((Feed f) -> f.tLatest).reversed());
        Set<Long> seen = new HashSet<>();
        for (Feed f : mine) {
            if (isFriend(r.uid, f.feedId) && seen.add(f.feedId)) {
                uids.add(f.feedId);
            }
        }
        for (Pair p : m.pairs.values()) { // friends whose conversation was deleted from the list
            long other = p.a == r.uid ? p.b : p.b == r.uid ? p.a : 0;
            if (other != 0 && isFriend(r.uid, other) && seen.add(other)) {
                uids.add(other);
            }
        }
        return obj("friends", m.simples(uids));
    }

    private Map<String, Object> block(Req r) {
        long to = r.needLong("to_uid");
        m.user(to);
        if (to == r.uid) {
            throw new ApiError(10001);
        }
        Set<Long> mine = m.blocks.computeIfAbsent(r.uid, k -> new java.util.LinkedHashSet<>());
        if (r.lng("undo", 0) == 1) {
            mine.remove(to);
        } else {
            mine.add(to);
        }
        return null;
    }

    private Map<String, Object> aboutMe(Req r) {
        Map<String, Object> out = obj();
        List<Message> mine = Model.newestFirst(m.aboutMe.getOrDefault(r.uid, new ArrayList<>()), x -> x.id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Message x : Model.cursor(mine, x -> x.id, r.lng("before_id", 0), r.count(), out)) {
            rows.add(m.message(x));
        }
        out.put("messages", rows);
        return out;
    }

    // ---------------------------------------------------------------- projects

    private Map<String, Object> propose(Req r) {
        long to = r.needLong("to_uid");
        m.user(to);
        if (to == r.uid) {
            throw new ApiError(10001);
        }
        checkBlocks(r.uid, to);
        if (!isFriend(r.uid, to)) {
            throw new ApiError(10607);
        }
        String party = r.str("party", "a");
        if (!party.equals("a") && !party.equals("b")) {
            throw new ApiError(9999, "参数错误:party");
        }
        Project p = new Project();
        p.id = m.newId();
        p.name = r.need("name").trim();
        p.desc = r.str("desc", "");
        p.deadline = r.str("deadline", "");
        p.creatorUid = r.uid;
        p.partyA = party.equals("a") ? r.uid : to;
        p.partyB = party.equals("a") ? to : r.uid;
        p.tCreate = Model.now();
        m.projects.put(p.id, p);
        String me = m.user(r.uid).name;
        String card = Model.extraInfo("project_propose", p.id, me + " 邀请你加入项目「" + p.name + "」",
                "你发起了项目「" + p.name + "」", "", String.valueOf(r.uid));
        Pair pair = pair(r.uid, to, true);
        Message msg = postInPair(pair, r.uid, to, null, 5, card);
        return obj("project", m.project(p, r.uid), "message", m.message(msg), "feed", m.feed(feedOf(r.uid, pair.channelId)));
    }

    private Project party(Req r) {
        Project p = m.project(r.needLong("id"));
        if (p.partyA != r.uid && p.partyB != r.uid) {
            throw new ApiError(10001);
        }
        return p;
    }

    private Message stageMessage(Project p, long from, String title) {
        return postInProject(p, from, null, 5, Model.extraInfo("project_stage", p.id, title, STAGES[p.stage], "", String.valueOf(p.stage)));
    }

    private Map<String, Object> join(Req r) {
        Project p = party(r);
        if (p.creatorUid == r.uid || p.accepted == 1) {
            throw new ApiError(10701);
        }
        p.accepted = 1;
        p.stage = 1;
        stageMessage(p, r.uid, "项目开始，进入" + STAGES[1] + "阶段");
        return null;
    }

    private Map<String, Object> projectDetail(Req r) {
        Project p = party(r);
        List<Map<String, Object>> files = new ArrayList<>();
        for (Message x : Model.newestFirst(Model.filter(m.messages.values(),
                x -> x.channelId.equals("project:" + p.id) && x.contentType == 9), x -> x.id)) {
            files.add(m.message(x));
        }
        return obj("project", m.project(p, r.uid), "files", files);
    }

    private Map<String, Object> nextStage(Req r) {
        Project p = party(r);
        if (p.partyA != r.uid) {
            throw new ApiError(10001);
        }
        if (p.stage >= 5) {
            throw new ApiError(10703);
        }
        if (p.accepted == 0) {
            throw new ApiError(10001, "对方尚未同意加入项目");
        }
        String passed = STAGES[p.stage];
        p.stage++;
        Message msg = stageMessage(p, r.uid, p.stage == 5 ? passed + "阶段验收通过，项目结项"
                : passed + "阶段验收通过，进入" + STAGES[p.stage] + "阶段");
        return obj("project", m.project(p, r.uid), "message", m.message(msg));
    }
}
