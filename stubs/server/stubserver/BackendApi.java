// Stand-in for the game's own backend server: the SDK's /v1 API, answered from the requests, state in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The /v1 endpoints (items 1-11 of the backend protocol). All state is guarded by this object. */
final class BackendApi {
    static final int OK = 0;
    static final int FAIL = 1;
    static final int BAD_PARAMS = 50001;
    static final int NO_USER = 510004;
    static final int ORDER_EXISTS = 510008;
    static final int NO_ORDER = 510024;
    static final int ALREADY_BOUND = 510018;
    static final int BAD_REFRESH = 110013;

    private static final Gson GSON = new Gson();
    private static final Set<String> LOGIN_TYPES = Set.of("DEVICE", "FACEBOOK", "GOOGLE");
    private static final Set<String> BIND_TYPES = Set.of("FACEBOOK", "GOOGLE");
    private static final Pattern POPUPS = Pattern.compile("/v1/system/client/activity/([^/]+)/pop_up_windows");
    private static final Pattern ORDER = Pattern.compile("/v1/orders/([^/]+)");
    private static final Pattern REPLIES = Pattern.compile("/v1/complaints/replications/([^/]+)");

    private final String site;
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> byAccount = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, User> byRefresh = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Set<String> cpOrderNums = new HashSet<>();
    private final List<Complaint> complaints = new ArrayList<>();
    private final Map<Long, List<Reply>> replies = new HashMap<>();
    private long lastUserId;
    private long lastOrder;
    private long lastMessageId;
    volatile String loginNotice = "";

    /** @param site where the server's own pages and images are, e.g. http://127.0.0.1:18080 */
    BackendApi(String site) {
        this.site = site;
    }

    /** Answers one request; null when no endpoint has that method and path. */
    synchronized JsonObject handle(String method, String path, String token, JsonObject body) {
        path = path.replaceAll("/+$", "");
        boolean post = method.equals("POST");
        boolean get = method.equals("GET");
        Matcher m;
        if (post && path.equals("/v1/system/client/configure")) return configure();
        if (post && path.equals("/v1/users/login")) return login(body);
        if (get && path.equals("/v1/users/refresh_token")) return refresh(token);
        if (post && path.equals("/v1/users/accounts")) return bind(token, body);
        if (get && POPUPS.matcher(path).matches()) return result(OK, "success", popups());
        if (post && path.equals("/v1/orders")) return createOrder(token, body);
        if (post && (m = ORDER.matcher(path)).matches()) return verifyOrder(m.group(1), body);
        if (post && path.equals("/v1/users/roles")) return saveRole(token, body);
        if (post && path.equals("/v1/complaints")) return submitComplaint(token, body);
        if (get && path.equals("/v1/complaints")) return listComplaints(token);
        if (get && (m = REPLIES.matcher(path)).matches()) return listReplies(token, m.group(1));
        return null;
    }

    // 1. client configuration: pages this server serves itself
    private JsonObject configure() {
        JsonObject data = new JsonObject();
        data.addProperty("bhmtUrl", page("bhmt"));
        data.addProperty("fbAppFansUrl", page("fb-app-fans"));
        data.addProperty("fbWebFansUrl", page("fb-web-fans"));
        data.addProperty("gameManualUrl", page("game-manual"));
        data.addProperty("privacyUrl", page("privacy"));
        data.addProperty("protocolUrl", page("protocol"));
        data.addProperty("windowEnable", true);
        return result(OK, "success", data);
    }

    // 2. login by account (a) or by a stored account's access token (b)
    private JsonObject login(JsonObject body) {
        if (body.has("token")) {
            User user = byToken.get(str(body, "token"));
            return user == null ? error(NO_USER, "user does not exist") : loggedIn(user, false);
        }
        String openType = str(body, "openType");
        String account = str(body, "account");
        if (!LOGIN_TYPES.contains(openType) || account.isEmpty()) {
            return error(BAD_PARAMS, "openType must be DEVICE, FACEBOOK or GOOGLE and account non-empty");
        }
        User user = byAccount.get(openType + ":" + account);
        if (user != null) {
            if (!str(body, "nickName").isEmpty()) user.nickName = str(body, "nickName");
            if (!str(body, "email").isEmpty()) user.email = str(body, "email");
            return loggedIn(user, false);
        }
        user = new User(++lastUserId, openType, account, str(body, "nickName"), str(body, "email"));
        users.add(user);
        byAccount.put(openType + ":" + account, user);
        return loggedIn(user, true);
    }

    private JsonObject loggedIn(User user, boolean created) {
        issueTokens(user);
        return result(OK, "success", userJson(user, created));
    }

