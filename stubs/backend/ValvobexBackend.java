/*
 * Stand-in for the SDK's backend server, for the tests and the start command. The real backend
 * cannot be had, so this is a small working replacement: a plain HTTP server on 127.0.0.1 (the
 * JDK's com.sun.net.httpserver) that answers every command ValvobexProtocolWrapper sends, each
 * computed from state kept in memory. What it is configured with (app settings, quizzes, sticker
 * packs, app ads, chat rooms) comes from one data file, valvobex-backend.json.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-memory backend. Start it with {@link #start()}, point the SDK at {@link #getServerAddress()}
 * and {@link #getUploadAddress()}, and stop it with {@link #stop()}. Errors are answered as
 * {"error": CODE}, the convention the wrapper reads.
 */
public class ValvobexBackend {

	/** The app owner (system user): feedback goes to it, and it owns the configured chat rooms. */
	public static final String OWNER = "_OWNER";

	private static final int PAGE = 20;
	private static final String[] PROFILE_KEYS = {"firstName", "lastName", "gender", "city", "state", "country", "photoUrl", "customString1"};
	private static final String[] FEED_KEYS = {"contentType", "descImageUrl", "descText", "descSubText", "actionVerb", "actionId"};

	private final String dataText;
	private JSONObject config;
	private final String appId;
	private HttpServer server;
	private ExecutorService executor;
	private int port;

	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, String> devices = new HashMap<>();
	/** "method:value" (1 email, 2 Facebook, 3 Twitter) to {userId, password as sent}. */
	private final Map<String, String[]> identities = new HashMap<>();
	private final List<Feed> feeds = new ArrayList<>();
	/** "o:object", "t:topicId" or "c:topicId:commentId" to the like record. */
	private final Map<String, Like> likes = new LinkedHashMap<>();
	private final Map<Integer, Topic> topics = new LinkedHashMap<>();
	private final List<Message> messages = new ArrayList<>();
	private final List<Score> scores = new ArrayList<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private final List<JSONObject> events = new ArrayList<>();
	private final Map<String, String> failures = new HashMap<>();
	private final List<JSONObject> suggestedQuestions = new ArrayList<>();
	/** Quiz answer counts, keyed "questionId" and "questionId:answerId". */
	private final Map<String, Integer> hits = new HashMap<>();
	/** How many requests of each command have arrived. */
	private final Map<String, Integer> received = new HashMap<>();
	/** The url query of the last request of each command. */
	private final Map<String, String> queries = new HashMap<>();
	/** Answers wait on it while they are held. */
	private volatile CountDownLatch held = new CountDownLatch(0);
	private int nativeAdsServed;
	private int lastUser, lastFeed, lastLike, likesCN, lastTopic, topicsCN, lastComment, messagesCN, lastScore, lastImage;

	public ValvobexBackend() {
		this("stubs/backend/valvobex-backend.json");
	}

	/**
	 * Loads the data file. Its "{base}" marks stand for this server's own address, filled in by
	 * start() once the port is known.
	 */
	public ValvobexBackend(String dataFile) {
		try {
			dataText = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
			config = new JSONObject(dataText);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalArgumentException("Bad data file " + dataFile, e);
		}
		appId = config.optString("appId");
	}

	/** Binds 127.0.0.1 on a free port and starts answering. */
	public synchronized void start() {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			port = server.getAddress().getPort();
			config = new JSONObject(dataText.replace("{base}", "http://127.0.0.1:" + port));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		newUser(OWNER, config.optJSONObject("appData").optString("appName"));
		JSONArray rooms = config.optJSONArray("topics");
		for (int i = 0; rooms != null && i < rooms.length(); i++) {
			JSONObject room = rooms.optJSONObject(i);
			newTopic(OWNER, room.optString("title"), html(room.optString("text")), null, "text/html");
		}
		server.createContext("/api", this::handleApi);
		server.createContext("/images/", this::handleFile);
		server.createContext("/gen/", this::handleFile);
		server.createContext("/ads/", this::handleAds);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "valvobex-backend");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int getPort() {
		return port;
	}

	public String getServerAddress() {
		return "http://127.0.0.1:" + port + "/api?command=";
	}

	public String getUploadAddress() {
		return "http://127.0.0.1:" + port + "/api";
	}

	/** Stands for the native ad server of ValvobexAppAdsUtils.getApplovinUrl. */
	public String getNativeAdAddress() {
		return "http://127.0.0.1:" + port + "/ads/native";
	}

	/** Stands for the ad exchange of ValvobexProtocolWrapper.getApps1. */
	public String getAppExchangeAddress() {
		return "http://127.0.0.1:" + port + "/ads/exchange";
	}

	/** Makes a user with a first name (another party to chat with or follow); returns its userId. */
	public synchronized String createUser(String firstName) {
		return newUser(null, firstName).userId;
	}

	public synchronized void setCoins(String userId, int coins) {
		user(userId).coins = coins;
	}

	/** Stores a text message as if fromUserId had sent it; returns its change number. */
	public synchronized int sendMessage(String fromUserId, String toUserId, String text) {
		return addMessage(user(fromUserId), user(toUserId), "text/plain", text, 0, 0).changeNumber;
	}

	/** Opens a chat room as if userId had posted it; returns its topic id. */
	public synchronized int createTopic(String userId, String title, String text) {
		return newTopic(user(userId).userId, title, html(text), null, "text/html").id;
	}

	/** A chat room's text as the HTML that the topic's header shows. */
	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Stores a text comment on the topic as if userId had posted it. */
	public synchronized void postComment(String userId, int topicId, String text) {
		Topic t = topics.get(topicId);
		if (t == null)
			throw new IllegalArgumentException("No topic " + topicId);
		addComment(t, user(userId), text, "text/plain");
	}

	/** Answers the next request of that command with {"error": error} instead of running it. */
	public synchronized void failNext(String command, String error) {
		failures.put(command, error);
	}

	/** Holds every answer until releaseAnswers(), as a slow network would. */
	public void holdAnswers() {
		held = new CountDownLatch(1);
	}

	public void releaseAnswers() {
		held.countDown();
	}

	/** How many requests of that command have arrived so far, held ones included. */
	public synchronized int getReceived(String command) {
		return received.getOrDefault(command, 0);
	}

	/** The url query of the last request of that command, or null. */
	public synchronized String getQuery(String command) {
		return queries.get(command);
	}

	/** The reported events so far (reportEvent, and the event logs sent with update). */
	public synchronized List<JSONObject> getEvents() {
		return new ArrayList<>(events);
	}

	/** The messages sent to userId (for the owner: the feedback), oldest first. */
	public synchronized List<JSONObject> getMessagesTo(String userId) {
		return messages.stream().filter(m -> m.to.equals(userId))
				.map(m -> obj("from", m.from, "message", m.message, "messageType", m.messageType, "rating", m.rating)).collect(Collectors.toList());
	}

