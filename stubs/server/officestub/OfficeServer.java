/*
 * Stand-in replacement for the outside servers the app talks to: the office server (/mobile/index.ashx),
 * the portal and task services (portal.example, tasks.example: *.ashx) and the update service
 * (app-update.example: GetVersion.ashx). Not the real servers: one small HTTP server that answers every call
 * from the data in seed.json, changes that data as the app works, and serves the files and icons under files/.
 */
package officestub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every request goes through the synchronized handle method, so the seed data, the session map and
 * the list of recorded queries are touched by only one request at a time. handle first records the
 * raw query and answers 503 while the server is down. Otherwise it merges any POST form fields
 * into the case-insensitive parameter map and routes by the lowercased path to a file, an HTML
 * page, or a JSON reply built from insertion-ordered maps. Calls to index.ashx other than login
 * need the SessionId cookie that login sets. The task count, list and info calls check loginName
 * and password on every call, and attachments and form pages check HTTP Basic credentials. Work
 * items, tasks and read marks change in place as users act, until reset reloads seed.json and
 * clears every session.
 */
public final class OfficeServer {
	static final String COOKIE = "SessionId";
	static final Set<String> READABLE = Set.of("WorkItem", "Document", "Report");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	static class User { String login, password, name, id, org, avatar; }
	static class Module { String Category, Text, icon; }
	static class Node { String id, type, parent = "", title, vice, updated, icon, content; }
	static class Attach { String title, file, author, created; }
	static class Role { String Name, Type, Guid; List<String> Users; }
	static class Comment { String user, created, result, comment; }
	static class Section { String title; List<Comment> comments = new ArrayList<>(); }
	static class WorkItem {
		String id, title, originator, created, step, permissions, formType, content, state = "0";
		List<List<String>> fields = new ArrayList<>();
		List<Attach> attachments = new ArrayList<>();
		List<Section> comments = new ArrayList<>();
		Map<String, List<Role>> next = new HashMap<>();
		List<String> todo = new ArrayList<>(), done = new ArrayList<>();
	}
	static class Group { String id, title; List<String> users = new ArrayList<>(); }
	static class Button { String id, title; List<Group> groups = new ArrayList<>(); }
	static class Task {
		String id, from, label, instanceId, otherId, title, author, created, lastBy, lastNext;
		List<String> todo = new ArrayList<>(), done = new ArrayList<>();
		JsonArray forms = new JsonArray();
		List<Attach> attachments = new ArrayList<>();
		List<Map<String, String>> history = new ArrayList<>();
		List<Button> buttons = new ArrayList<>();
	}
	static class Seed {
		List<Map<String, String>> version;
		List<User> users;
		List<Module> modules;
		Map<String, List<Node>> tree;
		Map<String, Set<String>> read = new HashMap<>();
		Map<String, List<Node>> follows = new HashMap<>();
		List<WorkItem> workItems;
		List<Task> tasks;
	}

	private final HttpServer http;
	private final Path seedFile, files;
	private final Map<String, String> sessions = new HashMap<>();
	private final List<String> queries = new ArrayList<>();
	private boolean down;
	private Seed db;

	/** Starts the server on 127.0.0.1:port with the seed from -Dofficestub.seed (default stubs/server/seed.json). */
	public static OfficeServer start(int port) throws IOException {
		return new OfficeServer(port);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("officestub.port", 8800);
		OfficeServer s = start(port);
		System.out.println("office stand-in server on http://127.0.0.1:" + s.port() + " (seed " + s.seedFile + ")");
	}

