/*
 * Stand-in for the audio class server, which cannot be had here. It answers the 14 JSON commands
 * of the one service url from its own state (users, favourites, purchases, statistics, all made
 * at run time) and from the catalogue in stubs/data/catalogue.json, and serves the course images,
 * the chapter pages and the chapter audio. It binds 127.0.0.1 on a free port.
 */
package com.tellevel.audioclass.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceStub {

	/** The public half of Constant.PRIVATE_KEY (X.509, Base64). */
	private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC2gfjcfakL6SFHdMja8Ck4XBOTImCvf3rIYDm9QLjJW4huAp8GSe7i5JTuuyiFHF+wf50RCLGfULCIXorMWnSKd63jyyBRStHq7et+al6viiXAi34rqjNFAP86KmeIjXpKkWGgXuOy7Wg3nZX+RUz9OPPnSkkDW832P8KWvnLCSwIDAQAB";
	public static final String SERVICE_PATH = "/remote2/service";
	/** The most courses one page holds, whatever the app asks for. */
	public static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final JSONObject catalogue;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<Long, List<long[]>> favourites = new HashMap<Long, List<long[]>>();
	private final Map<Long, List<JSONObject>> purchases = new HashMap<Long, List<JSONObject>>();
	private final Map<Long, Integer> statistics = new HashMap<Long, Integer>();
	private long nextId = 1;

	public ServiceStub() throws Exception {
		catalogue = new JSONObject(new String(read(getClass().getResourceAsStream("/catalogue.json")), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String getServiceUrl() {
		return getBaseUrl() + SERVICE_PATH;
	}

	public void stop() {
		server.stop(0);
	}

	/** A billing stand-in answers unpaid: only a test records a purchase, chapterId 0 for the whole course. */
	public synchronized void recordPurchase(long userId, long courseId, long chapterId) throws Exception {
		JSONObject course = course(courseId);
		JSONObject chapter = chapterId == 0 ? null : chapter(course, chapterId);
		JSONObject record = new JSONObject().put("id", nextId++).put("buyTime", System.currentTimeMillis())
				.put("courseId", courseId).put("chapterId", chapterId)
				.put("price", chapter == null ? course.getDouble("classPrice") : chapter.getDouble("lessonPrice"))
				.put("course", new JSONObject().put("id", courseId).put("className", course.getString("className")))
				.put("chapter", new JSONObject().put("id", chapterId)
						.put("lessonName", chapter == null ? "" : chapter.getString("lessonName")));
		list(purchases, userId).add(record);
	}

	public synchronized int statistics(long chapterId) {
		return statistics.containsKey(chapterId) ? statistics.get(chapterId) : 0;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		String type;
		try {
			if (path.equals(SERVICE_PATH)) {
				JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), "UTF-8"));
				synchronized (this) {
					body = answer(request).toString().getBytes("UTF-8");
				}
				type = "application/json; charset=UTF-8";
			} else if (path.startsWith("/img/")) {
				body = read(getClass().getResourceAsStream("/cover.png"));
				type = "image/png";
			} else if (path.startsWith("/page/")) {
				body = ("<html><body>" + path.substring(6) + "</body></html>").getBytes("UTF-8");
				type = "text/html; charset=UTF-8";
			} else if (path.startsWith("/audio/")) {
				body = silence();
				type = "audio/wav";
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JSONObject answer(JSONObject q) throws Exception {
		long userId = q.optLong("userId");
		switch (q.getInt("command")) {
		case 1: {
			JSONObject user = users.get(q.getString("email"));
			if (user == null) {
				return fail("用户不存在");
			}
			if (!user.getString("password").equals(q.getString("password"))) {
				return fail("密码错误");
			}
			return ok("登录成功").put("user", publicUser(user));
		}
		case 2: {
			String email = q.getString("email");
			if (users.containsKey(email)) {
				return fail("该邮箱已被注册");
			}
			JSONObject user = new JSONObject().put("userId", nextId++).put("email", email)
					.put("password", q.getString("password")).put("phoneNumber", q.optString("phoneNumber"))
					.put("userName", email.split("@")[0]);
			users.put(email, user);
			return ok("注册成功").put("user", publicUser(user));
		}
		case 3: {
			JSONObject user = userById(userId);
			if (user == null || !user.getString("password").equals(q.getString("oldPassword"))) {
				return fail("旧密码错误");
			}
			user.put("password", q.getString("newPassword"));
			return ok("密码修改成功");
		}
		case 4:
			return users.containsKey(q.getString("email")) ? ok("密码已发送到您的邮箱") : fail("该邮箱尚未注册");
		case 5:
			return ok("").put("categorys", catalogue.getJSONArray("categorys"));
		case 6:
			return courseList(q, userId);
		case 7:
			return chapters(q.getLong("courseId"), userId);
		case 8: {
			JSONArray collects = new JSONArray();
			for (long[] favourite : list(favourites, userId)) {
				JSONObject course = course(favourite[1]);
				collects.put(new JSONObject().put("id", favourite[0]).put("course", new JSONObject()
						.put("id", favourite[1]).put("className", course.getString("className"))
						.put("classInfo", course.getString("classInfo"))
						.put("classTeacher", course.getString("classTeacher"))
						.put("classPic", getBaseUrl() + "/img/" + favourite[1] + ".png")));
			}
			JSONObject page = q.getJSONObject("page");
			return ok("").put("collects", page(collects, page.getInt("pageNum"), page.getInt("pageSize")));
		}
		case 9: {
			long courseId = q.getLong("courseId");
			if (course(courseId) == null) {
				return fail("课程不存在");
			}
			if (isCollect(userId, courseId)) {
				return fail("该课程已在收藏夹中");
			}
			list(favourites, userId).add(new long[] { nextId++, courseId });
			return ok("收藏成功");
		}
		case 10: {
			List<String> ids = java.util.Arrays.asList(q.getString("ids").split(","));
			list(favourites, userId).removeIf(f -> ids.contains(String.valueOf(f[0])));
			return ok("删除成功");
		}
		case 11:
			return ok("").put("historys", new JSONArray(list(purchases, userId)));
		case 12: {
			long chapterId = q.getLong("chapterId");
			statistics.put(chapterId, statistics(chapterId) + 1);
			return ok("");
		}
		case 13: {
			JSONArray ads = new JSONArray();
			JSONArray publicize = catalogue.getJSONArray("publicize");
			for (int i = 0; i < publicize.length(); i++) {
				JSONObject ad = new JSONObject(publicize.getJSONObject(i).toString());
				ads.put(ad.put("picUrl", getBaseUrl() + "/img/ad" + ad.getLong("id") + ".png"));
			}
			return ok("").put("publicize", ads);
		}
		case 14: {
			JSONObject user = userById(userId);
			if (user == null) {
				return fail("用户不存在");
			}
			user.put("phoneNumber", q.getString("phoneNumber"));
			return ok("手机号码已保存");
		}
		default:
			return fail("未知命令");
		}
	}

	/** typeId 0 is every category; isFree 1 is price 0 or less, 2 is priced; courseName narrows by name. */
	private JSONObject courseList(JSONObject q, long userId) throws Exception {
		long typeId = q.optLong("typeId");
		int isFree = q.optInt("isFree");
		String name = URLDecoder.decode(q.optString("courseName", ""), "UTF-8");
		JSONArray all = catalogue.getJSONArray("courses");
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject c = all.getJSONObject(i);
			double price = c.getDouble("classPrice");
			if ((typeId == 0 || c.getLong("categoryId") == typeId)
					&& (isFree == 0 || (isFree == 1) == (price <= 0))
					&& c.getString("className").contains(name)) {
				found.put(courseJson(c, userId));
			}
		}
		JSONObject page = q.getJSONObject("page");
		int size = Math.min(page.getInt("pageSize"), PAGE_SIZE);
		return ok("").put("courses", page(found, page.getInt("pageNum"), size)).put("page", new JSONObject()
				.put("pageNum", page.getInt("pageNum")).put("pageSize", size)
				.put("pageCount", (found.length() + size - 1) / size));
	}

	/** Every chapter of the course comes back, whatever page is asked for. */
	private JSONObject chapters(long courseId, long userId) throws Exception {
		JSONObject c = course(courseId);
		if (c == null) {
			return fail("课程不存在");
		}
		JSONArray chapters = new JSONArray();
		JSONArray all = c.getJSONArray("chapters");
		for (int i = 0; i < all.length(); i++) {
			JSONObject ch = new JSONObject(all.getJSONObject(i).toString());
			long id = ch.getLong("id");
			ch.put("isBuy", isBought(userId, courseId, id) ? 1 : 0)
					.put("Mp3URL", encrypt(getBaseUrl() + "/audio/" + id + ".wav"))
					.put("lessonURL", encrypt(getBaseUrl() + "/page/" + id + ".html"));
			chapters.put(ch);
		}
		return ok("").put("course", courseJson(c, userId).put("isCollect", isCollect(userId, courseId) ? 1 : 0))
				.put("chapters", chapters).put("totalChapter", chapters.length());
	}

	private JSONObject courseJson(JSONObject c, long userId) throws Exception {
		JSONObject cate = null;
		JSONArray cates = catalogue.getJSONArray("categorys");
		for (int i = 0; i < cates.length(); i++) {
			if (cates.getJSONObject(i).getLong("id") == c.getLong("categoryId")) {
				cate = cates.getJSONObject(i);
			}
		}
		long id = c.getLong("id");
		return new JSONObject().put("id", id).put("className", c.getString("className"))
				.put("classPic", getBaseUrl() + "/img/" + id + ".png").put("classTeacher", c.getString("classTeacher"))
				.put("classInfo", c.getString("classInfo")).put("classPrice", c.getDouble("classPrice"))
				.put("level", c.getInt("level")).put("isBuy", isBought(userId, id, 0) ? 1 : 0)
				.put("category", new JSONObject().put("id", cate.getLong("id")).put("typeName", cate.getString("typeName")));
	}

	private boolean isBought(long userId, long courseId, long chapterId) throws Exception {
		for (JSONObject p : list(purchases, userId)) {
			if (p.getLong("courseId") == courseId && (p.getLong("chapterId") == 0 || p.getLong("chapterId") == chapterId)) {
				return true;
			}
		}
		return false;
	}

	private boolean isCollect(long userId, long courseId) {
		for (long[] favourite : list(favourites, userId)) {
			if (favourite[1] == courseId) {
				return true;
			}
		}
		return false;
	}

	private JSONObject course(long courseId) throws Exception {
		JSONArray all = catalogue.getJSONArray("courses");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("id") == courseId) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject chapter(JSONObject course, long chapterId) throws Exception {
		JSONArray all = course.getJSONArray("chapters");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getLong("id") == chapterId) {
				return all.getJSONObject(i);
			}
		}
		throw new IllegalArgumentException("no chapter " + chapterId);
	}

	private JSONObject userById(long userId) throws Exception {
		for (JSONObject user : users.values()) {
			if (user.getLong("userId") == userId) {
				return user;
			}
		}
		return null;
	}

	private static JSONObject publicUser(JSONObject user) throws Exception {
		return new JSONObject().put("userId", user.getLong("userId")).put("email", user.getString("email"))
				.put("phoneNumber", user.getString("phoneNumber")).put("userName", user.getString("userName"));
	}

	private static JSONArray page(JSONArray items, int pageNum, int size) throws Exception {
		JSONArray result = new JSONArray();
		for (int i = pageNum * size; i < items.length() && result.length() < size; i++) {
			result.put(items.get(i));
		}
		return result;
	}

	private static <T> List<T> list(Map<Long, List<T>> map, long userId) {
		return map.computeIfAbsent(userId, k -> new ArrayList<T>());
	}

	private static JSONObject ok(String message) throws Exception {
		return new JSONObject().put("code", 0).put("message", message);
	}

	private static JSONObject fail(String message) throws Exception {
		return new JSONObject().put("code", 1).put("message", message);
	}

	/** RSA with PKCS#1 padding under the public key, as hex, the way the app reads it. */
	public static String encrypt(String text) throws Exception {
		PublicKey key = KeyFactory.getInstance("RSA")
				.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	/** One second of 8 kHz 8-bit mono silence as a WAV file. */
	private static byte[] silence() {
		ByteBuffer wav = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(8000);
		while (wav.hasRemaining()) {
			wav.put((byte) 0x80);
		}
		return wav.array();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