	/** The push token the user's device sent with setDeviceToken, or null. */
	public synchronized String getDeviceToken(String userId) {
		return user(userId).deviceToken;
	}

	/** The questions users suggested (suggestQuizQuestion), oldest first. */
	public synchronized List<JSONObject> getSuggestedQuestions() {
		return new ArrayList<>(suggestedQuestions);
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP

	private void handleApi(HttpExchange ex) throws IOException {
		boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
		String query = ex.getRequestURI().getRawQuery();
		Map<String, String> p = parseForm(query, false);
		// An upload's body is the whole request; a password's body adds to the query.
		if (post)
			p.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), query == null));
		JSONObject response;
		synchronized (this) {
			received.merge(String.valueOf(p.get("command")), 1, Integer::sum);
			queries.put(String.valueOf(p.get("command")), query);
		}
		try {
			held.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		synchronized (this) {
			try {
				String failure = failures.remove(p.get("command"));
				response = failure != null ? obj("error", failure) : dispatch(p.get("command"), p);
			} catch (ApiError e) {
				response = obj("error", e.getMessage());
			} catch (RuntimeException | JSONException e) {
				response = obj("error", "SERVER_ERROR " + e);
			}
		}
		send(ex, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The outside ad services, from the data file: /ads/native answers the next of "nativeAds"
	 * (html, redirect_url; with format=html, as a web banner loads it, the html alone), /ads/exchange up to adsNumber of "exchangeAds", and /ads/track takes
	 * a tracked impression. getReceived counts each by its path.
	 */
	private void handleAds(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> p = parseForm(ex.getRequestURI().getRawQuery(), false);
		JSONObject response = null;
		synchronized (this) {
			received.merge(path, 1, Integer::sum);
			if (path.equals("/ads/native")) {
				JSONArray ads = config.optJSONArray("nativeAds");
				response = ads == null || ads.length() == 0 ? ok() : ads.optJSONObject(nativeAdsServed++ % ads.length());
			} else if (path.equals("/ads/exchange")) {
				JSONArray ads = config.optJSONArray("exchangeAds");
				List<Object> list = new ArrayList<>();
				for (int i = 0; ads != null && i < ads.length() && i < integer(p, "adsNumber", 10); i++)
					list.add(ads.opt(i));
				response = obj("validResponse", !list.isEmpty(), "adsDetails", list);
			} else if (path.equals("/ads/track")) {
				response = ok();
			}
		}
		if (response == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else if ("html".equals(p.get("format"))) {
			send(ex, 200, "text/html; charset=utf-8", response.optString("html").getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "application/json; charset=utf-8", response.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Serves stored uploads (/images/N.jpg, /images/N_small.jpg) and placeholders (/gen/RRGGBB.png). */
	private void handleFile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] data = null;
		if (path.startsWith("/images/")) {
			synchronized (this) {
				data = images.get(path.substring("/images/".length()));
			}
		} else if (path.matches("/gen/[0-9a-fA-F]{6}\\.png")) {
			data = placeholderPng(Integer.parseInt(path.substring(5, 11), 16));
		}
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			boolean png = data.length > 1 && data[0] == (byte) 0x89 && data[1] == 'P';
			boolean jpeg = data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8;
			send(ex, 200, png ? "image/png" : jpeg ? "image/jpeg" : "application/octet-stream", data);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * Form or query decoding. Upload bodies carry base64 that the client may not encode, so there
	 * a '+' stays a '+'.
	 */
	private static Map<String, String> parseForm(String raw, boolean keepPlus) {
		Map<String, String> p = new HashMap<>();
		if (raw == null)
			return p;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			if (eq <= 0)
				continue;
			String value = part.substring(eq + 1);
			if (keepPlus)
				value = value.replace("+", "%2B");
			try {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				// an unencoded '%' (level and gender are sent raw): keep the value as it came
			}
			p.put(part.substring(0, eq), value);
		}
		return p;
	}

	// ---------------------------------------------------------------------------------------------
	// Commands

	private JSONObject dispatch(String cmd, Map<String, String> p) throws JSONException {
		switch (cmd == null ? "" : cmd) {
		// account and profile
		case "createUser":
			checkApp(p.get("appId"));
			return obj("userId", newUser(null, null).userId);
		case "getUserData": {
			User me = me(p);
			return obj("serverTime", date(System.currentTimeMillis()), "user", userJson(me, me));
		}
		case "getOtherUserData":
			return obj("user", userJson(other(p), me(p)));
		case "setUserData": {
			User me = me(p);
			setProfile(me, p, true);
			if (p.containsKey("facebookId"))
				me.facebookId = socialId(p.get("facebookId"));
			if (p.containsKey("twitterId"))
				me.twitterId = socialId(p.get("twitterId"));
			return ok();
		}
		case "login": {
			checkApp(p.get("appId"));
			String device = req(p, "deviceId");
			String[] identity = identities.get(identityKey(p));
			if (identity == null)
				throw new ApiError("USER_NOT_FOUND");
			if (identityKey(p).startsWith("1:") && !Objects.equals(identity[1], p.get("password")))
				throw new ApiError("WRONG_PASSWORD");
			devices.put(device, identity[0]);
			return obj("userId", identity[0]);
		}
		case "signUp": {
			checkApp(p.get("appId"));
			User u = users.get(devices.get(req(p, "deviceId")));
			if (u == null)
				throw new ApiError("DEVICE_NOT_FOUND");
			String key = identityKey(p);
			if (identities.containsKey(key))
				throw new ApiError("USER_ALREADY_SIGNED_UP");
			if (identities.values().stream().anyMatch(i -> i[0].equals(u.userId)))
				throw new ApiError("DEVICE_ALREADY_SIGNED_IN");
			identities.put(key, new String[] {u.userId, p.get("password")});
			setProfile(u, p, true);
			setSocial(u, key, true);
			return obj("userId", u.userId);
		}
		case "connectSocial": {
			User me = me(p);
			String key = identityKey(p);
			String[] identity = identities.get(key);
			if (identity != null && !identity[0].equals(me.userId)) {
				if (!"1".equals(p.get("overrideOtherUser")))
					throw new ApiError("SOCIAL_USER_EXISTS");
				setSocial(users.get(identity[0]), key, false);
			}
			removeIdentities(me.userId, key.charAt(0));
			identities.put(key, new String[] {me.userId, null});
			setProfile(me, p, "1".equals(p.get("replaceUserData")));
			setSocial(me, key, true);
			return ok();
		}
		case "disconnectSocial": {
			User me = me(p);
			String method = req(p, "method");
			identities.entrySet().stream().filter(e -> e.getValue()[0].equals(me.userId) && e.getKey().startsWith(method + ":"))
					.findFirst().ifPresent(e -> setSocial(me, e.getKey(), false));
			removeIdentities(me.userId, method.charAt(0));
			return ok();
		}
		case "signOut":
			checkApp(p.get("appId"));
			devices.remove(req(p, "deviceId"));
			return ok();
		case "forgotPassword":
			checkApp(p.get("appId"));
			if (!identities.containsKey("1:" + req(p, "email").trim().toLowerCase(Locale.ROOT)))
				throw new ApiError("USER_NOT_FOUND");
			return ok();
		case "changePassword": {
			User me = me(p);
			String[] identity = identities.entrySet().stream().filter(e -> e.getKey().startsWith("1:") && e.getValue()[0].equals(me.userId))
					.map(Map.Entry::getValue).findFirst().orElseThrow(() -> new ApiError("USER_NOT_FOUND"));
			identity[1] = req(p, "password");
			return ok();
		}
		case "signUpBackComp": {
			User me = me(p);
			String device = devices.entrySet().stream().filter(e -> e.getValue().equals(me.userId)).map(Map.Entry::getKey).findFirst().orElse(me.userId);
			devices.put(device, me.userId);
			return obj("deviceId", device);
		}
		case "savePhoto":
			checkApp(p.get("appId"));
			if (users.get(devices.get(p.get("deviceId"))) == null)
				throw new ApiError("DEVICE_NOT_FOUND");
			return obj("url", storeImage(p));
		case "setDeviceToken":
			me(p).deviceToken = req(p, "deviceToken");
			return ok();
		case "setUserRelation": {
			User me = me(p);
			User other = other(p);
			Set<String> set = "r".equals(p.get("type")) ? me.reported : me.blocked;
			if ("1".equals(p.get("value")))
				set.add(other.userId);
			else
				set.remove(other.userId);
			return ok();
		}

		// social graph
		case "favoriteAdd": {
			User me = me(p);
			User other = other(p);
			if (other == me)
				throw new ApiError("CANNOT_FOLLOW_SELF");
			if (me.following.add(other.userId)) {
				other.followers.add(me.userId);
				if ("1".equals(p.get("publish")))
					addFeed(me, 1, "").otherUser = other.userId;
			}
			return ok();
		}
		case "favoriteRemove": {
			User me = me(p);
			User other = other(p);
			me.following.remove(other.userId);
			other.followers.remove(me.userId);
			return ok();
		}
		case "getOtherFavorites": {
			User me = me(p);
			User other = other(p);
			return obj("users", usersJson("1".equals(p.get("direction")) ? other.following : other.followers, me));
		}
		case "getSuggestions": {
			User me = me(p);
			List<String> ids = users.values().stream()
					.filter(u -> u != me && !u.userId.equals(OWNER) && !u.isAnonymous() && !me.following.contains(u.userId) && !me.blocked.contains(u.userId))
					.sorted(Comparator.comparingInt((User u) -> -u.followers.size())).limit(PAGE).map(u -> u.userId).collect(Collectors.toList());
			return obj("users", usersJson(ids, me));
		}
		case "getNearbyUsers": {
			User me = me(p);
			double lon = number(p, "longitude"), lat = number(p, "latitude"), meters = number(p, "meters");
			List<JSONObject> near = new ArrayList<>();
			users.values().stream().filter(u -> u != me && u.longitude != null)
					.sorted(Comparator.comparingDouble(u -> distance(lat, lon, u.latitude, u.longitude))).forEach(u -> {
				double d = distance(lat, lon, u.latitude, u.longitude);
				if (d <= meters) {
					JSONObject json = userJson(u, me);
					with(json.optJSONObject("location"), "distance", d);
					near.add(json);
				}
			});
			return obj("users", near);
		}
		case "getSocialNetworkFriends": {
			User me = me(p);
			Set<String> ids = new HashSet<>(List.of(req(p, "friendIds").split(",")));
			boolean twitter = "twitter".equals(p.get("network"));
			List<String> found = users.values().stream().filter(u -> u != me && ids.contains(String.valueOf(twitter ? u.twitterId : u.facebookId)))
					.map(u -> u.userId).collect(Collectors.toList());
			return obj("users", usersJson(found, me));
		}

		// feed
		case "sendFeed2": {
			Feed f = addFeed(me(p), 0, req(p, "message"));
			f.replyTo = integer(p, "replyTo", 0);
			for (String key : FEED_KEYS)
				if (p.get(key) != null)
					f.extra.put(key, p.get(key));
			return ok();
		}
		case "sendJoinedFeed":
			addFeed(me(p), 2, "");
			return ok();
		case "sendCommentFeed": {
			User me = me(p);
			Topic t = topic(p);
			Feed f = addFeed(me, 3, "");
			f.topicId = t.id;
			f.extra.put("topicTitle", t.title != null && !t.title.isEmpty() ? t.title : t.text);
			return ok();
		}
		case "getFeed2": {
			User me = me(p);
			Set<String> circle = circle(me);
			return obj("messages", feedList(circle, true, Integer.MIN_VALUE, me), "likes", likeList(circle, Integer.MIN_VALUE, me));
		}
		case "getOtherFeed2": {
			User me = me(p);
			Set<String> circle = Set.of(other(p).userId);
			return obj("messages", feedList(circle, false, Integer.MIN_VALUE, me), "likes", likeList(circle, Integer.MIN_VALUE, me));
		}
		case "getOneFeed2":
			return obj("feed", feedJson(feed(p), me(p)));
		case "resendFeed2": {
			User me = me(p);
			Feed original = feed(p);
			Feed f = addFeed(users.get(original.sender), original.messageType, original.message);
			f.originalId = original.originalId;
			f.otherUser = original.otherUser;
			f.replyTo = original.replyTo;
			f.topicId = original.topicId;
			f.extra.putAll(original.extra);
			f.resenders.addAll(original.resenders);
			f.resenders.add(me.userId);
			feeds.stream().filter(x -> x.originalId == f.originalId).forEach(x -> x.resends++);
			return ok();
		}
		case "deleteFeed2": {
			User me = me(p);
			Feed f = feed(p);
			if (!f.sender.equals(me.userId))
				throw new ApiError("NOT_ALLOWED");
			feeds.removeIf(x -> x.originalId == f.originalId);
			likes.remove("o:" + f.originalId);
			return ok();
		}
		case "deleteResend": {
			User me = me(p);
			Feed f = feed(p);
			if (f.resenders.isEmpty() || !f.resenders.get(f.resenders.size() - 1).equals(me.userId))
				throw new ApiError("NOT_ALLOWED");
			feeds.remove(f);
			feeds.stream().filter(x -> x.originalId == f.originalId).forEach(x -> x.resends--);
			return ok();
		}

		// likes
		case "like":
		case "unlike": {
			User me = me(p);
			String key = likeKey(p);
			Like rec = likes.get(key);
			if (cmd.equals("unlike")) {
				if (rec != null && rec.users.remove(me.userId) != null)
					rec.changeNumber = ++likesCN;
				return ok();
			}
			if (rec == null) {
				rec = new Like();
				rec.objectId = ++lastLike;
				rec.topicId = integer(p, "topicId", 0);
				rec.commentId = integer(p, "commentId", 0);
				rec.type = rec.commentId > 0 ? "COMMENT" : rec.topicId > 0 ? "TOPIC" : p.getOrDefault("objectType", "OTHER");
				rec.object = p.get("object");
				likes.put(key, rec);
			}
			if (p.get("objectDesc") != null)
				rec.desc = p.get("objectDesc");
			rec.users.remove(me.userId);
			rec.users.put(me.userId, ++likesCN);
			rec.changeNumber = likesCN;
			rec.time = System.currentTimeMillis();
			return ok();
		}
		case "getLikes": {
			checkApp(p.get("appId"));
			String object = req(p, "object");
			Like rec = likes.get("o:" + object);
			JSONObject json = rec == null ? null : likeJson(rec, users.get(p.get("userId")), Integer.MIN_VALUE);
			return json != null ? json : obj("object", object, "numLikes", 0, "isLike", false);
		}

		// chat rooms
		case "getTopics":
			return obj("changeNumber", topicsCN, "topics", roomList(me(p), Integer.MIN_VALUE));
		case "getTopic": {
			User me = me(p);
			Topic t = topic(p);
			int offset = integer(p, "offset", 0);
			List<Comment> page = t.comments.stream().filter(c -> offset <= 0 || c.id < offset).collect(Collectors.toList());
			page = new ArrayList<>(page.subList(Math.max(0, page.size() - PAGE), page.size()));
			Collections.reverse(page);
			// A topic's ad placements, when the data file asks for them.
			return obj("topic", topicJson(t, me, page), "ads", config.optJSONArray("topicAds"));
		}
		case "getChatroomData": {
			checkApp(p.get("appId"));
			String object = req(p, "object");
			Topic t = topics.values().stream().filter(x -> object.equals(x.object)).findFirst().orElse(null);
			if (t == null) {
				String type = p.get("objectType");
				User creator = users.get(p.get("userId"));
				t = newTopic(creator == null ? null : creator.userId, p.get("title"), p.get("text"), object,
						type == null ? "text/plain" : type.toLowerCase(Locale.ROOT));
				if ("IMAGE".equals(type))
					t.photoUrl = object;
			}
			return obj("topicId", t.id, "nComments", t.comments.size());
		}
		case "addComment": {
			User me = me(p);
			addComment(topic(p), me, req(p, "text"), p.getOrDefault("contentType", "text/plain"));
			return ok();
		}
		case "addImageComment": {
			User me = me(p);
			Topic t = topic(p);
			String url = storeImage(p);
			addComment(t, me, url, "image");
			return obj("url", url);
		}
		case "deleteComment": {
			User me = me(p);
			Topic t = topic(p);
			int id = integer(p, "commentId", 0);
			Comment c = t.comments.stream().filter(x -> x.id == id).findFirst().orElseThrow(() -> new ApiError("COMMENT_NOT_FOUND"));
			if (!c.user.equals(me.userId))
				throw new ApiError("NOT_ALLOWED");
			t.comments.remove(c);
			t.changeNumber = ++topicsCN;
			likes.remove("c:" + t.id + ":" + c.id);
			return ok();
		}

		// inbox
		case "sendMessage":
		case "sendImageMessage": {
			User me = caller(p, "senderAppId", "senderUserId");
			checkApp(p.get("appId"));
			User to = users.get(p.get("userId"));
			if (to == null)
				throw new ApiError("USER_NOT_FOUND");
			if (cmd.equals("sendMessage")) {
				addMessage(me, to, p.getOrDefault("contentType", "text/plain"), req(p, "message"), integer(p, "messageType", 0), integer(p, "rating", 0));
				return ok();
			}
			String url = storeImage(p);
			addMessage(me, to, "image", url, 0, 0);
			return obj("url", url);
		}
		case "getChats": {
			User me = me(p);
			Map<String, List<Message>> byPartner = new LinkedHashMap<>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				String partner = m.from.equals(me.userId) ? m.to : m.to.equals(me.userId) ? m.from : null;
				if (partner != null)
					byPartner.computeIfAbsent(partner, k -> new ArrayList<>()).add(m);
			}
			List<JSONObject> chats = new ArrayList<>();
			byPartner.forEach((partner, list) -> chats.add(chatJson(users.get(partner), me, list.subList(0, Math.min(PAGE, list.size())))));
			return obj("chats", chats);
		}
		case "getChat": {
			User me = me(p);
			User other = other(p);
			List<Message> list = new ArrayList<>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if ((m.from.equals(me.userId) && m.to.equals(other.userId)) || (m.to.equals(me.userId) && m.from.equals(other.userId)))
					list.add(m);
			}
			int offset = Math.min(list.size(), Math.max(0, integer(p, "offset", 0)));
			return obj("chat", chatJson(other, me, list.subList(offset, Math.min(list.size(), offset + PAGE))));
		}

		// background update
		case "update":
			return update(me(p), p);

		// scores, quizzes, coins
		case "setScore": {
			User me = me(p);
			int id = integer(p, "scoreId", 0);
			Score s;
			if (id > 0) {
				s = scores.stream().filter(x -> x.id == id && x.user.equals(me.userId)).findFirst().orElseThrow(() -> new ApiError("SCORE_NOT_FOUND"));
			} else {
				s = new Score();
				s.id = ++lastScore;
				s.user = me.userId;
				s.level = p.get("level");
				scores.add(s);
			}
			s.score = number(p, "score");
			s.time = System.currentTimeMillis();
			return obj("id", s.id);
		}
		case "getScores":
			return scoresJson(me(p), p.get("level"), integer(p, "intervalType", 3));
		case "getQuizzes": {
			User me = me(p);
			List<JSONObject> list = new ArrayList<>();
			for (JSONObject q : array("quizzes"))
				list.add(obj("id", q.optInt("id"), "name", q.optString("name"), "description", q.optString("description"), "level", q.optInt("level"),
						"coins", q.optInt("coins"), "locked", isLocked(me, q)));
			return obj("quizzes", list, "unlockAllQuizzesCoins", config.opt("unlockAllQuizzesCoins"));
		}
		case "getQuiz": {
			User me = me(p);
			JSONObject q = quiz(integer(p, "quizId", 0));
			if (isLocked(me, q))
				throw new ApiError("QUIZ_LOCKED");
			return obj("quiz", obj("id", q.optInt("id"), "name", q.optString("name"), "description", q.optString("description"), "level", q.optInt("level"),
					"coins", q.optInt("coins"), "locked", false, "questions", questionsJson(q.optJSONArray("questions")), "reserves", questionsJson(q.optJSONArray("reserves"))));
		}
		case "updateQuizProduct": {
			User me = me(p);
			int coins = integer(p, "coins", 0);
			if (me.coins + coins < 0)
				throw new ApiError("NOT_ENOUGH_COINS");
			if (p.containsKey("unlockQuizId"))
				me.unlockedQuizzes.add(quiz(integer(p, "unlockQuizId", 0)).optInt("id"));
			if ("1".equals(p.get("unlockAllQuizzes")))
				for (JSONObject q : array("quizzes"))
					me.unlockedQuizzes.add(q.optInt("id"));
			me.coins += coins;
			me.purchases.add(obj("coins", coins, "priceString", p.get("priceString"), "quizId", p.get("quizId"), "questionId", p.get("questionId"),
					"unlockQuizId", p.get("unlockQuizId"), "unlockAllQuizzes", p.get("unlockAllQuizzes"), "time", date(System.currentTimeMillis())));
			return ok();
		}
		case "suggestQuizQuestion": {
			User me = me(p);
			for (String key : new String[] {"question", "correct", "wrong1"})
				if (req(p, key).trim().isEmpty())
					throw new ApiError("MISSING_PARAMETER " + key);
			suggestedQuestions.add(obj("userId", me.userId, "quizId", p.get("quizId"), "question", req(p, "question"), "correct", p.get("correct"),
					"wrong1", p.get("wrong1"), "wrong2", p.get("wrong2"), "wrong3", p.get("wrong3"), "time", date(System.currentTimeMillis())));
			return ok();
		}
		case "reportQuiz":
			me(p);
			for (String pair : req(p, "report").split("\\|")) {
				String[] qa = pair.split(",");
				if (qa.length == 2 && qa[0].matches("\\d+") && qa[1].matches("\\d+")) {
					hits.merge(qa[0], 1, Integer::sum);
					hits.merge(qa[0] + ":" + qa[1], 1, Integer::sum);
				}
			}
			return ok();

		// stickers
		case "getStickerStore":
			me(p);
			return obj("stickerPacks", array("stickerPacks"));
		case "getStickerData":
			return obj("stickerPacks", me(p).stickerPackIds.stream().map(this::pack).collect(Collectors.toList()));
		case "getStickerPack":
			me(p);
			return obj("stickerPack", pack(integer(p, "packId", 0)));
		case "addStickerPack": {
			User me = me(p);
			int id = pack(integer(p, "packId", 0)).optInt("id");
			if (!me.stickerPackIds.contains(id))
				me.stickerPackIds.add(id);
			return obj("id", id);
		}

		// app data, ads, logging
		case "getAppData":
			checkApp(p.get("appId"));
			return obj("appData", config.optJSONObject("appData"));
		case "getApps": {
			me(p);
			int vendor = integer(p, "vendor", 0);
			return obj("apps", array("apps").stream().filter(a -> a.optInt("vendor") == vendor).collect(Collectors.toList()));
		}
		case "reportEvent": {
			User me = me(p);
			events.add(obj("userId", me.userId, "deviceId", p.get("deviceId"), "type", p.get("type"), "logs", p.get("logs"), "time", date(System.currentTimeMillis())));
			return ok();
		}
		default:
			throw new ApiError("UNKNOWN_COMMAND");
		}
	}

	/** What changed since the client's change numbers; counters are always sent. */
	private JSONObject update(User me, Map<String, String> p) {
		if (p.containsKey("longitude") && p.containsKey("latitude")) {
			me.longitude = number(p, "longitude");
			me.latitude = number(p, "latitude");
		}
		String logs = p.get("logs");
		if (logs != null && !logs.isEmpty())
			events.add(obj("userId", me.userId, "deviceId", p.get("deviceId"), "type", "log", "logs", logs, "time", date(System.currentTimeMillis())));
		Double total = totalScore(me.userId, Long.MIN_VALUE);
		JSONObject out = obj("numFollowers", me.followers.size(), "coins", me.coins, "score", total == null ? 0 : total);
		if ("1".equals(p.get("wantMessages"))) {
			int since = integer(p, "changeNumber", 0);
			List<JSONObject> list = new ArrayList<>();
			for (int i = messages.size() - 1; i >= 0; i--)
				if (messages.get(i).to.equals(me.userId) && messages.get(i).changeNumber > since)
					list.add(messageJson(messages.get(i), me));
			with(out, "messages", list.isEmpty() ? null : list);
		}
		if ("1".equals(p.get("wantFeed2"))) {
			List<JSONObject> list = feedList(circle(me), true, integer(p, "feedChangeNumber", 0), me);
			with(out, "feed2", list.isEmpty() ? null : list);
		}
		if ("1".equals(p.get("wantLikes"))) {
			List<JSONObject> list = likeList(circle(me), integer(p, "likesChangeNumber", 0), me);
			with(out, "likes", list.isEmpty() ? null : list);
		}
		if ("1".equals(p.get("wantTopics"))) {
			List<JSONObject> list = roomList(me, integer(p, "topicsChangeNumber", 0));
			with(out, "topics", list.isEmpty() ? null : obj("changeNumber", topicsCN, "topics", list));
		}
		if ("1".equals(p.get("wantTopic"))) {
			Topic t = topics.get(integer(p, "topicId", 0));
			int since = integer(p, "topicChangeNumber", 0);
			if (t != null && t.changeNumber > since)
				with(out, "topic", obj("topic", topicJson(t, me, t.comments.stream().filter(c -> c.changeNumber > since).collect(Collectors.toList()))));
		}
		return out;
	}

	// ---------------------------------------------------------------------------------------------
	// State changes

	private User newUser(String userId, String firstName) {
		User u = new User();
		u.userId = userId != null ? userId : "u" + (++lastUser);
		u.appId = appId;
		if (firstName != null)
			u.profile.put("firstName", firstName);
		JSONObject start = config.optJSONObject("newUser");
		if (start != null && userId == null) {
			u.coins = start.optInt("coins");
			JSONArray packs = start.optJSONArray("stickerPackIds");
			for (int i = 0; packs != null && i < packs.length(); i++)
				u.stickerPackIds.add(packs.optInt(i));
		}
		users.put(u.userId, u);
		if (userId == null)
			devices.put(u.userId, u.userId);
		return u;
	}

	private static void setProfile(User u, Map<String, String> p, boolean replace) {
		for (String key : PROFILE_KEYS) {
			String value = p.get(key);
			if (value != null && (replace || u.profile.getOrDefault(key, "").isEmpty()))
				u.profile.put(key, value);
		}
	}

	/** Copies (or clears) the identity's email, Facebook id or Twitter id onto the user. */
	private static void setSocial(User u, String identityKey, boolean set) {
		String value = identityKey.substring(2);
		switch (identityKey.charAt(0)) {
		case '1':
			if (set)
				u.profile.put("email", value);
			else
				u.profile.remove("email");
			break;
		case '2':
			u.facebookId = set ? socialId(value) : null;
			break;
		default:
			u.twitterId = set ? socialId(value) : null;
		}
	}

	private void removeIdentities(String userId, char method) {
		identities.entrySet().removeIf(e -> e.getValue()[0].equals(userId) && e.getKey().charAt(0) == method);
	}

	private Feed addFeed(User sender, int messageType, String message) {
		Feed f = new Feed();
		f.id = f.originalId = ++lastFeed;
		f.sender = sender.userId;
		f.messageType = messageType;
		f.message = message;
		f.time = System.currentTimeMillis();
		f.extra.put("contentType", "text/plain");
		feeds.add(f);
		return f;
	}

	private Topic newTopic(String creator, String title, String text, String object, String contentType) {
		Topic t = new Topic();
		t.id = ++lastTopic;
		t.creator = creator;
		t.title = title;
		t.text = text;
		t.object = object;
		t.contentType = contentType;
		t.changeNumber = ++topicsCN;
		t.time = System.currentTimeMillis();
		topics.put(t.id, t);
		return t;
	}

	private void addComment(Topic t, User user, String text, String contentType) {
		Comment c = new Comment();
		c.id = ++lastComment;
		c.user = user.userId;
		c.text = text;
		c.contentType = contentType;
		c.time = t.time = System.currentTimeMillis();
		c.changeNumber = t.changeNumber = ++topicsCN;
		t.comments.add(c);
	}

	private Message addMessage(User from, User to, String contentType, String text, int messageType, int rating) {
		Message m = new Message();
		m.changeNumber = ++messagesCN;
		m.from = from.userId;
		m.to = to.userId;
		m.contentType = contentType;
		m.message = text;
		m.messageType = messageType;
		m.rating = rating;
		m.time = System.currentTimeMillis();
		messages.add(m);
		return m;
	}

	/** Stores the uploaded base64 image (and its small version) and returns the URL it is served at. */
	private String storeImage(Map<String, String> p) {
		byte[] image = decodeImage(p.get("image"));
		byte[] small = p.get("smallImage") == null ? null : decodeImage(p.get("smallImage"));
		int n = ++lastImage;
		images.put(n + ".jpg", image);
		images.put(n + "_small.jpg", small != null ? small : image);
		return "http://127.0.0.1:" + port + "/images/" + n + ".jpg";
	}

	private static byte[] decodeImage(String base64) {
		try {
			byte[] data = Base64.getMimeDecoder().decode(base64 == null ? "" : base64.replace('-', '+').replace('_', '/'));
			if (data.length > 0)
				return data;
		} catch (IllegalArgumentException e) {
			// falls through to the error below
		}
		throw new ApiError("INVALID_IMAGE");
	}

	// ---------------------------------------------------------------------------------------------
	// Lookups

	private void checkApp(String requestAppId) {
		if (!appId.equals(requestAppId))
			throw new ApiError("APP_NOT_FOUND");
	}

	private User me(Map<String, String> p) {
		return caller(p, "appId", "userId");
	}

	private User caller(Map<String, String> p, String appKey, String userKey) {
		checkApp(p.get(appKey));
		return user(p.get(userKey));
	}

	private User other(Map<String, String> p) {
		return user(p.get("otherUserId"));
	}

	private User user(String userId) {
		User u = userId == null ? null : users.get(userId);
		if (u == null)
			throw new ApiError("USER_NOT_FOUND");
		return u;
	}

	private Feed feed(Map<String, String> p) {
		int id = integer(p, "feedId", 0);
		return feeds.stream().filter(f -> f.id == id).findFirst().orElseThrow(() -> new ApiError("FEED_NOT_FOUND"));
	}

	private Topic topic(Map<String, String> p) {
		Topic t = topics.get(integer(p, "topicId", 0));
		if (t == null)
			throw new ApiError("TOPIC_NOT_FOUND");
		return t;
	}

	/** The like record key: a comment, else a topic, else an object (a feed post's object is its id). */
	private String likeKey(Map<String, String> p) {
		if (p.containsKey("commentId")) {
			Topic t = topic(p);
			int id = integer(p, "commentId", 0);
			if (t.comments.stream().noneMatch(c -> c.id == id))
				throw new ApiError("COMMENT_NOT_FOUND");
			return "c:" + t.id + ":" + id;
		}
		if (p.containsKey("topicId"))
			return "t:" + topic(p).id;
		return "o:" + req(p, "object");
	}

	private JSONObject quiz(int id) {
		return array("quizzes").stream().filter(q -> q.optInt("id") == id).findFirst().orElseThrow(() -> new ApiError("QUIZ_NOT_FOUND"));
	}

	private JSONObject pack(int id) {
		return array("stickerPacks").stream().filter(s -> s.optInt("id") == id).findFirst().orElseThrow(() -> new ApiError("PACK_NOT_FOUND"));
	}

	private static boolean isLocked(User u, JSONObject quiz) {
		return quiz.optInt("coins") > 0 && !u.unlockedQuizzes.contains(quiz.optInt("id"));
	}

	private List<JSONObject> array(String key) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray arr = config.optJSONArray(key);
		for (int i = 0; arr != null && i < arr.length(); i++)
			list.add(arr.optJSONObject(i));
		return list;
	}

	/** The user and whom the user follows: whose activity the user's feed shows. */
	private static Set<String> circle(User u) {
		Set<String> circle = new HashSet<>(u.following);
		circle.add(u.userId);
		return circle;
	}

	private int likeCount(String key) {
		Like rec = likes.get(key);
		return rec == null ? 0 : rec.users.size();
	}

	/** Best score per level summed over levels, or null without scores (since the given time). */
	private Double totalScore(String userId, long since) {
		Map<String, Double> best = new HashMap<>();
		for (Score s : scores)
			if (s.user.equals(userId) && s.time >= since)
				best.merge(String.valueOf(s.level), s.score, Math::max);
		return best.isEmpty() ? null : best.values().stream().mapToDouble(Double::doubleValue).sum();
	}

	private static long intervalStart(int intervalType) {
		if (intervalType != 1 && intervalType != 2)
			return Long.MIN_VALUE;
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (intervalType == 2)
			c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		return c.getTimeInMillis();
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ---------------------------------------------------------------------------------------------
	// JSON

	private JSONObject userJson(User u, User viewer) {
		Double total = totalScore(u.userId, Long.MIN_VALUE);
		JSONObject o = obj("appId", u.appId, "userId", u.userId, "followers", u.followers.size(), "following", u.following.size(),
				"feeds", feeds.stream().filter(f -> f.sender.equals(u.userId)).count(), "coins", u.coins, "score", total == null ? 0 : (int) Math.round(total),
				"facebookId", u.facebookId, "twitterId", u.twitterId, "stickerPackIds", u.stickerPackIds);
		u.profile.forEach((key, value) -> {
			if (!key.equals("email") || u == viewer)
				with(o, key, value);
		});
		if (viewer != null && viewer != u)
			with(o, "isFavorite", viewer.following.contains(u.userId), "isBlocked", viewer.blocked.contains(u.userId), "isReported", viewer.reported.contains(u.userId));
		if (u.longitude != null)
			with(o, "location", obj("longitude", u.longitude, "latitude", u.latitude));
		return o;
	}

	private List<JSONObject> usersJson(Collection<String> userIds, User viewer) {
		return userIds.stream().map(users::get).filter(Objects::nonNull).map(u -> userJson(u, viewer)).collect(Collectors.toList());
	}

	/** Feed items of the circle with id above since, newest first. */
	private List<JSONObject> feedList(Set<String> circle, boolean withOtherUser, int since, User viewer) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = feeds.size() - 1; i >= 0 && list.size() < 50; i--) {
			Feed f = feeds.get(i);
			if (f.id > since && (circle.contains(f.sender) || (withOtherUser && circle.contains(f.otherUser)) || f.resenders.stream().anyMatch(circle::contains)))
				list.add(feedJson(f, viewer));
		}
		return list;
	}

	private JSONObject feedJson(Feed f, User viewer) {
		Feed replied = feeds.stream().filter(x -> x.id == f.replyTo).findFirst().orElse(null);
		JSONObject o = obj("id", f.id, "originalId", f.originalId, "sender", userJson(users.get(f.sender), viewer),
				"otherUser", f.otherUser == null ? null : userJson(users.get(f.otherUser), viewer),
				"resenders", f.resenders.isEmpty() ? null : usersJson(f.resenders, viewer),
				"replyTo", f.replyTo, "replyToUser", replied == null ? null : userJson(users.get(replied.sender), viewer),
				"message", f.message, "messageType", f.messageType, "topicId", f.topicId, "numLikes", likeCount("o:" + f.originalId),
				"resends", f.resends, "time", date(f.time));
		f.extra.forEach((key, value) -> with(o, key, value));
		return o;
	}

	/** Like records with a liker of the circle who liked after since; newest first. */
	private List<JSONObject> likeList(Set<String> circle, int since, User viewer) {
		return likes.values().stream().filter(rec -> rec.users.entrySet().stream().anyMatch(e -> e.getValue() > since && circle.contains(e.getKey())))
				.sorted(Comparator.comparingInt((Like rec) -> -rec.changeNumber)).limit(50)
				.map(rec -> likeJson(rec, viewer, since)).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/** A like record with the users who liked after since (latest first); null if its target is gone. */
	private JSONObject likeJson(Like rec, User viewer, int since) {
		List<String> who = rec.users.entrySet().stream().filter(e -> e.getValue() > since)
				.sorted(Comparator.comparingInt((Map.Entry<String, Integer> e) -> -e.getValue())).map(Map.Entry::getKey).collect(Collectors.toList());
		JSONObject o = obj("objectId", rec.objectId, "type", rec.type, "object", rec.object, "desc", rec.desc, "changeNumber", rec.changeNumber,
				"time", rec.time == 0 ? null : date(rec.time), "numLikes", rec.users.size(), "isLike", viewer != null && rec.users.containsKey(viewer.userId),
				"users", who.isEmpty() ? null : usersJson(who, viewer));
		if ("POST".equals(rec.type)) {
			Feed f = feeds.stream().filter(x -> x.id == x.originalId && String.valueOf(x.id).equals(rec.object)).findFirst().orElse(null);
			if (f == null)
				return null;
			with(o, "feedMessage", feedJson(f, viewer));
		} else if (rec.topicId > 0) {
			Topic t = topics.get(rec.topicId);
			Comment c = t == null ? null : t.comments.stream().filter(x -> x.id == rec.commentId).findFirst().orElse(null);
			if (t == null || (rec.commentId > 0 && c == null))
				return null;
			with(o, "topic", topicJson(t, viewer, c == null ? List.of() : List.of(c)));
		}
		return o;
	}

	/** Chat rooms (topics not tied to an object) changed after since, latest activity first. */
	private List<JSONObject> roomList(User viewer, int since) {
		return topics.values().stream().filter(t -> t.object == null && t.changeNumber > since)
				.sorted(Comparator.comparingLong((Topic t) -> -t.time)).map(t -> topicJson(t, viewer, null)).collect(Collectors.toList());
	}

	private JSONObject topicJson(Topic t, User viewer, List<Comment> comments) {
		User creator = t.creator == null ? null : users.get(t.creator);
		return obj("id", t.id, "nComments", t.comments.size(), "nLikes", likeCount("t:" + t.id), "changeNumber", t.changeNumber,
				"user", creator == null ? null : userJson(creator, viewer), "text", t.text, "time", date(t.time), "title", t.title,
				"photoUrl", t.photoUrl, "contentType", t.contentType,
				"comments", comments == null ? null : comments.stream().map(c -> obj("id", c.id, "user", userJson(users.get(c.user), viewer), "text", c.text,
						"contentType", c.contentType, "time", date(c.time), "nLikes", likeCount("c:" + t.id + ":" + c.id))).collect(Collectors.toList()));
	}

	private JSONObject messageJson(Message m, User viewer) {
		return obj("sender", userJson(users.get(m.from), viewer), "message", m.message, "contentType", m.contentType, "changeNumber", m.changeNumber,
				"messageType", m.messageType, "time", date(m.time), "isSystem", OWNER.equals(m.from));
	}

	private JSONObject chatJson(User partner, User viewer, List<Message> newestFirst) {
		return obj("user", userJson(partner, viewer), "isSystem", OWNER.equals(partner.userId),
				"messages", newestFirst.stream().map(m -> messageJson(m, viewer)).collect(Collectors.toList()));
	}

	/** Top ten of the level (or of the summed best scores without one), plus the rows around the caller below them. */
	private JSONObject scoresJson(User me, String level, int intervalType) {
		long since = intervalStart(intervalType);
		Map<String, Double> board = new HashMap<>();
		for (Score s : scores)
			if (level != null && level.equals(s.level) && s.time >= since)
				board.merge(s.user, s.score, Math::max);
		if (level == null)
			for (User u : users.values()) {
				Double total = totalScore(u.userId, since);
				if (total != null)
					board.put(u.userId, total);
			}
		List<String> ranked = board.keySet().stream().sorted(Comparator.comparingDouble((String id) -> -board.get(id))).collect(Collectors.toList());
		List<JSONObject> top = new ArrayList<>(), area = new ArrayList<>();
		int mine = ranked.indexOf(me.userId);
		for (int i = 0; i < ranked.size(); i++) {
			JSONObject row = obj("position", i + 1, "score", board.get(ranked.get(i)), "user", userJson(users.get(ranked.get(i)), me));
			if (i < 10)
				top.add(row);
			else if (mine >= 10 && Math.abs(i - mine) <= 2)
				area.add(row);
		}
		return obj("topScores", top, "userArea", area);
	}

	/** Questions with each answer's hits as a percentage of the answers reported for its question. */
	private List<JSONObject> questionsJson(JSONArray questions) {
		if (questions == null)
			return null;
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < questions.length(); i++) {
			JSONObject q = questions.optJSONObject(i);
			int qid = q.optInt("id");
			int total = hits.getOrDefault(String.valueOf(qid), 0);
			List<JSONObject> answers = new ArrayList<>();
			JSONArray arr = q.optJSONArray("answers");
			for (int j = 0; arr != null && j < arr.length(); j++) {
				JSONObject a = arr.optJSONObject(j);
				int count = hits.getOrDefault(qid + ":" + a.optInt("id"), 0);
				answers.add(obj("id", a.optInt("id"), "answer", a.optString("answer"), "correct", a.optBoolean("correct"),
						"hits", total == 0 ? 0 : Math.round(100f * count / total)));
			}
			list.add(obj("id", qid, "question", q.optString("question"), "level", q.optInt("level"), "score", q.optInt("score"),
					"timeBonus", q.optInt("timeBonus"), "timeLimit", q.optInt("timeLimit"), "answers", answers));
		}
		return list;
	}

	private static JSONObject ok() {
		return new JSONObject();
	}

	private static JSONObject obj(Object... keysAndValues) {
		return with(new JSONObject(), keysAndValues);
	}

	/** Puts key/value pairs, leaving out null values (the client reads a JSON null as "null"). */
	private static JSONObject with(JSONObject o, Object... keysAndValues) {
		try {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				Object value = keysAndValues[i + 1];
				if (value instanceof Collection)
					value = new JSONArray((Collection<?>) value);
				if (value != null)
					o.put((String) keysAndValues[i], value);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return o;
	}

	private static String date(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	// ---------------------------------------------------------------------------------------------
	// Parameters

	private static String req(Map<String, String> p, String key) {
		String value = p.get(key);
		if (value == null)
			throw new ApiError("MISSING_PARAMETER " + key);
		return value;
	}

	private static int integer(Map<String, String> p, String key, int fallback) {
		try {
			return p.get(key) == null ? fallback : Integer.parseInt(p.get(key).trim());
		} catch (NumberFormatException e) {
			throw new ApiError("INVALID_PARAMETER " + key);
		}
	}

	private static double number(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(req(p, key).trim());
		} catch (NumberFormatException e) {
			throw new ApiError("INVALID_PARAMETER " + key);
		}
	}

	/** A Facebook or Twitter id; 0 and "null" (what the client sends when it has none) mean none. */
	private static Long socialId(String value) {
		try {
			long id = Long.parseLong(value.trim());
			return id == 0 ? null : id;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String identityKey(Map<String, String> p) {
		String method = req(p, "method");
		if (!method.matches("[123]"))
			throw new ApiError("INVALID_PARAMETER method");
		String value = req(p, "value").trim();
		return method + ":" + (method.equals("1") ? value.toLowerCase(Locale.ROOT) : value);
	}

	// ---------------------------------------------------------------------------------------------
	// Placeholder images

	/** A size x size PNG of a filled circle in the given colour on a transparent ground. */
	private static byte[] placeholderPng(int rgb) throws IOException {
		int size = 48;
		double r = size / 2.0 - 1;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			raw.write(0);
			for (int x = 0; x < size; x++) {
				double dx = x + 0.5 - size / 2.0, dy = y + 0.5 - size / 2.0;
				raw.write(rgb >> 16);
				raw.write(rgb >> 8);
				raw.write(rgb);
				raw.write(dx * dx + dy * dy <= r * r ? 255 : 0);
			}
		}
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			raw.writeTo(out);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 6).put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(png, "IDAT", deflated.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		png.writeBytes(name);
		png.writeBytes(data);
		png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	// ---------------------------------------------------------------------------------------------
	// State records

	/** An error answered as {"error": code}. */
	private static class ApiError extends RuntimeException {
		ApiError(String code) {
			super(code);
		}
	}

	private static class User {
		String appId, userId, deviceToken;
		/** firstName, lastName, gender, city, state, country, photoUrl, customString1, email. */
		final Map<String, String> profile = new LinkedHashMap<>();
		Long facebookId, twitterId;
		Double longitude, latitude;
		int coins;
		final Set<String> following = new LinkedHashSet<>(), followers = new LinkedHashSet<>(), blocked = new HashSet<>(), reported = new HashSet<>();
		final List<Integer> stickerPackIds = new ArrayList<>();
		final Set<Integer> unlockedQuizzes = new HashSet<>();
		final List<JSONObject> purchases = new ArrayList<>();

		boolean isAnonymous() {
			return profile.getOrDefault("firstName", "").isEmpty() && profile.getOrDefault("lastName", "").isEmpty()
					&& profile.getOrDefault("photoUrl", "").isEmpty();
		}
	}

	private static class Feed {
		int id, originalId, replyTo, messageType, topicId, resends;
		String sender, otherUser, message;
		/** contentType, descImageUrl, descText, descSubText, actionVerb, actionId, topicTitle. */
		final Map<String, String> extra = new LinkedHashMap<>();
		final List<String> resenders = new ArrayList<>();
		long time;
	}

	private static class Like {
		int objectId, changeNumber, topicId, commentId;
		String type, object, desc;
		/** Likers, each with the change number of the like. */
		final Map<String, Integer> users = new LinkedHashMap<>();
		long time;
	}

	private static class Topic {
		int id, changeNumber;
		String creator, title, text, photoUrl, contentType, object;
		long time;
		final List<Comment> comments = new ArrayList<>();
	}

	private static class Comment {
		int id, changeNumber;
		String user, text, contentType;
		long time;
	}

	private static class Message {
		int changeNumber, messageType, rating;
		String from, to, contentType, message;
		long time;
	}

	private static class Score {
		int id;
		String user, level;
		double score;
		long time;
	}
}