	private OfficeServer(int port) throws IOException {
		seedFile = Paths.get(System.getProperty("officestub.seed", "stubs/server/seed.json")).toAbsolutePath().normalize();
		files = seedFile.resolveSibling("files");
		reset();
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Reloads the seed: every change made through the server is dropped and every session ends. */
	public synchronized void reset() throws IOException {
		db = GSON.fromJson(Files.readString(seedFile, UTF_8), Seed.class);
		sessions.clear();
		down = false;
		for (Map.Entry<String, List<Node>> c : db.tree.entrySet())
			for (Node n : c.getValue()) {
				WorkItem w = "WorkItem".equals(c.getKey()) ? workItem(n.id) : null;
				if (w != null) {
					n.title = w.title;
					n.vice = name(w.originator) + " " + w.created;
					n.updated = w.created;
				}
				if (n.icon == null)
					n.icon = folder(n) ? "folder.png" : db.modules.stream().filter(m -> m.Category.equals(c.getKey()))
							.map(m -> m.icon).findFirst().orElse("file.png");
			}
	}

	/** While down, every call is answered 503, as a server that can't be reached. */
	public synchronized void setDown(boolean down) {
		this.down = down;
	}

	/** The URL queries of the calls served since the last take. */
	public synchronized List<String> takeQueries() {
		List<String> taken = new ArrayList<>(queries);
		queries.clear();
		return taken;
	}

	/** Sets the Android version GetVersion.ashx answers (the seed has the app's own, 1.0). */
	public synchronized void setVersion(String version) {
		for (Map<String, String> v : db.version)
			if ("AndriodMobileVersion".equals(v.get("MobileType"))) v.put("Version", version);
	}

	// ---- dispatch

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestURI().getRawQuery() != null) queries.add(ex.getRequestURI().getRawQuery());
			if (down) {
				send(ex, 503, "text/plain; charset=utf-8", "down".getBytes(UTF_8));
				return;
			}
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
				q.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
			String p = path.toLowerCase(Locale.ROOT);
			if (p.startsWith("/files/")) {
				file(ex, path.substring(7), false);
				return;
			}
			if (p.startsWith("/mobile/attach/")) {
				file(ex, path.substring(15), true);
				return;
			}
			if (p.equals("/mobile/read.ashx") || p.equals("/mobile/form.ashx")) {
				page(ex, p.endsWith("form.ashx"), q.getOrDefault("Id", ""));
				return;
			}
			Object out = switch (p) {
				case "/mobile/index.ashx" -> office(ex, q, base);
				case "/getversion.ashx" -> db.version;
				case "/gettaskcountbylogin.ashx" -> taskCount(q);
				case "/gettaskitemsbylogin.ashx" -> taskList(q, true);
				case "/gettaskitemsoverbylogin.ashx" -> taskList(q, false);
				case "/gettaskitembasicinfo.ashx" -> taskInfo(q, base);
				case "/committask.ashx" -> commitOld(q);
				case "/committasknewex.ashx" -> commitNew(q);
				case "/quhuitask.ashx" -> takeBack(q);
				default -> null;
			};
			if (out == null) send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
			else send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private Object office(HttpExchange ex, Map<String, String> q, String base) throws Exception {
		String action = q.getOrDefault("action", "").toLowerCase(Locale.ROOT);
		if (action.equals("login")) return login(ex, q);
		String token = token(ex);
		User u = token == null ? null : user(sessions.get(token));
		if (u == null) return fail("未登录或登录已过期");
		switch (action) {
			case "logoff":
				sessions.remove(token);
				return res(true, true, "已注销");
			case "getuserinfo":
				return ok(userInfo(u, base));
			case "gethomedata":
				return ok(db.modules.stream().map(m -> m("Category", m.Category, "Text", m.Text, "IconUrl", icon(base, m.icon),
						"UnReadCount", String.valueOf("Task".equals(m.Category) ? todo(u).size() : unread(m.Category, "", u)))).toList());
			case "getlistdata": {
				String cat = q.getOrDefault("Category", ""), parent = q.getOrDefault("Parent", "");
				List<Node> nodes = db.tree.get(cat);
				if (nodes == null) return fail("没有该分类");
				if (!parent.isEmpty() && nodes.stream().noneMatch(n -> folder(n) && n.id.equals(parent))) return fail("没有该目录");
				return ok(page(nodes.stream().filter(n -> parent.equals(n.parent)).map(n -> lz(cat, n, u, base)).toList(), q, "Page", "Limit"));
			}
			case "getdocumentbyid": {
				String id = q.getOrDefault("Id", "");
				for (Map.Entry<String, List<Node>> c : db.tree.entrySet())
					for (Node n : c.getValue())
						if (!folder(n) && n.id.equals(id)) {
							read(u).add(id);
							return ok(lz(c.getKey(), n, u, base));
						}
				return fail("文档不存在");
			}
			case "getfollows":
				return ok(page(db.follows.getOrDefault(u.login, List.of()).stream()
						.map(f -> m("IconUrl", icon(base, f.icon), "Title", f.title, "ViceTitle", f.vice)).toList(), q, "Page", "Limit"));
			case "search": {
				String kw = q.getOrDefault("KeyWord", "").trim().toLowerCase(Locale.ROOT);
				if (kw.isEmpty()) return fail("请输入关键字");
				List<Map<String, Object>> hits = new ArrayList<>();
				db.tree.forEach((cat, nodes) -> nodes.stream()
						.filter(n -> !folder(n) && n.title.toLowerCase(Locale.ROOT).contains(kw))
						.forEach(n -> hits.add(m("Category", cat, "Id", n.id, "Title", n.title, "ReadUrl", readUrl(cat, n, base),
								"IconUrl", icon(base, n.icon), "UpdateTime", n.updated))));
				hits.sort(Comparator.comparing((Map<String, Object> h) -> String.valueOf(h.get("UpdateTime"))).reversed());
				return ok(page(hits, q, "Page", "Limit"));
			}
			case "setmypassword": {
				String old = q.getOrDefault("OldPassword", ""), nw = q.getOrDefault("NewPassword", "");
				if (!u.password.equals(old)) return fail("原密码错误");
				if (nw.isEmpty()) return fail("新密码不能为空");
				u.password = nw;
				return res(true, true, "密码修改成功");
			}
			case "getworkitembyid": {
				WorkItem w = workItem(q.get("Id"));
				if (w == null) return fail("事项不存在");
				read(u).add(w.id);
				String content = "Form".equals(w.formType) ? base + "/mobile/form.ashx?Id=" + w.id : w.content;
				return ok(m("Permissions", w.todo.contains(u.login) ? w.permissions : "",
						"FormInfo", m("FormType", w.formType, "Content", content), "Title", w.title,
						"Orignator", m("LoginName", w.originator, "DisplayName", name(w.originator)), "Created", w.created));
			}
			case "getworkitemattachments": {
				WorkItem w = workItem(q.get("Id"));
				if (w == null) return fail("事项不存在");
				List<Object> list = new ArrayList<>();
				for (Attach a : w.attachments) {
					long size = size(a.file);
					list.add(m("Title", a.title, "IconUrl", icon(base, "file.png"),
							"MobileReadUrl", base + "/mobile/attach/" + a.file, "ContentLength", size,
							"FileSize", kb(size) + " KB", "Created", a.created));
				}
				return ok(list);
			}
			case "getworkitemcomments": {
				WorkItem w = workItem(q.get("Id"));
				if (w == null) return fail("事项不存在");
				return ok(w.comments.stream().map(s -> m("Title", s.title, "Comments", s.comments.stream()
						.map(c -> m("Created", c.created, "UserInfo", userInfo(user(c.user), base), "Result", c.result, "Comment", c.comment))
						.toList())).toList());
			}
			case "getworkitemnextusers": {
				WorkItem w = workItem(q.get("Id"));
				String result = q.getOrDefault("Result", "");
				if (w == null) return fail("事项不存在");
				if (!w.todo.contains(u.login)) return fail("该事项不在您的待办中");
				if (!perms(w).contains(result)) return fail("无效的审批结果");
				return ok(w.next.getOrDefault(result, List.of()).stream().map(r -> m("Name", r.Name, "Type", r.Type, "Guid", r.Guid,
						"Title", r.Name, "Users", r.Users.stream().map(l -> m("LoginName", l, "DisplayName", name(l))).toList())).toList());
			}
			case "doworkitem":
				return doWorkItem(u, q);
			default:
				return fail("未知的操作: " + action);
		}
	}

