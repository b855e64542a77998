// Stand-in for the app's server: accounts (register with SMS code, login, checkin, WeChat, password),
// profiles, favorites, timeline, search, version, reports and ads.
package server;

import server.Model.Answer;
import server.Model.Article;
import server.Model.Favorite;
import server.Model.Token;
import server.Model.User;
import server.ReplacementServer.ApiError;
import server.ReplacementServer.Req;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static server.Model.obj;

final class UserRoutes {
    private static final long TOKEN_LIFETIME = 30L * 24 * 3600;
    private final SecureRandom random = new SecureRandom();
    private final Model m;

    UserRoutes(ReplacementServer s) {
        m = s.m;
        s.route("/user/register", false, this::register);
        s.route("/user/create", false, this::create);
        s.route("/user/login", false, this::login);
        s.route("/user/checkin", true, this::checkin);
        s.route("/user/update", true, this::update);
        s.route("/user/password/forget", false, this::forget);
        s.route("/user/password/reset", false, this::reset);
        s.route("/user/wx/login", false, this::wxLogin);
        s.route("/user/wx/phone_verify", true, this::wxPhoneVerify);
        s.route("/user/wx/phone_bind", true, this::wxPhoneBind);
        s.route("/user/wx/bind", true, this::wxBind);
        s.route("/user/wx/phone_unbind", true, this::wxPhoneUnbind);
        s.route("/user/wx/unbind", true, this::wxUnbind);
        s.route("/user/info", true, r -> obj("user", m.userOther(m.user(r.needLong("user_id")))));
        s.route("/user/myinfo", true, r -> obj("user", m.userInfo(m.user(r.uid))));
        s.route("/user/search", true, this::search);
        s.route("/user/timeline", true, this::timeline);
        s.route("/user/favorite/add", true, this::favorite);
        s.route("/user/favorite/list", true, this::favorites);
        s.route("/search", true, this::searchAll);
        s.route("/info/version", true, r -> obj("version", m.version));
        s.route("/service/report", true, this::report);
        s.route("/ad/list", true, r -> obj("ads", m.ads));
        s.route("/ad/detail", true, r -> {
            Map<String, Object> ad = m.adArticles.get(r.needLong("id"));
            if (ad == null) {
                throw new ApiError(9999, "广告不存在");
            }
            return obj("ad", ad);
        });
    }

    // ---------------------------------------------------------------- codes and tokens