    // 3. a new token pair for a refresh token; the old pair stops working
    private JsonObject refresh(String refreshToken) {
        User user = byRefresh.get(refreshToken);
        if (user == null) return error(BAD_REFRESH, "refresh token is invalid");
        issueTokens(user);
        JsonObject data = new JsonObject();
        data.addProperty("accessToken", user.token);
        data.addProperty("refreshToken", user.refreshToken);
        return result(OK, "success", data);
    }

    // 4. bind the current guest to a Facebook or Google account
    private JsonObject bind(String token, JsonObject body) {
        User user = byToken.get(token);
        if (user == null) return error(NO_USER, "user does not exist");
        String openType = str(body, "openType");
        String account = str(body, "account");
        if (!BIND_TYPES.contains(openType) || account.isEmpty()) {
            return error(BAD_PARAMS, "openType must be FACEBOOK or GOOGLE and account non-empty");
        }
        if (!"DEVICE".equals(user.openType)) return error(FAIL, "not a guest account");
        if (byAccount.containsKey(openType + ":" + account)) return error(ALREADY_BOUND, "account already bound");
        byAccount.remove(user.openType + ":" + user.account);
        user.openType = openType;
        user.account = account;
        user.nickName = str(body, "nickName");
        if (!str(body, "email").isEmpty()) user.email = str(body, "email");
        byAccount.put(openType + ":" + account, user);
        return result(OK, "success", userJson(user, false));
    }

    // 5. popups: id -> popup, pages given out of seq order
    private JsonObject popups() {
        JsonObject data = new JsonObject();
        data.add("lom_google_login", popup("Welcome", "Go", "inner", page("event"),
                content(2, page("event"), "inner", 2), content(1, page("notice"), "outer", 1)));
        data.add("lom_google_main", popup("Event", "Join", "outer", page("event"),
                content(5, page("event"), "none", 3), content(3, page("notice"), "inner", 1),
                content(4, page("event"), "outer", 2)));
        data.add("lom_google_shop", popup("Shop", "Buy", "inner", page("shop"),
                content(6, page("shop"), "inner", 1)));
        return data;
    }

    private JsonObject popup(String title, String btnName, String btnAction, String btnLink, JsonObject... contents) {
        JsonObject popup = new JsonObject();
        popup.addProperty("title", title);
        popup.addProperty("btnName", btnName);
        popup.addProperty("btnAction", btnAction);
        popup.addProperty("btnLink", btnLink);
        JsonArray list = new JsonArray();
        for (JsonObject content : contents) list.add(content);
        popup.add("contents", list);
        return popup;
    }

    private JsonObject content(int image, String jumpLink, String linkAction, int seq) {
        JsonObject content = new JsonObject();
        content.addProperty("contentUrl", site + "/images/" + image + ".png");
        content.addProperty("jumpLink", jumpLink);
        content.addProperty("linkAction", linkAction);
        content.addProperty("type", "pic");
        content.addProperty("seq", seq);
        return content;
    }

    // 6. create an order
    private JsonObject createOrder(String token, JsonObject body) {
        User user = byToken.get(token);
        if (user == null) return error(NO_USER, "user does not exist");
        if (str(body, "productId").isEmpty()) return error(BAD_PARAMS, "productId is empty");
        String cpOrderNum = str(body, "cpOrderNum");
        if (!cpOrderNum.isEmpty() && !cpOrderNums.add(cpOrderNum)) return error(ORDER_EXISTS, "order already exists");
        Order order = new Order(String.format("DZ%08d", ++lastOrder), fields(body));
        orders.put(order.getOrderNum(), order);
        return result(OK, "success", orderNum(order));
    }

    // 7. verify an order's payment (again gives the same success)
    private JsonObject verifyOrder(String orderNum, JsonObject body) {
        Order order = orders.get(orderNum);
        if (order == null) return error(NO_ORDER, "order does not exist");
        if (str(body, "payToken").isEmpty()) return error(BAD_PARAMS, "payToken is empty");
        order.verify(fields(body));
        return result(OK, "success", orderNum(order));
    }

    private static JsonObject orderNum(Order order) {
        JsonObject data = new JsonObject();
        data.addProperty("orderNum", order.getOrderNum());
        return data;
    }

    // 8. store the user's role
    private JsonObject saveRole(String token, JsonObject body) {
        User user = byToken.get(token);
        if (user == null) return error(NO_USER, "user does not exist");
        user.role = new Role(user.getId(), str(body, "roleId"), str(body, "roleName"), str(body, "roleLevel"),
                str(body, "zoneId"), str(body, "zoneName"));
        return result(OK, "success", new JsonObject());
    }