	private Object login(HttpExchange ex, Map<String, String> q) {
		String name = q.getOrDefault("UserName", "").trim(), pwd = q.getOrDefault("Password", "");
		if (name.isEmpty() || pwd.isEmpty()) return fail("用户名和密码不能为空");
		User u = user(name);
		if (u == null || !u.password.equals(pwd)) return fail("用户名或密码错误");
		String token = UUID.randomUUID().toString();
		sessions.put(token, u.login);
		ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/; HttpOnly");
		return res(true, true, "登录成功");
	}

	/** Records the action among the item's comments and moves the item on: it leaves the user's to-do. */
	private Object doWorkItem(User u, Map<String, String> q) {
		WorkItem w = workItem(q.get("Id"));
		if (w == null) return fail("事项不存在");
		if (!w.todo.contains(u.login)) return fail("该事项不在您的待办中");
		String state = q.getOrDefault("NewState", ""), result = q.getOrDefault("Result", "");
		String need = switch (state) {
			case "1" -> "回退";
			case "3" -> "中止";
			case "4" -> "撤销";
			case "9" -> result;
			default -> null;
		};
		if (need == null || !perms(w).contains(need)) return fail("无权执行该操作");
		List<String> next = new ArrayList<>();
		String step = w.step;
		if (state.equals("9")) {
			List<Role> roles = w.next.getOrDefault(result, List.of());
			Map<String, String> picked;
			try {
				picked = approvers(q.getOrDefault("NextUsers", ""));
			} catch (Exception e) {
				return fail("下一步办理人格式错误");
			}
			for (Role r : roles) {
				String l = picked.get(r.Guid);
				if (l == null || !r.Users.contains(l)) return fail("请为“" + r.Name + "”选择办理人");
				if (!next.contains(l)) next.add(l);
			}
			if (!roles.isEmpty()) step = roles.stream().map(r -> r.Name).collect(Collectors.joining("、"));
		} else if (state.equals("1")) {
			next.add(w.originator);
			step = "退回修改";
		}
		Comment c = new Comment();
		c.user = u.login;
		c.created = now();
		c.result = result;
		c.comment = q.getOrDefault("Comment", "");
		Section s = w.comments.stream().filter(x -> x.title.equals(w.step)).findFirst().orElse(null);
		if (s == null) {
			s = new Section();
			s.title = w.step;
			w.comments.add(s);
		}
		s.comments.add(c);
		if (state.equals("3") || state.equals("4")) w.todo.clear();
		w.todo.remove(u.login);
		for (String l : next) if (!w.todo.contains(l)) w.todo.add(l);
		if (!w.done.contains(u.login)) w.done.add(u.login);
		w.state = state;
		w.step = step;
		w.next = new HashMap<>();
		return res(true, true, "提交成功");
	}

