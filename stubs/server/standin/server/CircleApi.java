// Stand-in server: the app's API for circles, articles, comments and likes.
package standin.server;

import static standin.server.StandInServer.fail;
import static standin.server.StandInServer.json;
import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.ok;
import static standin.server.StandInServer.page;
import static standin.server.StandInServer.query;
import static standin.server.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Circles (owner, members, join requests, roles, mutes, chat group), their articles, comments and
 * replies, likes, highlights and reports, all kept in memory; pictures are the account area's
 * uploads. Each answer is built for the caller: their join status, their likes, what was said to them.
 */
final class CircleApi extends Area {
    // Seeded settings of the service: what a user needs to create a circle (either one).
    private static final int CREATE_MIN_ORDERS = 10;
    private static final String CREATE_MIN_PROFIT = "100";
    private static final int SHOWN_MEMBERS = 12; // members listed with a circle (memShow)
    private static final int SHOWN_REPLIES = 3; // replies listed under a top-level comment
    private static final String INVITE_HOST = "https://invite.trading.example/s"; // where shared cards and invitations link

    private final Map<String, JsonObject> groups = new LinkedHashMap<>(); // id -> circle (GroupBean fields it owns)
    private final List<JsonObject> members = new ArrayList<>(); // memberships (CircleMemberBean fields), owners excluded
    private final Map<String, JsonObject> articles = new LinkedHashMap<>(); // id -> article
    private final List<JsonObject> comments = new ArrayList<>(); // comments and replies (cid = top-level comment, 0 for one)
    private final List<JsonObject> likes = new ArrayList<>(); // likes of articles and comments
    private final List<JsonObject> complaints = new ArrayList<>(); // reports received
    private long nextGroup = 1, nextMember = 1, nextArticle = 1, nextComment = 1, nextLike = 1;

