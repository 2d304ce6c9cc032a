// Stand-in for the app's web API (its real server is not here). A small in-memory server on
// loopback that answers every endpoint of com.pelritec.app.api.ApiService from what it is sent:
// accounts, passwords, tokens, diaries, likes, tags, articles, comments, messages, check-ins,
// complaints. Verification codes that the real server would e-mail are written to its log.
package stub;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class ApiStub extends HttpBase {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Privacy codes as stored: 0 self only, 1 friends, 2 public. */
    static final int PRIVATE = 0, FRIENDS = 1, PUBLIC = 2;
    /** Visit scope 0-3: all, three days, half a month, a year. */
    private static final int[] SCOPE_DAYS = {0, 3, 15, 365};
    static final String LATEST_VERSION = "1.0.0";

    public static final class User {
        public int id, privacy = PUBLIC, visitScope, visitCount;
        public String account, password, nickname, motto = "", signature = "", thumbnail = "";
    }

    public static final class Diary {
        public int id, userId;
        public String title, content, tag;
        public LocalDateTime date;
        public final Set<Integer> likes = new HashSet<>();
    }

    public static final class Article {
        public int id, viewCount;
        public String title, desc, content, date;
        public final Set<Integer> likes = new HashSet<>();
    }

    public static final class Comment {
        public int id, articleId, userId;
        public String content, date;
    }

    public static final class Message {
        public int id, fromId, toId;
        public String content, date;
        public boolean read;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, User> users = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final List<Diary> diaries = new ArrayList<>();
    private final List<Article> articles = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private final Map<Integer, Set<LocalDate>> checkins = new HashMap<>();
    private final List<Map<String, Object>> complaints = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private int nextId = 100;
    private boolean adAppDiary = false;
    private int adInterval = 5;

    public ApiStub() {
        reset();
    }

    /** Back to the seed data: three users (Bob private), their diaries, articles and messages. */
    public synchronized void reset() {
        users.clear(); tokens.clear(); diaries.clear(); articles.clear(); comments.clear();
        messages.clear(); checkins.clear(); complaints.clear(); codes.clear(); uploads.clear();
        adAppDiary = false; adInterval = 5; nextId = 100; down = false;
        User alice = user(1, "alice@example.com", "alice123", "Alice", PUBLIC, "Write a little every day.");
        User bob = user(2, "bob@example.com", "bob123", "Bob", PRIVATE, "Keeping to myself.");
        User carol = user(3, "carol@example.com", "carol123", "Carol", PUBLIC, "");
        carol.signature = "Coffee and notes";
        carol.visitScope = 1;
        LocalDateTime now = LocalDateTime.now();
        diary(1, alice.id, "Morning run", "Ran **five** kilometres by the river.", "运动", now.minusHours(5));
        diary(2, alice.id, "Work notes", "Finished the report.\n## Next\nPlan the week.", "工作", now.minusDays(2));
        diary(3, alice.id, "A quiet Sunday", "Read a book ![cover](http://127.0.0.1/cover.png) all afternoon.", "生活", now.minusDays(20));
        diary(4, bob.id, "Secret plans", "Nobody reads this.", "生活", now.minusDays(1));
        diary(5, carol.id, "Fresh beans", "Tried a new roast today.", "咖啡", now.minusHours(2));
        diary(6, carol.id, "Last month", "Moved to a new flat.", "生活", now.minusDays(30));
        article(1, "Why keep a diary", "Small notes, clear mind", "# Why\nA diary keeps **what matters**.\n```\nwrite();\n```\n* it is short\n* it is yours");
        article(2, "Writing habits", "Five minutes a day", "Start small and keep going.");
        article(3, "On privacy", "Who sees what", "Choose who can visit your page in *Settings*.");
        message(carol.id, alice.id, "Nice run!", now.minusHours(1));
        message(bob.id, alice.id, "See you Monday", now.minusDays(1));
        message(alice.id, carol.id, "Thanks for the tip", now.minusMinutes(30));
    }

    // ---- what tests and tries use beside HTTP ----

    /** The lines the server logged, verification codes among them. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The ad config that getadconfig gives. */
    public synchronized void setAdConfig(boolean appDiary, int interval) {
        adAppDiary = appDiary;
        adInterval = interval;
    }

    /** Runs a look at or change of the stored data under the server's lock. */
    public synchronized <T> T read(java.util.function.Function<ApiStub, T> look) {
        return look.apply(this);
    }

    public User userByAccount(String account) {
        return users.values().stream().filter(u -> u.account.equals(account)).findFirst().orElse(null);
    }

    public Diary diary(int id) {
        return diaries.stream().filter(d -> d.id == id).findFirst().orElse(null);
    }

    public List<Diary> diaries() {
        return diaries;
    }

    public List<Message> messages() {
        return messages;
    }

    public List<Comment> comments() {
        return comments;
    }

    public List<Map<String, Object>> complaints() {
        return complaints;
    }

    public Map<Integer, User> users() {
        return users;
    }

    // ---- seed helpers ----

    private User user(int id, String account, String password, String nickname, int privacy, String motto) {
        User u = new User();
        u.id = id; u.account = account; u.password = password; u.nickname = nickname;
        u.privacy = privacy; u.motto = motto;
        users.put(id, u);
        return u;
    }

    private Diary diary(int id, int userId, String title, String content, String tag, LocalDateTime date) {
        Diary d = new Diary();
        d.id = id; d.userId = userId; d.title = title; d.content = content; d.tag = tag; d.date = date;
        diaries.add(d);
        return d;
    }

    private void article(int id, String title, String desc, String content) {
        Article a = new Article();
        a.id = id; a.title = title; a.desc = desc; a.content = content;
        a.date = LocalDateTime.now().minusDays(id).format(TIME);
        articles.add(a);
    }

    private Message message(int from, int to, String content, LocalDateTime date) {
        Message m = new Message();
        m.id = ++nextId; m.fromId = from; m.toId = to; m.content = content; m.date = date.format(TIME);
        messages.add(m);
        return m;
    }

    private int newId() {
        return ++nextId;
    }

    private String newCode(String email) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, code);
        log.add("verification code for " + email + ": " + code);
        System.out.println("[api-stub] verification code for " + email + ": " + code);
        return code;
    }

    private boolean takeCode(String email, String code) {
        if (code.isEmpty() || !code.equals(codes.get(email))) return false;
        codes.remove(email);
        return true;
    }

    private static boolean isEmail(String s) {
        return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---- views of the data as the app reads them ----

    private Map<String, Object> userJson(User u, User viewer) {
        List<Diary> own = diariesOf(u.id);
        int likes = own.stream().mapToInt(d -> d.likes.size()).sum();
        String update = own.stream().map(d -> d.date).max(Comparator.naturalOrder()).map(TIME::format).orElse("");
        int unread = (int) messages.stream().filter(m -> m.toId == u.id && !m.read).count();
        boolean self = viewer != null && viewer.id == u.id;
        return map("user_id", u.id, "user_account", self ? u.account : null, "user_nickname", u.nickname,
                "user_motto", u.motto, "user_signature", u.signature, "user_thumbnail", u.thumbnail,
                "visit_scope", u.visitScope, "is_self", self ? 1 : 0, "visit_count", u.visitCount,
                "user_privacy", u.privacy, "unread_count", self ? unread : 0, "diary_count", own.size(),
                "display_diary_count", visibleDiaries(u).size(), "diary_like_count", likes,
                "update_diary_date", update);
    }

    private Map<String, Object> diaryJson(Diary d, User viewer) {
        User author = users.get(d.userId);
        return map("diary_id", d.id, "diary_title", d.title, "user_id", d.userId,
                "user_nickname", author.nickname, "user_thumbnail", author.thumbnail,
                "diary_content", d.content, "diary_tag", d.tag, "diary_date", d.date.format(TIME),
                "like_count", d.likes.size(), "is_liked", viewer != null && d.likes.contains(viewer.id) ? 1 : 0);
    }

    private Map<String, Object> articleJson(Article a, User viewer) {
        long count = comments.stream().filter(c -> c.articleId == a.id).count();
        return map("article_id", a.id, "article_title", a.title, "article_desc", a.desc,
                "article_date", a.date, "article_content", a.content, "like_count", a.likes.size(),
                "is_liked", viewer != null && a.likes.contains(viewer.id) ? 1 : 0,
                "view_count", a.viewCount, "comment_count", (int) count);
    }

    /** One message under every key a message screen reads. */
    private Map<String, Object> messageJson(Message m) {
        User from = users.get(m.fromId), to = users.get(m.toId);
        return map("message_id", m.id, "from_user_id", m.fromId, "from_user_nickname", from.nickname,
                "from_nickname", from.nickname, "from_user_thumbnail", from.thumbnail,
                "from_thumbnail", from.thumbnail, "target_user_id", m.toId, "target_nickname", to.nickname,
                "target_thumbnail", to.thumbnail, "content", m.content, "message_content", m.content,
                "create_time", m.date, "message_date", m.date, "is_read", m.read ? 1 : 0);
    }

    private static <T> Map<String, Object> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), Math.max(0, (page - 1) * size));
        int to = Math.min(all.size(), from + size);
        return map("list", new ArrayList<>(all.subList(from, to)), "total", all.size(), "page", page, "page_size", size);
    }

    private <T> Map<String, Object> page(Req req, List<T> all, int defaultSize) {
        return page(all, Math.max(1, req.num("page", 1)), Math.max(1, req.num("page_size", defaultSize)));
    }

    private List<Diary> diariesOf(int userId) {
        return diaries.stream().filter(d -> d.userId == userId)
                .sorted(Comparator.comparing((Diary d) -> d.date).reversed()).collect(Collectors.toList());
    }

    /** What a visitor sees of u's diaries: those inside u's visit scope. */
    private List<Diary> visibleDiaries(User u) {
        int days = SCOPE_DAYS[Math.max(0, Math.min(3, u.visitScope))];
        LocalDateTime since = LocalDateTime.now().minusDays(days);
        return diariesOf(u.id).stream().filter(d -> days == 0 || d.date.isAfter(since)).collect(Collectors.toList());
    }

    private List<Diary> publicDiaries() {
        return diaries.stream().filter(d -> users.get(d.userId).privacy == PUBLIC)
                .sorted(Comparator.comparing((Diary d) -> d.date).reversed()).collect(Collectors.toList());
    }

    private User viewer(Req req) {
        Integer id = req.token == null ? null : tokens.get(req.token);
        return id == null ? null : users.get(id);
    }

    @Override
    byte[] upload(String name) {
        synchronized (this) {
            return uploads.get(name);
        }
    }

    @Override
    Res handle(Req req) {
        User me = viewer(req);
        switch (req.path) {
            // ---- auth ----
            case "app_auth/sendcode": {
                String email = req.str("email");
                if (!isEmail(email)) return fail("邮箱格式不正确");
                if (userByAccount(email) != null) return fail("该邮箱已注册");
                newCode(email);
                return ok("验证码已发送", null);
            }
            case "app_auth/register": {
                String email = req.str("username"), pwd = req.params.getOrDefault("password", "");
                if (!isEmail(email)) return fail("邮箱格式不正确");
                if (pwd.length() < 6) return fail("密码至少6位");
                if (!pwd.equals(req.params.get("password_assume"))) return fail("两次输入的密码不一致");
                if (userByAccount(email) != null) return fail("该邮箱已注册");
                if (!takeCode(email, req.str("code"))) return fail("验证码错误");
                User u = user(newId(), email, pwd, email.substring(0, email.indexOf('@')), PUBLIC, "");
                return ok("注册成功", map("user_id", u.id));
            }
            case "app_auth/login": {
                User u = userByAccount(req.str("username"));
                if (u == null || !u.password.equals(req.params.get("password"))) return fail("账号或密码错误");
                String token = UUID.randomUUID().toString();
                tokens.put(token, u.id);
                Map<String, Object> data = userJson(u, u);
                data.put("token", token);
                return ok("登录成功", data);
            }
            case "app_auth/sendresetcode": {
                String email = req.str("email");
                if (userByAccount(email) == null) return fail("该邮箱未注册");
                newCode(email);
                return ok("验证码已发送", null);
            }
            case "app_auth/resetpassword": {
                String email = req.str("email"), pwd = req.params.getOrDefault("password", "");
                User u = userByAccount(email);
                if (u == null) return fail("该邮箱未注册");
                if (pwd.length() < 6) return fail("密码至少6位");
                if (!takeCode(email, req.str("code"))) return fail("验证码错误");
                u.password = pwd;
                tokens.values().removeIf(id -> id == u.id);
                return ok("密码已重置", null);
            }
            // ---- public reading, no login needed ----
            case "app_user/userhome": {
                User u = users.get(req.num("user_id", 0));
                if (u == null) return fail("用户不存在");
                boolean self = me != null && me.id == u.id;
                if (!self && u.privacy != PUBLIC) return fail("该用户隐私设置为仅自己可见");
                if (!self) u.visitCount++;
                return ok(userJson(u, me));
            }
            case "app_user/userdiaries": {
                User u = users.get(req.num("user_id", 0));
                if (u == null) return fail("用户不存在");
                boolean self = me != null && me.id == u.id;
                if (!self && u.privacy != PUBLIC) return fail("该用户隐私设置为仅自己可见");
                List<Diary> list = self ? diariesOf(u.id) : visibleDiaries(u);
                return ok(page(req, list.stream().map(d -> diaryJson(d, me)).collect(Collectors.toList()), 10));
            }
            case "app_user/recentusers": {
                List<Map<String, Object>> list = users.values().stream().filter(u -> u.privacy == PUBLIC)
                        .map(u -> userJson(u, me))
                        .sorted(Comparator.comparing((Map<String, Object> m) -> (String) m.get("update_diary_date")).reversed())
                        .limit(10).collect(Collectors.toList());
                return ok(list);
            }
            case "app_diary/publicdiarylist":
                return ok(page(req, publicDiaries().stream().map(d -> diaryJson(d, me)).collect(Collectors.toList()), 10));
            case "app_diary/publicdiarydetail": {
                Diary d = diary(req.num("diary_id", 0));
                if (d == null || users.get(d.userId).privacy != PUBLIC) return fail("日记不存在或未公开");
                return ok(diaryJson(d, me));
            }
            case "app_article/articlelist":
                return ok(page(req, articles.stream().map(a -> articleJson(a, me)).collect(Collectors.toList()), 10));
            case "app_article/articledetail": {
                Article a = article(req.num("article_id", 0));
                if (a == null) return fail("文章不存在");
                a.viewCount++;
                return ok(articleJson(a, me));
            }
            case "app_article/articlecomments": {
                int id = req.num("article_id", 0);
                List<Map<String, Object>> list = comments.stream().filter(c -> c.articleId == id)
                        .sorted(Comparator.comparingInt((Comment c) -> c.id).reversed())
                        .map(c -> map("comment_id", c.id, "user_id", c.userId,
                                "user_nickname", users.get(c.userId).nickname,
                                "user_thumbnail", users.get(c.userId).thumbnail,
                                "content", c.content, "comment_date", c.date))
                        .collect(Collectors.toList());
                return ok(page(req, list, 20));
            }
            case "app_social/momentlist":
                return ok(page(req, users.values().stream().sorted(Comparator.comparingInt(u -> u.id))
                        .map(u -> userJson(u, me)).collect(Collectors.toList()), 10));
            case "app_social/searchusers": {
                String kw = req.str("keyword").toLowerCase();
                if (kw.isEmpty()) return fail("请输入搜索关键词");
                Predicate<User> hit = u -> (u.nickname + "\n" + u.motto + "\n" + u.signature).toLowerCase().contains(kw);
                return ok(page(req, users.values().stream().filter(hit).sorted(Comparator.comparingInt(u -> u.id))
                        .map(u -> userJson(u, me)).collect(Collectors.toList()), 10));
            }
            case "app_social/usermessages": {
                int id = req.num("user_id", 0);
                if (!users.containsKey(id)) return fail("用户不存在");
                return ok(page(req, messagesWhere(m -> m.toId == id), 10));
            }
            case "app_config/getappconfig":
                return ok(map("app_name", "初心日志", "latest_version", LATEST_VERSION, "page_size", 10));
            case "app_config/checkupdate": {
                String current = req.str("current_version");
                boolean newer = compareVersions(LATEST_VERSION, current) > 0;
                return ok(map("has_update", newer ? 1 : 0, "latest_version", LATEST_VERSION,
                        "update_desc", newer ? "新版本 " + LATEST_VERSION : "已是最新版本"));
            }
            case "app_config/getadconfig":
                return ok(map("ad_app_diary", adAppDiary ? 1 : 0, "ad_interval", adInterval));
            case "app_config/getpolicy": {
                String type = req.str("type");
                if (type.equals("privacy")) return ok(map("type", type, "title", "隐私政策", "content", "我们只保存你写下的内容。"));
                if (type.equals("agreement")) return ok(map("type", type, "title", "用户协议", "content", "请友善地使用本应用。"));
                return fail("未知的政策类型");
            }
            case "app_compliance/contactchannels":
                return ok(map("email", "support@pelritec.example", "phone", "400-000-0000", "qq", "",
                        "wechat", "pelritec", "response_promise", "我们将在3个工作日内处理"));
            case "app_compliance/permissionlist":
                return ok(map("permissions", List.of(map("name", "INTERNET", "purpose", "连接服务器同步日记"),
                        map("name", "READ_MEDIA_IMAGES", "purpose", "选择头像图片"))));
            default:
                break;
        }
        if (me == null) return isEndpoint(req.path) ? unlogin() : null;
        return handleLoggedIn(req, me);
    }

    private static boolean isEndpoint(String path) {
        return path.matches("app_(user|diary|article|social|checkin|compliance)/[A-Za-z]+");
    }

    private Article article(int id) {
        return articles.stream().filter(a -> a.id == id).findFirst().orElse(null);
    }

    private List<Map<String, Object>> messagesWhere(Predicate<Message> which) {
        return messages.stream().filter(which)
                .sorted(Comparator.comparing((Message m) -> m.date).thenComparingInt(m -> m.id).reversed())
                .map(this::messageJson).collect(Collectors.toList());
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.isEmpty() ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private Res handleLoggedIn(Req req, User me) {
        switch (req.path) {
            // ---- user ----
            case "app_user/userinfo":
                return ok(userJson(me, me));
            case "app_user/updateprofile": {
                if (req.params.containsKey("user_nickname")) {
                    if (req.str("user_nickname").isEmpty()) return fail("昵称不能为空");
                    me.nickname = req.str("user_nickname");
                }
                if (req.params.containsKey("user_motto")) me.motto = req.str("user_motto");
                return ok("资料已保存", null);
            }
            case "app_user/uploadavatar": {
                if (req.file == null || req.file.length == 0) return fail("请选择图片");
                String name = "avatar_" + me.id + "_" + newId() + ".png";
                uploads.put(name, req.file);
                me.thumbnail = baseUrl() + "uploads/" + name;
                return ok("头像已更新", map("user_thumbnail", me.thumbnail));
            }
            case "app_user/changepassword": {
                String pwd = req.params.getOrDefault("new_password", "");
                if (!me.password.equals(req.params.get("old_password"))) return fail("旧密码错误");
                if (pwd.length() < 6) return fail("密码至少6位");
                me.password = pwd;
                return ok("密码修改成功", null);
            }
            case "app_user/sendNewAccountCode": {
                String email = req.str("email");
                if (!isEmail(email)) return fail("邮箱格式不正确");
                if (userByAccount(email) != null) return fail("该邮箱已被使用");
                newCode(email);
                return ok("验证码已发送到新邮箱", null);
            }
            case "app_user/changeAccount": {
                String email = req.str("email");
                if (!me.password.equals(req.params.get("password"))) return fail("密码错误");
                if (userByAccount(email) != null) return fail("该邮箱已被使用");
                if (!takeCode(email, req.str("code"))) return fail("验证码错误");
                me.account = email;
                tokens.values().removeIf(id -> id == me.id);
                return ok("账号已修改，请重新登录", null);
            }
            case "app_user/updatevisitscope": {
                int scope = req.num("visit_scope", -1);
                if (scope < 0 || scope > 3) return fail("无效的访问范围");
                me.visitScope = scope;
                return ok("已保存", null);
            }
            case "app_user/updateprivacy": {
                int code = List.of("private", "friends", "public").indexOf(req.str("user_privacy"));
                if (code < 0) return fail("无效的隐私设置");
                me.privacy = code;
                return ok("已保存", null);
            }
            // ---- own diaries ----
            case "app_diary/mydiaries":
                return ok(page(req, diariesOf(me.id).stream().map(d -> diaryJson(d, me)).collect(Collectors.toList()), 10));
            case "app_diary/diarydetail": {
                Diary d = diary(req.num("diary_id", 0));
                if (d == null || (d.userId != me.id && users.get(d.userId).privacy != PUBLIC)) return fail("日记不存在");
                return ok(diaryJson(d, me));
            }
            case "app_diary/adddiary": {
                if (req.str("diary_title").isEmpty()) return fail("请输入标题");
                if (req.str("diary_content").isEmpty()) return fail("请输入内容");
                Diary d = diary(newId(), me.id, req.str("diary_title"), req.params.get("diary_content"),
                        req.str("diary_tag"), LocalDateTime.now());
                return ok("发布成功", map("diary_id", d.id));
            }
            case "app_diary/deletediary": {
                Diary d = diary(req.num("diary_id", 0));
                if (d == null || d.userId != me.id) return fail("日记不存在");
                diaries.remove(d);
                return ok("删除成功", null);
            }
            case "app_diary/searchdiary": {
                String kw = req.str("keyword").toLowerCase(), tag = req.str("tag");
                List<Map<String, Object>> list = diariesOf(me.id).stream()
                        .filter(d -> kw.isEmpty() || (d.title + "\n" + d.content).toLowerCase().contains(kw))
                        .filter(d -> tag.isEmpty() || tag.equals(d.tag))
                        .map(d -> diaryJson(d, me)).collect(Collectors.toList());
                return ok(page(req, list, 10));
            }
            case "app_diary/gettags": {
                Set<String> tags = new LinkedHashSet<>();
                for (Diary d : diariesOf(me.id)) if (d.tag != null && !d.tag.isEmpty()) tags.add(d.tag);
                return ok(map("tags", new ArrayList<>(tags)));
            }
            case "app_diary/likediary":
            case "app_diary/unlikediary": {
                Diary d = diary(req.num("diary_id", 0));
                if (d == null || (d.userId != me.id && users.get(d.userId).privacy != PUBLIC)) return fail("日记不存在");
                boolean like = req.path.endsWith("/likediary");
                if (like != d.likes.contains(me.id)) {
                    if (like) d.likes.add(me.id); else d.likes.remove(me.id);
                    return ok(map("like_count", d.likes.size()));
                }
                return fail(like ? "已经点过赞了" : "还没有点赞");
            }
            // ---- articles ----
            case "app_article/addcomment": {
                Article a = article(req.num("article_id", 0));
                if (a == null) return fail("文章不存在");
                if (req.str("content").isEmpty()) return fail("请输入评论内容");
                Comment c = new Comment();
                c.id = newId(); c.articleId = a.id; c.userId = me.id; c.content = req.str("content");
                c.date = LocalDateTime.now().format(TIME);
                comments.add(c);
                return ok("评论成功", map("comment_id", c.id));
            }
            case "app_article/deletecomment": {
                int id = req.num("comment_id", 0);
                Comment c = comments.stream().filter(x -> x.id == id).findFirst().orElse(null);
                if (c == null || c.userId != me.id) return fail("评论不存在");
                comments.remove(c);
                return ok("删除成功", null);
            }
            case "app_article/articlelike": {
                Article a = article(req.num("article_id", 0));
                if (a == null) return fail("文章不存在");
                if (!a.likes.remove(me.id)) a.likes.add(me.id);
                return ok(map("like_count", a.likes.size(), "is_liked", a.likes.contains(me.id) ? 1 : 0));
            }
            // ---- messages ----
            case "app_social/mymessages":
                return ok(page(req, messagesWhere(m -> m.toId == me.id), 10));
            case "app_social/getmymessages":
                return ok(page(req, messagesWhere(m -> m.fromId == me.id), 10));
            case "app_social/sendmessage": {
                User to = users.get(req.num("to_user_id", 0));
                String content = req.str("content");
                if (to == null) return fail("用户不存在");
                if (content.isEmpty()) return fail("请输入留言内容");
                if (content.length() > 250) return fail("留言最多250字");
                message(me.id, to.id, content, LocalDateTime.now());
                return ok("留言成功", null);
            }
            case "app_social/deletemessage": {
                int id = req.num("message_id", 0);
                if (!messages.removeIf(m -> m.id == id && m.fromId == me.id)) return fail("留言不存在");
                return ok("删除成功", null);
            }
            case "app_social/unreadcount":
                return ok(map("unread_count", (int) messages.stream().filter(m -> m.toId == me.id && !m.read).count()));
            case "app_social/markmessagesread":
                messages.stream().filter(m -> m.toId == me.id).forEach(m -> m.read = true);
                return ok("已读", null);
            // ---- check-in ----
            case "app_checkin/checkin": {
                Set<LocalDate> days = checkins.computeIfAbsent(me.id, k -> new TreeSet<>());
                if (!days.add(LocalDate.now())) return fail("今天已经签到过了");
                return ok("签到成功", map("continuous_days", streak(days), "total_days", days.size()));
            }
            case "app_checkin/checkininfo": {
                Set<LocalDate> days = checkins.getOrDefault(me.id, new TreeSet<>());
                return ok(map("checked_today", days.contains(LocalDate.now()) ? 1 : 0,
                        "continuous_days", streak(days), "total_days", days.size()));
            }
            case "app_checkin/checkindays": {
                int year = req.num("year", 0), month = req.num("month", 0);
                if (month < 1 || month > 12) return fail("月份不正确");
                List<Integer> list = checkins.getOrDefault(me.id, new TreeSet<>()).stream()
                        .filter(d -> d.getYear() == year && d.getMonthValue() == month)
                        .map(LocalDate::getDayOfMonth).collect(Collectors.toList());
                return ok(map("year", year, "month", month, "days", list));
            }
            // ---- complaints ----
            case "app_compliance/mycomplaints":
                return ok(complaints.stream().filter(c -> c.get("user_id").equals(me.id)).collect(Collectors.toList()));
            case "app_compliance/submitcomplaint": {
                if (req.str("reason").isEmpty()) return fail("请填写投诉原因");
                complaints.add(map("complaint_id", newId(), "user_id", me.id, "type", req.str("type"),
                        "target_id", req.num("target_id", 0), "reason", req.str("reason"),
                        "description", req.str("description"), "status", "pending",
                        "create_time", LocalDateTime.now().format(TIME)));
                return ok("投诉已提交", null);
            }
            default:
                return null;
        }
    }

    /** Days in a row up to today (or up to yesterday when today is not yet checked in). */
    private static int streak(Set<LocalDate> days) {
        LocalDate day = days.contains(LocalDate.now()) ? LocalDate.now() : LocalDate.now().minusDays(1);
        int n = 0;
        while (days.contains(day)) {
            n++;
            day = day.minusDays(1);
        }
        return n;
    }

    /** Runs the stand-in on its own, for trying the app by hand: prints its address. */
    public static void main(String[] args) throws InterruptedException {
        System.out.println("api stub at " + new ApiStub().start());
        Thread.currentThread().join();
    }
}