	// ---- portal and task services (they know the user by loginName and password)

	private Object taskCount(Map<String, String> q) {
		User u = auth(q);
		return u == null ? fail("用户名或密码错误") : m("Count", todo(u).size());
	}

	private Object taskList(Map<String, String> q, boolean todo) {
		User u = auth(q);
		return u == null ? List.of() : page(todo ? todo(u) : done(u), q, "startPage", "rowLimit");
	}

	private Object taskInfo(Map<String, String> q, String base) {
		User u = auth(q);
		if (u == null) return fail("用户名或密码错误");
		Task t = task(q.get("taskId"));
		if (t == null) return fail("任务不存在");
		if (!t.todo.contains(u.login) && !t.done.contains(u.login) && !u.login.equals(t.author)) return fail("无权查看该任务");
		List<Object> buttons = new ArrayList<>();
		if ("2".equals(q.get("flag"))) {
			if (canTakeBack(t, u)) buttons.add(button(u, "quhui", "取回", List.of()));
		} else if (t.todo.contains(u.login)) {
			for (Button b : t.buttons)
				buttons.add(button(u, b.id, b.title, b.groups.stream().map(g -> m("Title", g.title, "ID", g.id, "Users", g.users.stream()
						.map(this::user).map(x -> m("Login", x.login, "Name", x.name, "Id", x.id, "OrganizationName", x.org)).toList())).toList()));
		}
		return m("AuthorLogin", t.author, "AuthorName", name(t.author), "CreateTime", t.created, "TaskTitle", t.title,
				"Result", List.of(), "Buttons", buttons, "TaskItemForms", t.forms,
				"TaskItemAttachment", t.attachments.stream().map(a -> m("Title", a.title, "Url", base + "/files/" + a.file,
						"Size", kb(size(a.file)), "Author", a.author, "CreateTime", a.created)).toList(),
				"TaskItemHistory", t.history);
	}