    private void sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        m.smsCodes.put(phone, code);
        m.smsLog.put(phone, code);
        System.out.println("[server] SMS code for " + phone + ": " + code);
    }

    private void useCode(String phone, String code) {
        String expected = m.smsCodes.get(phone);
        if (expected == null || !expected.equals(code)) {
            throw new ApiError(10102);
        }
        m.smsCodes.remove(phone);
    }

    private Map<String, Object> signIn(User u) {
        for (Token old : m.tokens.values()) {
            if (old.uid == u.uid) {
                old.tExpire = Math.min(old.tExpire, Model.now() - 1); // a new login ends the earlier ones (10106)
            }
        }
        Token t = new Token();
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        t.token = sb.toString();
        t.uid = u.uid;
        t.tCheckin = Model.now();
        t.tExpire = t.tCheckin + TOKEN_LIFETIME;
        m.tokens.put(t.token, t);
        return obj("user", m.userInfo(u), "token", m.userToken(t));
    }

    private static String phone(Req r) {
        String phone = r.need("phone").trim();
        if (!phone.matches("\\d{5,15}")) {
            throw new ApiError(9999, "手机号码格式错误");
        }
        return phone;
    }

    // ---------------------------------------------------------------- account

    private Map<String, Object> register(Req r) {
        String phone = phone(r);
        if (m.userByPhone(phone) != null) {
            throw new ApiError(10100);
        }
        sendCode(phone);
        return null;
    }

    private Map<String, Object> create(Req r) {
        String phone = phone(r);
        if (m.userByPhone(phone) != null) {
            throw new ApiError(10100);
        }
        String name = r.need("name").trim();
        String secret = r.need("secret");
        useCode(phone, r.need("verify_code").trim());
        User u = new User();
        u.uid = ++m.nextUid;
        u.phone = phone;
        u.secret = secret;
        u.name = name;
        u.tCreate = Model.now();
        m.users.put(u.uid, u);
        return null;
    }

    private Map<String, Object> login(Req r) {
        String phone = r.need("phone").trim();
        User u = m.userByPhone(phone);
        if (u == null) {
            throw new ApiError(m.smsLog.containsKey(phone) ? 10103 : 10101);
        }
        if (!u.secret.equals(r.need("secret"))) {
            throw new ApiError(10104);
        }
        return signIn(u);
    }

    private Map<String, Object> checkin(Req r) {
        Token t = m.tokens.get(r.str("access_token"));
        t.tCheckin = Model.now();
        return obj("user", m.userInfo(m.user(r.uid)), "token", m.userToken(t));
    }

    private Map<String, Object> update(Req r) {
        User u = m.user(r.uid);
        if (r.has("name")) {
            String name = r.str("name").trim();
            if (name.isEmpty()) {
                throw new ApiError(9999, "昵称不能为空");
            }
            u.name = name;
        }
        if (r.has("company")) {
            u.company = r.str("company");
        }
        if (r.has("note")) {
            u.note = r.str("note");
        }
        if (r.has("intro")) {
            u.intro = r.str("intro");
        }
        if (r.has("head_img")) {
            u.headImg = r.str("head_img");
        }
        u.introImgs.removeAll(r.list("delimg"));
        u.introImgs.addAll(r.list("addimg"));
        return obj("user", m.userInfo(u));
    }

    private Map<String, Object> forget(Req r) {
        String phone = phone(r);
        if (m.userByPhone(phone) == null) {
            throw new ApiError(10101);
        }
        sendCode(phone);
        return null;
    }

    private Map<String, Object> reset(Req r) {
        String phone = phone(r);
        User u = m.userByPhone(phone);
        if (u == null) {
            throw new ApiError(10101);
        }
        String secret = r.need("secret");
        useCode(phone, r.need("verify_code").trim());
        u.secret = secret;
        m.tokens.values().removeIf(t -> t.uid == u.uid); // a new password ends the old logins
        return null;
    }

    private Map<String, Object> wxLogin(Req r) {
        String openid = r.need("openid");
        String unionid = r.str("unionid", "");
        User found = null;
        for (User u : m.users.values()) {
            if ((!unionid.isEmpty() && unionid.equals(u.wxUnionid)) || openid.equals(u.wxOpenid)) {
                found = u;
            }
        }
        if (found == null) {
            found = new User();
            found.uid = ++m.nextUid;
            found.wxOpenid = openid;
            found.wxUnionid = unionid;
            found.name = r.str("name", "微信用户");
            found.headImg = r.str("head_img", "");
            found.sex = (int) r.lng("sex", 0);
            found.tCreate = Model.now();
            m.users.put(found.uid, found);
        }
        return signIn(found);
    }

    private Map<String, Object> wxPhoneVerify(Req r) {
        String phone = phone(r);
        User owner = m.userByPhone(phone);
        if (owner != null && owner.uid != r.uid) {
            throw new ApiError(10100);
        }
        sendCode(phone);
        return null;
    }

    private Map<String, Object> wxPhoneBind(Req r) {
        User u = m.user(r.uid);
        String phone = phone(r);
        User owner = m.userByPhone(phone);
        if (owner != null && owner.uid != u.uid) {
            throw new ApiError(10100);
        }
        String secret = r.need("secret");
        useCode(phone, r.need("verify_code").trim());
        u.phone = phone;
        u.secret = secret;
        if (r.has("phone_country")) {
            u.phoneCountry = r.str("phone_country");
        }
        return null;
    }

    private Map<String, Object> wxBind(Req r) {
        User u = m.user(r.uid);
        String openid = r.need("openid");
        String unionid = r.str("unionid", "");
        for (User other : m.users.values()) {
            if (other.uid != u.uid && (openid.equals(other.wxOpenid) || (!unionid.isEmpty() && unionid.equals(other.wxUnionid)))) {
                throw new ApiError(10107);
            }
        }
        u.wxOpenid = openid;
        u.wxUnionid = unionid;
        if (u.headImg.isEmpty()) {
            u.headImg = r.str("head_img", "");
        }
        return null;
    }

    private Map<String, Object> wxPhoneUnbind(Req r) {
        User u = m.user(r.uid);
        if (u.wxOpenid.isEmpty()) {
            throw new ApiError(10109); // the phone is the only way in
        }
        if (u.phone.isEmpty()) {
            throw new ApiError(10108);
        }
        u.phone = "";
        u.phoneCountry = "";
        return null;
    }

    private Map<String, Object> wxUnbind(Req r) {
        User u = m.user(r.uid);
        if (u.phone.isEmpty()) {
            throw new ApiError(10108); // WeChat is the only way in
        }
        if (u.wxOpenid.isEmpty()) {
            throw new ApiError(10109);
        }
        u.wxOpenid = "";
        u.wxUnionid = "";
        return null;
    }

    // ---------------------------------------------------------------- people, timeline, favorites

    private Map<String, Object> search(Req r) {
        String keyword = r.str("keyword", "").trim();
        List<Map<String, Object>> found = new ArrayList<>();
        for (User u : Model.page(Model.filter(m.users.values(),
                u -> u.uid != r.uid && (Model.contains(u.name, keyword) || u.phone.equals(keyword))), r.page(), r.count())) {
            found.add(m.userOther(u));
        }
        return obj("users", found);
    }

    private Map<String, Object> timeline(Req r) {
        long userId = r.lng("user_id", r.uid);
        Map<String, Object> out = obj();
        List<Model.Timeline> mine = Model.newestFirst(Model.filter(m.timelines, t -> t.uid == userId), t -> t.id);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Model.Timeline t : Model.cursor(mine, t -> t.id, r.lng("before_id", 0), r.count(), out)) {
            rows.add(Model.timeline(t));
        }
        out.put("timelines", rows);
        return out;
    }

    private static String favoriteType(Req r) {
        String type = r.need("favorite_type");
        if (type.equals("favorite:article")) {
            return "article";
        } else if (type.equals("favorite:answer")) {
            return "answer";
        }
        throw new ApiError(9999, "收藏类型错误");
    }

    private Map<String, Object> favorite(Req r) {
        String type = favoriteType(r);
        long id = r.needLong("id");
        if (type.equals("article")) {
            m.article(id);
        } else {
            m.answer(id);
        }
        List<Favorite> mine = m.favorites.computeIfAbsent(r.uid, k -> new ArrayList<>());
        mine.removeIf(f -> f.type.equals(type) && f.id == id);
        if (r.lng("favorite", 1) == 1) {
            mine.add(new Favorite(type, id));
        }
        return null;
    }

    /** The user's favorites of one type, newest favorite first, dropping items deleted since. */
    private List<Long> favoriteIds(long uid, String type) {
        List<Long> ids = new ArrayList<>();
        List<Favorite> mine = m.favorites.getOrDefault(uid, new ArrayList<>());
        for (int i = mine.size() - 1; i >= 0; i--) {
            Favorite f = mine.get(i);
            if (f.type.equals(type) && (type.equals("article") ? m.articles.containsKey(f.id) : m.answers.containsKey(f.id))) {
                ids.add(f.id);
            }
        }
        return ids;
    }

    private Map<String, Object> favorites(Req r) {
        String type = favoriteType(r);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long id : Model.page(favoriteIds(r.uid, type), r.page(), r.count())) {
            rows.add(type.equals("article") ? m.article(m.articles.get(id), r.uid) : m.answerInfo(m.answers.get(id), r.uid));
        }
        return obj(type.equals("article") ? "articles" : "answers", rows);
    }

    // ---------------------------------------------------------------- search, report

    private Map<String, Object> searchAll(Req r) {
        String kw = r.str("keyword", "").trim();
        String type = r.str("search_type", "");
        long uid = r.uid;
        Map<String, Object> out = new HashMap<>();
        if (type.isEmpty() || type.equals("question")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Model.Question q : Model.newestFirst(Model.filter(m.questions.values(),
                    q -> Model.contains(q.title, kw) || Model.contains(q.desc, kw)), q -> q.id)) {
                rows.add(m.questionInfo(q, uid));
            }
            out.put("questions", rows);
        }
        if (type.isEmpty() || type.equals("community")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Model.Community c : Model.filter(m.communities.values(),
                    c -> Model.contains(c.name, kw) || Model.contains(c.note, kw))) {
                rows.add(m.communityInfo(c, uid));
            }
            out.put("communities", rows);
        }
        if (type.isEmpty() || type.equals("article")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Article a : Model.newestFirst(Model.filter(m.articles.values(), a -> Model.contains(a.content, kw)), a -> a.id)) {
                rows.add(m.article(a, uid));
            }
            out.put("articles", rows);
        }
        if (type.isEmpty() || type.equals("project")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Model.Project p : Model.newestFirst(Model.filter(m.projects.values(), p -> (p.partyA == uid || p.partyB == uid)
                    && (Model.contains(p.name, kw) || Model.contains(p.desc, kw)
                    || Model.contains(String.format("P%08d", p.id), kw))), p -> p.id)) {
                rows.add(m.project(p, uid));
            }
            out.put("projects", rows);
        }
        if (type.equals("favorite_answer")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (long id : favoriteIds(uid, "answer")) {
                Answer a = m.answers.get(id);
                Model.Question q = m.questions.get(a.questionId);
                if (Model.contains(a.content, kw) || (q != null && Model.contains(q.title, kw))) {
                    rows.add(m.answerInfo(a, uid));
                }
            }
            out.put("favorite_answers", rows);
        }
        if (type.equals("favorite_article")) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (long id : favoriteIds(uid, "article")) {
                Article a = m.articles.get(id);
                if (Model.contains(a.content, kw)) {
                    rows.add(m.article(a, uid));
                }
            }
            out.put("favorite_articles", rows);
        }
        // the app reads all six lists whatever the search_type
        for (String k : new String[] {"questions", "communities", "articles", "projects", "favorite_answers", "favorite_articles"}) {
            out.putIfAbsent(k, new ArrayList<>());
        }
        return out;
    }

    private Map<String, Object> report(Req r) {
        Map<String, Object> rep = obj("uid", r.uid, "report_type", r.lng("report_type", 0), "report_id", r.lng("report_id", 0),
                "reason_type", r.lng("reason_type", 0), "reason", r.str("reason", ""), "t", Model.now());
        m.reports.add(rep);
        System.out.println("[server] report " + rep);
        return null;
    }
}