    // 9. submit a question; support answers it at once
    private JsonObject submitComplaint(String token, JsonObject body) {
        User user = byToken.get(token);
        if (user == null) return error(NO_USER, "user does not exist");
        String content = str(body, "content").trim();
        if (content.isEmpty()) return error(BAD_PARAMS, "content is empty");
        String userName = !str(body, "roleName").isEmpty() ? str(body, "roleName")
                : user.nickName.isEmpty() ? user.getUid() : user.nickName;
        Complaint complaint = new Complaint(++lastMessageId, user.getUid(), userName, content, str(body, "roleId"),
                str(body, "roleName"), str(body, "serverId"), str(body, "serverName"), now());
        complaints.add(complaint);
        List<Reply> thread = new ArrayList<>();
        thread.add(new Reply(++lastMessageId, complaint.id(), reply(complaint), now(), 0, user.getUid(), "Support",
                "support", 0));
        replies.put(complaint.id(), thread);
        JsonObject data = new JsonObject();
        data.addProperty("id", complaint.id());
        return result(OK, "success", data);
    }

    /** Support's first answer, worked out from the question: its number, who asked it and from which server. */
    private static String reply(Complaint complaint) {
        String server = !complaint.serverName().isEmpty() ? complaint.serverName()
                : complaint.serverId().isEmpty() ? "no server" : complaint.serverId();
        return "Dear " + complaint.userName() + " (" + server + "), we have received question #" + complaint.id()
                + " and will answer it soon.";
    }

    // 10. the user's questions, newest first
    private JsonObject listComplaints(String token) {
        User user = byToken.get(token);
        if (user == null) return error(NO_USER, "user does not exist");
        JsonArray list = new JsonArray();
        for (int i = complaints.size() - 1; i >= 0; i--) {
            Complaint c = complaints.get(i);
            if (!c.userId().equals(user.getUid())) continue;
            JsonObject item = GSON.toJsonTree(c).getAsJsonObject();
            item.addProperty("fromUser", 1);
            list.add(item);
        }
        return result(OK, "success", list);
    }

    // 11. a question's thread: the question first, then the replies
    private JsonObject listReplies(String token, String complaintId) {
        User user = byToken.get(token);
        if (user == null) return error(NO_USER, "user does not exist");
        Complaint complaint = null;
        for (Complaint c : complaints) {
            if (String.valueOf(c.id()).equals(complaintId) && c.userId().equals(user.getUid())) complaint = c;
        }
        if (complaint == null) return error(FAIL, "no such complaint");
        JsonArray list = new JsonArray();
        list.add(GSON.toJsonTree(new Reply(complaint.id(), complaint.id(), complaint.content(),
                complaint.createdTime(), 1, complaint.userId(), complaint.userName(), "", 0)));
        for (Reply reply : replies.get(complaint.id())) list.add(GSON.toJsonTree(reply));
        return result(OK, "success", list);
    }

    // helpers

    private void issueTokens(User user) {
        byToken.remove(user.token);
        byRefresh.remove(user.refreshToken);
        user.token = UUID.randomUUID().toString();
        user.refreshToken = UUID.randomUUID().toString();
        byToken.put(user.token, user);
        byRefresh.put(user.refreshToken, user);
    }

    private JsonObject userJson(User user, boolean created) {
        JsonObject data = new JsonObject();
        data.addProperty("id", user.getId());
        data.addProperty("uid", user.getUid());
        data.addProperty("token", user.token);
        data.addProperty("refreshToken", user.refreshToken);
        data.addProperty("openType", user.openType);
        data.addProperty("account", user.account);
        data.addProperty("nickName", user.nickName);
        data.addProperty("email", user.email);
        data.addProperty("isCreate", created);
        data.addProperty("notice", loginNotice);
        return data;
    }

    private String page(String name) {
        return site + "/pages/" + name + ".html";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** A member as text: "" when absent or null, a primitive's text otherwise. */
    private static String str(JsonObject body, String key) {
        JsonElement e = body.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static Map<String, String> fields(JsonObject body) {
        Map<String, String> map = new HashMap<>();
        for (String key : body.keySet()) map.put(key, str(body, key));
        return map;
    }

    private static JsonObject error(int code, String desc) {
        return result(code, desc, JsonNull.INSTANCE);
    }

    private static JsonObject result(int code, String desc, JsonElement data) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("desc", desc);
        result.add("data", data);
        return result;
    }

    // state, for StubServer's accessors and reset

    synchronized List<User> users() { return List.copyOf(users); }
    synchronized List<Order> orders() { return List.copyOf(orders.values()); }
    synchronized List<Complaint> complaints() { return List.copyOf(complaints); }
    synchronized List<Reply> replies(long complaintId) {
        return List.copyOf(replies.getOrDefault(complaintId, List.of()));
    }

    synchronized void reset() {
        users.clear();
        byAccount.clear();
        byToken.clear();
        byRefresh.clear();
        orders.clear();
        cpOrderNums.clear();
        complaints.clear();
        replies.clear();
        loginNotice = "";
    }
}