	/** Old format: the button by its title, the next user as "group id^group title^login^name". */
	private Object commitOld(Map<String, String> q) {
		Task t = task(q.get("TaskID"));
		User u = user(q.get("commitUserLogin"));
		if (t == null || u == null) return fail("参数错误");
		Button b = t.buttons.stream().filter(x -> x.title.equals(q.get("commitButtonValue"))).findFirst().orElse(null);
		String[] next = q.getOrDefault("nextGroupAndUsers", "").split("\\^");
		return commit(t, u, b, next.length > 2 ? next[0] : null, next.length > 2 ? next[2] : "", q.get("comment"));
	}

	private Object commitNew(Map<String, String> q) {
		Task t = task(q.get("taskID"));
		User u = user(q.get("commitUserLogin"));
		if (t == null || u == null) return fail("参数错误");
		Button b = t.buttons.stream().filter(x -> x.id.equals(q.get("bookMarkId"))).findFirst().orElse(null);
		return commit(t, u, b, null, q.getOrDefault("nextUserLogin", ""), q.get("comment"));
	}

	private Object commit(Task t, User u, Button b, String groupId, String next, String comment) {
		if (!t.todo.contains(u.login)) return fail("该任务不在您的待办中");
		if (b == null) return fail("无效的操作按钮");
		boolean valid = b.groups.isEmpty() ? next.isEmpty()
				: b.groups.stream().anyMatch(g -> (groupId == null || g.id.equals(groupId)) && g.users.contains(next));
		if (!valid) return fail("下一步办理人无效");
		t.todo.remove(u.login);
		if (!t.done.contains(u.login)) t.done.add(u.login);
		if (!next.isEmpty() && !t.todo.contains(next)) t.todo.add(next);
		t.lastBy = u.login;
		t.lastNext = next;
		t.history.add(history(u, next.isEmpty() ? b.title : b.title + "（下一步：" + name(next) + "）", comment));
		return "1";
	}

	private Object takeBack(Map<String, String> q) {
		Task t = task(q.get("taskid"));
		User u = user(q.get("loginName"));
		if (t == null || u == null) return fail("参数错误");
		if (!canTakeBack(t, u)) return fail("该任务不能取回");
		if (t.lastNext != null && !t.lastNext.isEmpty()) t.todo.remove(t.lastNext);
		t.done.remove(u.login);
		t.todo.add(u.login);
		t.lastBy = null;
		t.history.add(history(u, "取回", q.get("comment")));
		return "1";
	}

	private boolean canTakeBack(Task t, User u) {
		return u.login.equals(t.lastBy) && t.done.contains(u.login) && !t.todo.contains(u.login);
	}

	private Map<String, Object> button(User u, String id, String title, List<?> groups) {
		return m("CommitUserID", u.id, "CommitUserLogin", u.login, "CommitUserName", u.name, "Id", id, "Title", title, "Groups", groups);
	}

	private Map<String, String> history(User u, String action, String comment) {
		Map<String, String> h = new LinkedHashMap<>();
		h.put("AuthorName", u.name);
		h.put("Action", action);
		h.put("Comment", comment == null ? "" : comment);
		h.put("CreateTime", now());
		return h;
	}

	/** The user's to-do (or done) list: tasks and the work items waiting for them, newest first. */
	private List<Map<String, Object>> todo(User u) {
		return tasksOf(u, true);
	}

	private List<Map<String, Object>> done(User u) {
		return tasksOf(u, false);
	}