    @Override
    MockResponse dispatch(RecordedRequest r, String route, String uid, JsonObject user, JsonObject b) {
        switch (route) {
            case "GET /sso/host":
                return ok(INVITE_HOST);
            case "GET /fapi/v1/group":
                return groupList(r, uid);
            case "POST /fapi/v1/group":
                return saveGroup(uid, b);
            case "GET /fapi/v1/group/star/rank":
            case "GET /fapi/v1/group/star/rank/month":
            case "GET /fapi/v1/group/star/rank/week":
                return hotRank(route, query(r, "type"), uid);
            case "GET /fapi/v1/chat/group": {
                String search = query(r, "search");
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject g : groups.values()) {
                    if (str(g, "chatId") == null || str(g, "chatId").isEmpty()) continue;
                    if (search != null && !str(g, "name").toLowerCase().contains(search.toLowerCase())) continue;
                    out.add(obj("chat_id", str(g, "chatId"), "name", str(g, "name"), "id", str(g, "id"), "lang", str(g, "lang"),
                            "level", 0, "createdAt", g.get("createdAt"), "updatedAt", g.get("updatedAt"), "deletedAt", 0));
                }
                return paged(r, out);
            }
            case "POST /fapi/v1/group/join":
                return join(uid, b);
            case "POST /fapi/v1/group/quit":
                return quit(uid, user, b);
            case "GET /fapi/v1/group/count": {
                JsonObject g = groups.get(query(r, "gid"));
                if (g == null) return fail(400, "api.group.not_found", "Circle not found");
                long likeNum = 0, highlight = 0;
                for (JsonObject a : articles.values()) {
                    if (!str(a, "gid").equals(str(g, "id"))) continue;
                    likeNum += likeCount("article", str(a, "id"));
                    if (a.get("highlight").getAsBoolean()) highlight++;
                }
                return ok(obj("likeNum", String.valueOf(likeNum), "highlight", String.valueOf(highlight)));
            }
            case "GET /fapi/v1/group/qualification":
                return ok(qualification(uid));
            case "GET /fapi/v1/group/mem":
                return memberList(r);
            case "POST /fapi/v1/group/mem":
                return memberStatus(uid, b);
            case "POST /fapi/v1/group/complaint": {
                if (str(b, "type") == null || str(b, "linkId") == null || str(b, "reason") == null) {
                    return fail(400, "api.context.invalid_body_param.app_error", "Invalid report");
                }
                JsonObject c = b.deepCopy();
                c.addProperty("userId", uid);
                c.addProperty("createdAt", System.currentTimeMillis());
                complaints.add(c);
                return ok(null);
            }
            case "POST /fapi/v1/group/content/like":
                return like(uid, b);
            case "GET /fapi/v1/group/article":
                return articleList(r, uid);
            case "POST /fapi/v1/group/article":
                return publish(uid, b);
            case "DELETE /fapi/v1/group/article": {
                JsonObject a = articles.get(str(b, "id"));
                if (a == null) return fail(400, "api.article.not_found", "Article not found");
                JsonObject g = groups.get(str(a, "gid"));
                if (!uid.equals(str(a, "userId")) && !isManager(g, uid)) return fail(403, "api.group.no_permission", "No permission");
                removeArticle(str(a, "id"));
                return ok(null);
            }
            case "GET /fapi/v1/group/article/detail": {
                JsonObject a = articles.get(query(r, "id"));
                if (a == null) return fail(400, "api.article.not_found", "Article not found");
                return ok(articleView(a, uid));
            }
            case "POST /fapi/v1/group/article/highlight": {
                JsonObject a = articles.get(str(b, "aid"));
                if (a == null) return fail(400, "api.article.not_found", "Article not found");
                if (!isManager(groups.get(str(a, "gid")), uid)) return fail(403, "api.group.no_permission", "No permission");
                a.addProperty("highlight", b.has("highlight") && b.get("highlight").getAsBoolean());
                return ok(null);
            }
            case "GET /fapi/v1/group/article/comment":
                return commentList(r, uid);
            case "POST /fapi/v1/group/article/comment":
                return addComment(uid, user, b);
            case "DELETE /fapi/v1/group/article/comment": {
                JsonObject c = comment(str(b, "id"));
                JsonObject a = c == null ? null : articles.get(str(c, "aid"));
                if (c == null || a == null) return fail(400, "api.comment.not_found", "Comment not found");
                if (!uid.equals(str(c, "userId")) && !uid.equals(str(a, "userId"))) return fail(403, "api.group.no_permission", "No permission");
                String id = str(c, "id");
                comments.removeIf(x -> str(x, "id").equals(id) || str(x, "cid").equals(id));
                likes.removeIf(l -> "comment".equals(str(l, "type")) && comment(str(l, "linkId")) == null);
                return ok(null);
            }
            case "GET /fapi/v1/group/article/comment_me":
                return commentMe(r, uid);
            case "GET /fapi/v1/group/content/like_me":
                return likeMe(r, uid);
            default:
                return null;
        }
    }

    // Circles

    private MockResponse groupList(RecordedRequest r, String uid) {
        String gid = query(r, "gid"), owner = query(r, "uid"), joined = query(r, "joined"), search = query(r, "search"), lang = query(r, "lang");
        boolean memShow = "true".equals(query(r, "memShow")), newCount = "true".equals(query(r, "newArticleCount"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject g : groups.values()) {
            String id = str(g, "id");
            if (gid != null && !gid.equals(id)) continue;
            if (owner != null && !owner.equals(str(g, "userId"))) continue;
            // joined lists the circles the caller joined as a member, not those they own.
            if ("1".equals(joined) && (member(id, uid) == null || !"join".equals(str(member(id, uid), "status")))) continue;
            if (search != null && !search.isEmpty() && !id.equals(search) && !str(g, "name").toLowerCase().contains(search.toLowerCase())) continue;
            if (lang != null && !lang.isEmpty() && !lang.equalsIgnoreCase(str(g, "lang"))) continue;
            out.add(groupView(g, uid, memShow, newCount));
        }
        // sort 1 is by time, newest first; the default puts the largest circles first.
        Comparator<JsonObject> newest = Comparator.comparingLong((JsonObject g) -> g.get("createdAt").getAsLong()).reversed();
        out.sort("1".equals(query(r, "sort")) ? newest
                : Comparator.comparingLong((JsonObject g) -> Long.parseLong(str(g, "memberNum"))).reversed().thenComparing(newest));
        return paged(r, out);
    }

    private JsonObject groupView(JsonObject g, String uid, boolean memShow, boolean newCount) {
        JsonObject v = g.deepCopy();
        String id = str(g, "id");
        JsonObject owner = app.users.get(str(g, "userId"));
        List<JsonObject> joined = members(id, "join");
        v.addProperty("nickname", str(owner, "nickname"));
        v.addProperty("username", str(owner, "username"));
        v.addProperty("joinStatus", joinStatus(g, uid));
        v.addProperty("memberNum", String.valueOf(joined.size() + 1));
        v.addProperty("articleNum", String.valueOf(articles.values().stream().filter(a -> str(a, "gid").equals(id)).count()));
        // The owner shares strategies: an open "star" sync setting, kept by the sync area.
        boolean star = false;
        for (Area area : app.areas) {
            if (!(area instanceof SyncApi)) continue;
            for (JsonObject set : ((SyncApi) area).sets) {
                star |= str(g, "userId").equals(str(set, "userId")) && "star".equals(str(set, "role")) && "open".equals(str(set, "status"));
            }
        }
        v.addProperty("star", star);
        if (memShow) {
            JsonArray shown = new JsonArray();
            for (JsonObject m : joined.subList(0, Math.min(SHOWN_MEMBERS, joined.size()))) shown.add(obj("userId", str(m, "userId")));
            v.add("members", shown);
        } else {
            v.add("members", null);
        }
        if (newCount) {
            JsonObject mine = member(id, uid);
            long since = mine == null ? 0 : mine.get("lastViewAt").getAsLong();
            v.addProperty("newArticleNum", String.valueOf(articles.values().stream()
                    .filter(a -> str(a, "gid").equals(id) && a.get("createdAt").getAsLong() > since).count()));
        } else {
            v.addProperty("newArticleNum", "0");
        }
        return v;
    }

    /**
     * The hot ranking (type 2; group_join_rank and group_join by month and week): every circle by its participants, for a
     * period by the members who joined in it. The other rankings are the sync area's.
     */
    private MockResponse hotRank(String route, String type, String uid) {
        if (!"2".equals(type) && !"group_join_rank".equals(type) && !"group_join".equals(type)) return null;
        long since = route.endsWith("/month") ? SyncApi.monthStart(0) : route.endsWith("/week") ? SyncApi.weekStart() : -1;
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject g : groups.values()) {
            String id = str(g, "id"), owner = str(g, "userId"), status = joinStatus(g, uid);
            List<JsonObject> joined = members(id, "join");
            if (since < 0) {
                rows.add(obj("data", String.valueOf(joined.size() + 1), "gid", id, "name", str(g, "name"), "pictures", g.get("pictures"),
                        "userId", owner, "status", status));
                continue;
            }
            JsonObject circle = groupView(g, uid, false, false);
            circle.addProperty("status", status);
            JsonArray shown = new JsonArray();
            shown.add(circle);
            rows.add(obj("amount", String.valueOf(joined.stream().filter(m -> m.get("createdAt").getAsLong() >= since).count()), "groups", shown,
                    "nickname", str(app.users.get(owner), "nickname"), "time", route.substring(route.lastIndexOf('/') + 1), "type", type,
                    "updatedAt", System.currentTimeMillis(), "userId", owner));
        }
        rows.sort(Comparator.comparingLong((JsonObject x) -> Long.parseLong(str(x, since < 0 ? "data" : "amount"))).reversed());
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return since < 0 ? ok(out) : page(out);
    }

    /** "join", "apply" or "nopass" from the caller's membership, "" without one; the owner counts as joined. */
    private String joinStatus(JsonObject g, String uid) {
        if (uid.equals(str(g, "userId"))) return "join";
        JsonObject m = member(str(g, "id"), uid);
        return m == null ? "" : str(m, "status");
    }

    /** The user's completed orders (the strategies' sells, each with its realised profit) against the seeded minimums. */
    private JsonObject qualification(String uid) {
        List<JsonObject> sells = new ArrayList<>();
        for (Area area : app.areas) if (area instanceof TradeApi) sells = ((TradeApi) area).profits.getOrDefault(uid, sells);
        BigDecimal myProfit = BigDecimal.ZERO;
        for (JsonObject p : sells) myProfit = myProfit.add(new BigDecimal(str(p, "profit")));
        boolean qualified = sells.size() >= CREATE_MIN_ORDERS || myProfit.compareTo(new BigDecimal(CREATE_MIN_PROFIT)) >= 0;
        return obj("myOrderCount", String.valueOf(sells.size()), "myProfit", myProfit.stripTrailingZeros().toPlainString(),
                "orderCount", String.valueOf(CREATE_MIN_ORDERS), "profit", CREATE_MIN_PROFIT, "qualification", qualified);
    }

    /** Creates a circle (no id) for a qualified user, or changes one (id) for its owner; answers the circle's id. */
    private MockResponse saveGroup(String uid, JsonObject b) {
        String name = str(b, "name");
        JsonArray pictures = b.has("pictures") && b.get("pictures").isJsonArray() ? b.getAsJsonArray("pictures") : new JsonArray();
        if (name == null || name.trim().isEmpty() || pictures.size() == 0) {
            return fail(400, "api.context.invalid_body_param.app_error", "A circle needs a name and a picture");
        }
        long now = System.currentTimeMillis();
        JsonObject g;
        if (str(b, "id") != null) {
            g = groups.get(str(b, "id"));
            if (g == null) return fail(400, "api.group.not_found", "Circle not found");
            if (!uid.equals(str(g, "userId"))) return fail(403, "api.group.no_permission", "Only the owner can change the circle");
        } else {
            if (!qualification(uid).get("qualification").getAsBoolean()) {
                return fail(400, "api.group.qualification", "You do not meet the conditions to create a circle");
            }
            String id = String.valueOf(nextGroup++);
            g = obj("id", id, "userId", uid, "status", "open", "createdAt", now, "deletedAt", 0, "chatId", null);
            groups.put(id, g);
        }
        g.addProperty("name", name.trim());
        g.addProperty("info", String.valueOf(str(b, "info") == null ? "" : str(b, "info")));
        g.addProperty("type", "paid".equals(str(b, "type")) ? "paid" : "free");
        g.addProperty("lang", str(b, "lang"));
        g.add("pictures", pictures);
        g.addProperty("memExamine", b.has("memExamine") && !b.get("memExamine").isJsonNull() && b.get("memExamine").getAsBoolean());
        g.addProperty("articlePower", b.has("articlePower") && !b.get("articlePower").isJsonNull() ? b.get("articlePower").getAsInt() : 0);
        // An empty chat id unbinds the circle's group chat.
        if (b.has("chatId")) g.addProperty("chatId", str(b, "chatId") == null || str(b, "chatId").isEmpty() ? null : str(b, "chatId"));
        g.addProperty("updatedAt", now);
        // A circle that stops reviewing members lets its waiting applicants in.
        if (!g.get("memExamine").getAsBoolean()) {
            for (JsonObject m : members(str(g, "id"), "apply")) m.addProperty("status", "join");
        }
        return ok(str(g, "id"));
    }

    private MockResponse join(String uid, JsonObject b) {
        JsonObject g = groups.get(str(b, "gid"));
        if (g == null) return fail(400, "api.group.not_found", "Circle not found");
        if (uid.equals(str(g, "userId"))) return ok(null);
        JsonObject m = member(str(g, "id"), uid);
        long now = System.currentTimeMillis();
        if (m == null) {
            m = obj("id", String.valueOf(nextMember++), "gid", str(g, "id"), "userId", uid, "role", "normal", "mute", false,
                    "createdAt", now, "lastViewAt", 0L, "expireAt", 0L);
            members.add(m);
        } else if ("join".equals(str(m, "status"))) {
            return ok(null);
        }
        m.addProperty("status", g.get("memExamine").getAsBoolean() ? "apply" : "join");
        m.addProperty("createdAt", now);
        m.addProperty("updatedAt", now);
        return ok(null);
    }

    /**
     * With userId, an owner or administrator removes that member. Without, the caller leaves; the
     * owner leaving dismisses the circle, which needs the code mailed to them.
     */
    private MockResponse quit(String uid, JsonObject user, JsonObject b) {
        JsonObject g = groups.get(str(b, "gid"));
        if (g == null) return fail(400, "api.group.not_found", "Circle not found");
        String gid = str(g, "id");
        String target = str(b, "userId");
        if (target != null) {
            if (!isManager(g, uid) || target.equals(str(g, "userId"))) return fail(403, "api.group.no_permission", "No permission");
            members.removeIf(m -> str(m, "gid").equals(gid) && str(m, "userId").equals(target));
            return ok(null);
        }
        if (!uid.equals(str(g, "userId"))) {
            members.removeIf(m -> str(m, "gid").equals(gid) && str(m, "userId").equals(uid));
            return ok(null);
        }
        String email = String.valueOf(str(user, "email")).toLowerCase();
        String code = str(b, "emailCode");
        if (code == null || !code.equals(app.codes.get(email))) {
            return fail(400, "api.user.verified_email_code.error", "Verification code error");
        }
        // Google Authenticator secrets are kept by the account area's binding; without one to
        // check against, a bound user's code cannot pass.
        if (user.get("google_bind").getAsBoolean()) {
            return fail(400, "api.user.verified_google_code.error", "Google verification code error");
        }
        app.codes.remove(email);
        for (String aid : articles.values().stream().filter(a -> str(a, "gid").equals(gid)).map(a -> str(a, "id")).collect(Collectors.toList())) {
            removeArticle(aid);
        }
        members.removeIf(m -> str(m, "gid").equals(gid));
        groups.remove(gid);
        return ok(null);
    }

    // Members

    private JsonObject member(String gid, String uid) {
        for (JsonObject m : members) if (str(m, "gid").equals(gid) && str(m, "userId").equals(uid)) return m;
        return null;
    }

    private List<JsonObject> members(String gid, String status) {
        return members.stream().filter(m -> str(m, "gid").equals(gid) && str(m, "status").equals(status)).collect(Collectors.toList());
    }

    /** The owner, or a joined member with the administrator role. */
    private boolean isManager(JsonObject g, String uid) {
        if (g == null) return false;
        if (uid.equals(str(g, "userId"))) return true;
        JsonObject m = member(str(g, "id"), uid);
        return m != null && "join".equals(str(m, "status")) && "admin".equals(str(m, "role"));
    }

    private JsonObject memberView(JsonObject m) {
        JsonObject v = m.deepCopy();
        JsonObject u = app.users.get(str(m, "userId"));
        v.addProperty("nickname", str(u, "nickname"));
        v.addProperty("username", str(u, "username"));
        v.addProperty("imUsername", str(u, "im_username"));
        return v;
    }

    /** A circle's members (status filter, "join" by default), or one user's membership (userId). */
    private MockResponse memberList(RecordedRequest r) {
        String gid = query(r, "gid"), status = query(r, "status"), userId = query(r, "userId");
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : members) {
            if (!str(m, "gid").equals(gid)) continue;
            if (userId != null ? !userId.equals(str(m, "userId")) : !str(m, "status").equals(status == null ? "join" : status)) continue;
            if (userId != null && status != null && !status.equals(str(m, "status"))) continue;
            out.add(memberView(m));
        }
        return paged(r, out);
    }

    /** An owner or administrator decides a join request (status) or mutes (mute); only the owner sets roles. */
    private MockResponse memberStatus(String uid, JsonObject b) {
        JsonObject g = groups.get(str(b, "gid"));
        JsonObject m = null;
        for (JsonObject x : members) if (str(x, "id").equals(str(b, "id")) && str(x, "gid").equals(str(b, "gid"))) m = x;
        if (g == null || m == null) return fail(400, "api.group.member_not_found", "Member not found");
        if (!isManager(g, uid) || (b.has("role") && !uid.equals(str(g, "userId")))) return fail(403, "api.group.no_permission", "No permission");
        String status = str(b, "status");
        if (status != null) {
            if (!status.equals("join") && !status.equals("nopass")) return fail(400, "api.context.invalid_body_param.app_error", "Invalid status");
            m.addProperty("status", status);
        }
        String role = str(b, "role");
        if (role != null) {
            if (!role.equals("admin") && !role.equals("normal")) return fail(400, "api.context.invalid_body_param.app_error", "Invalid role");
            m.addProperty("role", role);
        }
        if (b.has("mute") && !b.get("mute").isJsonNull()) m.addProperty("mute", b.get("mute").getAsBoolean());
        m.addProperty("updatedAt", System.currentTimeMillis());
        return ok(null);
    }

    // Articles

    private JsonObject articleView(JsonObject a, String uid) {
        JsonObject v = a.deepCopy();
        String id = str(a, "id");
        JsonObject author = app.users.get(str(a, "userId"));
        JsonObject g = groups.get(str(a, "gid"));
        v.addProperty("nickname", str(author, "nickname"));
        v.addProperty("username", str(author, "username"));
        v.addProperty("groupName", str(g, "name"));
        v.addProperty("groupOwner", str(g, "userId"));
        v.addProperty("commentNum", String.valueOf(comments.stream().filter(c -> str(c, "aid").equals(id)).count()));
        v.addProperty("likeNum", likeCount("article", id));
        v.addProperty("liked", liked(uid, "article", id));
        return v;
    }

    /** One circle's articles (gid), or without gid those of every circle the caller owns or joined; newest first. */
    private MockResponse articleList(RecordedRequest r, String uid) {
        String gid = query(r, "gid");
        boolean onlyHighlight = "1".equals(query(r, "highlight"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject a : articles.values()) {
            JsonObject g = groups.get(str(a, "gid"));
            if (gid != null ? !gid.equals(str(a, "gid")) : !"join".equals(joinStatus(g, uid))) continue;
            if (onlyHighlight && !a.get("highlight").getAsBoolean()) continue;
            out.add(articleView(a, uid));
        }
        out.sort(Comparator.comparingLong((JsonObject a) -> a.get("createdAt").getAsLong()).reversed());
        // A member reading a circle's articles has seen its new posts.
        JsonObject mine = gid == null ? null : member(gid, uid);
        if (mine != null) mine.addProperty("lastViewAt", System.currentTimeMillis());
        return paged(r, out);
    }

    /**
     * A new article (no id) where the caller may publish: the owner always; joined members when the
     * circle lets all members publish (articlePower 2), administrators when it lets them (1); muted
     * members never. With id, the author changes their article.
     */
    private MockResponse publish(String uid, JsonObject b) {
        String content = String.valueOf(str(b, "content") == null ? "" : str(b, "content"));
        JsonArray pictures = b.has("pictures") && b.get("pictures").isJsonArray() ? b.getAsJsonArray("pictures") : new JsonArray();
        if (content.trim().isEmpty() && pictures.size() == 0) return fail(400, "api.context.invalid_body_param.app_error", "The article is empty");
        long now = System.currentTimeMillis();
        JsonObject a;
        if (str(b, "id") != null) {
            a = articles.get(str(b, "id"));
            if (a == null) return fail(400, "api.article.not_found", "Article not found");
            if (!uid.equals(str(a, "userId"))) return fail(403, "api.group.no_permission", "Only the author can edit the article");
        } else {
            JsonObject g = groups.get(str(b, "gid"));
            if (g == null) return fail(400, "api.group.not_found", "Circle not found");
            JsonObject m = member(str(g, "id"), uid);
            boolean owner = uid.equals(str(g, "userId"));
            boolean joined = m != null && "join".equals(str(m, "status"));
            int power = g.get("articlePower").getAsInt();
            if (!owner && !(joined && (power == 2 || power == 1 && "admin".equals(str(m, "role"))))) {
                return fail(403, "api.group.no_permission", "You cannot publish in this circle");
            }
            if (joined && m.get("mute").getAsBoolean()) return fail(403, "api.group.muted", "You are muted in this circle");
            String id = String.valueOf(nextArticle++);
            a = obj("id", id, "gid", str(g, "id"), "userId", uid, "highlight", false, "createdAt", now);
            articles.put(id, a);
        }
        a.addProperty("title", String.valueOf(str(b, "title") == null ? "" : str(b, "title")));
        a.addProperty("content", content);
        a.add("pictures", pictures);
        a.addProperty("type", String.valueOf(str(b, "type") == null ? "free" : str(b, "type")));
        a.addProperty("updatedAt", now);
        return ok(articleView(a, uid));
    }

    private void removeArticle(String id) {
        articles.remove(id);
        comments.removeIf(c -> str(c, "aid").equals(id));
        likes.removeIf(l -> str(l, "aid").equals(id));
    }

    // Comments

    private JsonObject comment(String id) {
        for (JsonObject c : comments) if (str(c, "id").equals(id)) return c;
        return null;
    }

    private JsonObject commentView(JsonObject c, String uid) {
        JsonObject v = c.deepCopy();
        JsonObject u = app.users.get(str(c, "userId"));
        v.addProperty("nickname", str(u, "nickname"));
        v.addProperty("username", str(u, "username"));
        v.addProperty("likeNum", likeCount("comment", str(c, "id")));
        v.addProperty("liked", liked(uid, "comment", str(c, "id")));
        return v;
    }

    private List<JsonObject> replies(String cid) {
        return comments.stream().filter(c -> str(c, "cid").equals(cid))
                .sorted(Comparator.comparingLong((JsonObject c) -> c.get("createdAt").getAsLong())).collect(Collectors.toList());
    }

    /** An article's top-level comments, newest first, each with its first replies; with cid, that comment's replies. */
    private MockResponse commentList(RecordedRequest r, String uid) {
        String aid = query(r, "aid"), cid = query(r, "cid");
        List<JsonObject> out = new ArrayList<>();
        if (cid != null) {
            for (JsonObject c : replies(cid)) out.add(commentView(c, uid));
            return paged(r, out);
        }
        List<JsonObject> top = comments.stream().filter(c -> str(c, "aid").equals(aid) && "0".equals(str(c, "cid")))
                .sorted(Comparator.comparingLong((JsonObject c) -> c.get("createdAt").getAsLong()).reversed()).collect(Collectors.toList());
        for (JsonObject c : top) {
            JsonObject v = commentView(c, uid);
            List<JsonObject> all = replies(str(c, "id"));
            JsonArray shown = new JsonArray();
            for (JsonObject reply : all.subList(0, Math.min(SHOWN_REPLIES, all.size()))) shown.add(commentView(reply, uid));
            v.add("children", shown);
            v.addProperty("childrenTotal", all.size());
            out.add(v);
        }
        return paged(r, out);
    }

    /** A comment on an article, or with cid a reply under that comment to cUserId; muted members cannot comment. */
    private MockResponse addComment(String uid, JsonObject user, JsonObject b) {
        JsonObject a = articles.get(str(b, "aid"));
        if (a == null) return fail(400, "api.article.not_found", "Article not found");
        String content = str(b, "content");
        if (content == null || content.trim().isEmpty()) return fail(400, "api.context.invalid_body_param.app_error", "The comment is empty");
        JsonObject m = member(str(a, "gid"), uid);
        if (m != null && "join".equals(str(m, "status")) && m.get("mute").getAsBoolean()) {
            return fail(403, "api.group.muted", "You are muted in this circle");
        }
        String cid = "0", cUserId = "", cNickname = "";
        if (str(b, "cid") != null) {
            JsonObject parent = comment(str(b, "cid"));
            if (parent == null || !str(parent, "aid").equals(str(a, "id"))) return fail(400, "api.comment.not_found", "Comment not found");
            // A reply to a reply is filed under the same top-level comment.
            cid = "0".equals(str(parent, "cid")) ? str(parent, "id") : str(parent, "cid");
            cUserId = str(b, "cUserId") == null ? str(parent, "userId") : str(b, "cUserId");
            cNickname = str(app.users.get(cUserId), "nickname");
        }
        long now = System.currentTimeMillis();
        JsonObject c = obj("id", nextComment++, "aid", Long.parseLong(str(a, "id")), "cid", Long.parseLong(cid), "cUserId", cUserId,
                "cNickname", cNickname, "userId", uid, "content", content.trim(), "createdAt", now, "updatedAt", now, "deletedAt", 0);
        comments.add(c);
        return ok(commentView(c, uid));
    }

    /** Comments on the caller's articles and replies to the caller, by others, newest first. */
    private MockResponse commentMe(RecordedRequest r, String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : comments) {
            JsonObject a = articles.get(str(c, "aid"));
            if (a == null || uid.equals(str(c, "userId"))) continue;
            boolean top = "0".equals(str(c, "cid"));
            if (top ? !uid.equals(str(a, "userId")) : !uid.equals(str(c, "cUserId"))) continue;
            JsonObject u = app.users.get(str(c, "userId"));
            JsonObject parent = top ? null : comment(str(c, "cid"));
            out.add(obj("id", str(c, "id"), "aid", str(c, "aid"), "cid", str(c, "cid"), "cUserId", str(c, "cUserId"), "content", str(c, "content"),
                    "createdAt", c.get("createdAt"), "updatedAt", c.get("updatedAt"), "deletedAt", "0",
                    "likeNum", String.valueOf(likeCount("comment", str(c, "id"))), "userId", str(c, "userId"),
                    "nickname", str(u, "nickname"), "username", str(u, "username"),
                    "oriContent", top ? str(a, "content") : str(parent, "content"), "groupName", str(groups.get(str(a, "gid")), "name")));
        }
        out.sort(Comparator.comparingLong((JsonObject c) -> c.get("createdAt").getAsLong()).reversed());
        return paged(r, out);
    }

    // Likes

    private long likeCount(String type, String linkId) {
        return likes.stream().filter(l -> type.equals(str(l, "type")) && linkId.equals(str(l, "linkId"))).count();
    }

    private boolean liked(String uid, String type, String linkId) {
        return likes.stream().anyMatch(l -> type.equals(str(l, "type")) && linkId.equals(str(l, "linkId")) && uid.equals(str(l, "userId")));
    }

    /** Turns the caller's like of an article or comment (type, id) on, or off when it is on. */
    private MockResponse like(String uid, JsonObject b) {
        String type = str(b, "type"), linkId = str(b, "id");
        JsonObject target = "article".equals(type) ? articles.get(linkId) : "comment".equals(type) ? comment(linkId) : null;
        if (target == null) return fail(400, "api.context.invalid_body_param.app_error", "Nothing to like");
        Predicate<JsonObject> mine = l -> type.equals(str(l, "type")) && linkId.equals(str(l, "linkId")) && uid.equals(str(l, "userId"));
        if (!likes.removeIf(mine)) {
            likes.add(obj("id", String.valueOf(nextLike++), "type", type, "linkId", linkId, "aid", str(target, "aid") == null ? linkId : str(target, "aid"),
                    "userId", uid, "owner", str(target, "userId"), "createdAt", System.currentTimeMillis()));
        }
        return ok(null);
    }

    /** Others' likes of the caller's articles and comments, newest first. */
    private MockResponse likeMe(RecordedRequest r, String uid) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : likes) {
            if (!uid.equals(str(l, "owner")) || uid.equals(str(l, "userId"))) continue;
            JsonObject u = app.users.get(str(l, "userId"));
            JsonObject a = articles.get(str(l, "aid"));
            JsonObject target = "article".equals(str(l, "type")) ? a : comment(str(l, "linkId"));
            out.add(obj("id", str(l, "id"), "aid", str(l, "aid"), "linkId", str(l, "linkId"), "type", str(l, "type"),
                    "content", str(target, "content"), "pictures", a == null ? null : a.get("pictures"), "createdAt", l.get("createdAt"),
                    "userId", str(l, "userId"), "nickname", str(u, "nickname"), "username", str(u, "username")));
        }
        out.sort(Comparator.comparingLong((JsonObject l) -> l.get("createdAt").getAsLong()).reversed());
        return paged(r, out);
    }

    // Paging

    /** The app's list envelope for one page (offset, limit) of the whole list; total counts the whole list. */
    private static MockResponse paged(RecordedRequest r, List<JsonObject> all) {
        int offset = query(r, "offset") == null ? 0 : Integer.parseInt(query(r, "offset"));
        int limit = query(r, "limit") == null ? all.size() : Integer.parseInt(query(r, "limit"));
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(all.size(), offset + limit); i++) list.add(all.get(i));
        return json(200, obj("code", 200, "msg", "success", "data", obj("list", list, "total", all.size()), "total", all.size()));
    }
}