	private List<Map<String, Object>> tasksOf(User u, boolean todo) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (WorkItem w : db.workItems)
			if ((todo ? w.todo : w.done).contains(u.login))
				list.add(m("Author", name(w.originator), "TaskID", w.id, "TaskTitle", w.title, "TaskTime", w.created,
						"TaskFrom", "协同办公", "TaskOtherID", "", "InstanceId", w.id, "TaskFromType", "协同办公"));
		for (Task t : db.tasks)
			if ((todo ? t.todo : t.done).contains(u.login))
				list.add(m("Author", name(t.author), "TaskID", t.id, "TaskTitle", t.title, "TaskTime", t.created,
						"TaskFrom", t.label, "TaskOtherID", t.otherId, "InstanceId", t.instanceId, "TaskFromType", t.from));
		list.sort(Comparator.comparing((Map<String, Object> a) -> String.valueOf(a.get("TaskTime"))).reversed());
		return list;
	}

	// ---- pages and files

	private void page(HttpExchange ex, boolean form, String id) throws IOException {
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>");
		if (form) {
			if (authUser(ex) == null) {
				challenge(ex);
				return;
			}
			WorkItem w = workItem(id);
			if (w == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
				return;
			}
			b.append(esc(w.title)).append("</title></head><body><h3>").append(esc(w.title)).append("</h3><table border=\"1\">");
			for (List<String> f : w.fields)
				b.append("<tr><th>").append(esc(f.get(0))).append("</th><td>").append(esc(f.get(1))).append("</td></tr>");
			b.append("</table>");
		} else {
			Node n = db.tree.values().stream().flatMap(List::stream).filter(x -> !folder(x) && x.id.equals(id)).findFirst().orElse(null);
			if (n == null) {
				send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
				return;
			}
			b.append(esc(n.title)).append("</title></head><body><h3>").append(esc(n.title)).append("</h3><p>")
					.append(esc(n.vice)).append("</p>").append(n.content == null ? "" : n.content);
		}
		send(ex, 200, "text/html; charset=utf-8", b.append("</body></html>").toString().getBytes(UTF_8));
	}

	/** Serves files/rel; attachments of work items (auth) ask for basic auth. Answers "Range: bytes=N-". */
	private void file(HttpExchange ex, String rel, boolean auth) throws IOException {
		if (auth && authUser(ex) == null) {
			challenge(ex);
			return;
		}
		Path f = resolve(rel);
		if (f == null) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(f);
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = 0;
		if (range != null && range.matches("bytes=\\d+-\\d*")) from = Math.min(data.length, Integer.parseInt(range.substring(6, range.indexOf('-'))));
		if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		String n = f.getFileName().toString().toLowerCase(Locale.ROOT);
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".txt") ? "text/plain; charset=utf-8"
				: n.endsWith(".docx") ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document" : "application/octet-stream";
		send(ex, from > 0 ? 206 : 200, type, java.util.Arrays.copyOfRange(data, from, data.length));
	}

	/** The path as sent, or decoded once or twice more (some callers encode the file name twice). */
	private Path resolve(String rel) {
		for (int i = 0; i < 3; i++) {
			Path f = files.resolve(rel).normalize();
			if (f.startsWith(files) && Files.isRegularFile(f)) return f;
			try {
				rel = URLDecoder.decode(rel, UTF_8);
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}

	private void challenge(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"office\"");
		send(ex, 401, "text/plain; charset=utf-8", "401 Unauthorized".getBytes(UTF_8));
	}

	private User authUser(HttpExchange ex) {
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return null;
		String lp;
		try {
			lp = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int i = lp.indexOf(':');
		User u = i < 0 ? null : user(lp.substring(0, i));
		return u != null && u.password.equals(lp.substring(i + 1)) ? u : null;
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(body);
		}
	}

	// ---- data helpers

	private Map<String, Object> lz(String cat, Node n, User u, String base) {
		boolean folder = folder(n);
		return m("ID", n.id, "ItemType", n.type, "Title", n.title, "ReadUrl", readUrl(cat, n, base), "IconUrl", icon(base, n.icon),
				"ViceTitle", n.vice, "IsParent", folder && db.tree.get(cat).stream().anyMatch(c -> n.id.equals(c.parent)),
				"UnReadCount", folder ? unread(cat, n.id, u) : 0, "IsUnRead", !folder && unread(cat, n, u));
	}

	/** Unread items under a folder ("" = the whole category), at any depth. */
	private int unread(String cat, String parent, User u) {
		int count = 0;
		for (Node n : db.tree.getOrDefault(cat, List.of()))
			if (parent.equals(n.parent)) count += folder(n) ? unread(cat, n.id, u) : unread(cat, n, u) ? 1 : 0;
		return count;
	}

	/** Items that open (work items, documents, reports) are unread until the user opens them. */
	private boolean unread(String cat, Node n, User u) {
		return READABLE.contains(cat) && !read(u).contains(n.id);
	}

	private static String readUrl(String cat, Node n, String base) {
		return !folder(n) && ("Document".equals(cat) || "Report".equals(cat)) ? base + "/mobile/read.ashx?Id=" + n.id : "";
	}

	private static String icon(String base, String icon) {
		return base + "/files/icons/" + icon;
	}

	private static boolean folder(Node n) {
		return "Folder".equals(n.type);
	}

	private Set<String> read(User u) {
		return db.read.computeIfAbsent(u.login, k -> new LinkedHashSet<>());
	}

	private Set<String> perms(WorkItem w) {
		return Set.of(w.permissions.split(","));
	}

	private Map<String, Object> userInfo(User u, String base) {
		return u == null ? m() : m("AvatarUrl", icon(base, u.avatar), "DisplayName", u.name, "LoginName", u.login);
	}

	private User user(String login) {
		return login == null ? null : db.users.stream().filter(u -> u.login.equalsIgnoreCase(login.trim())).findFirst().orElse(null);
	}

	private User auth(Map<String, String> q) {
		User u = user(q.get("loginName"));
		return u != null && u.password.equals(q.get("password")) ? u : null;
	}

	private String name(String login) {
		User u = user(login);
		return u == null ? login : u.name;
	}

	private WorkItem workItem(String id) {
		return db.workItems.stream().filter(w -> w.id.equals(id)).findFirst().orElse(null);
	}

	private Task task(String id) {
		return db.tasks.stream().filter(t -> t.id.equals(id)).findFirst().orElse(null);
	}

	private long size(String file) {
		Path f = files.resolve(file).normalize();
		try {
			return f.startsWith(files) ? Files.size(f) : 0;
		} catch (IOException e) {
			return 0;
		}
	}

	private String token(HttpExchange ex) {
		for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";")) {
				c = c.trim();
				if (c.startsWith(COOKIE + "=") && sessions.containsKey(c.substring(COOKIE.length() + 1))) return c.substring(COOKIE.length() + 1);
			}
		return null;
	}

	/** Approvers XML from CharacterUI: role Guid -> chosen LoginName. */
	static Map<String, String> approvers(String xml) throws Exception {
		Map<String, String> m = new HashMap<>();
		if (xml.isBlank()) return m;
		org.w3c.dom.NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("Approver");
		for (int i = 0; i < list.getLength(); i++) {
			org.w3c.dom.Element e = (org.w3c.dom.Element) list.item(i);
			m.put(e.getElementsByTagName("Guid").item(0).getTextContent(), e.getElementsByTagName("LoginName").item(0).getTextContent());
		}
		return m;
	}

	static <T> List<T> page(List<T> all, Map<String, String> q, String pageKey, String limitKey) {
		int page = num(q.get(pageKey), 1), limit = num(q.get(limitKey), 10), from = (page - 1) * limit;
		if (page < 1 || limit < 1 || from >= all.size()) return new ArrayList<>();
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
	}

	static int num(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	static Map<String, String> params(String raw) {
		Map<String, String> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (raw != null)
			for (String kv : raw.split("&")) {
				if (kv.isEmpty()) continue;
				int i = kv.indexOf('=');
				m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
			}
		return m;
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String kb(long bytes) {
		return String.format(Locale.ROOT, "%.2f", bytes / 1024.0);
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
	}

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> res(boolean success, Object data, String message) {
		return m("Success", success, "Data", data, "Message", message);
	}

	static Map<String, Object> ok(Object data) {
		return res(true, data, "成功");
	}

	/** The refusal the app shows: Success and Data false, with the reason in Message. */
	static Map<String, Object> fail(String message) {
		return res(false, false, message);
	}
}
