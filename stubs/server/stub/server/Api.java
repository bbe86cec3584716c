/*
 * Stand-in for the app's backend server (tests and the start command only): the endpoints the
 * app's DataModel calls, doing the work on data held in memory. Records are JSON objects under
 * the model classes' field names; keys starting with "_" are the server's own and never go out.
 * Dates go out as yyyy-MM-dd'T'HH:mm:ss'Z' (UTC). Callers hold the lock on this object.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Api {

	/** An error answer: its status and a JSON body {"error": code, "message": message}. */
	static final class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	/** Checkpoints are taken along the route's track at about this spacing, in metres. */
	private static final double CHECKPOINT_SPACING = 100;
	/** Keys of routes and activities that only the server sets. */
	private static final List<String> SERVER_KEYS = Arrays.asList("id", "creator_id", "updater_id", "deleter_id",
			"created_at", "updated_at", "gpx", "fans_count", "favorita", "autor", "duration", "posicion", "imagen");
	private static final List<String> USER_INTS = Arrays.asList("tipobici_id", "provincia_id", "pais_id");
	private static final List<String> USER_FLOATS = Arrays.asList("peso", "estatura");
	private static final Gson GSON = new Gson();
	/** Country and province names by id, as the app's own lists (res/values/arrays_home.xml) give them. */
	private static final Map<String, String> COUNTRIES = names("pais"), PROVINCES = names("provincia");

	private final Path uploads;
	private final String baseUrl;
	/** One sequence for every record; user id 1 is the house account, which the app hides. */
	private long nextId = 2;
	private long nextFile = 1;
	private final Map<Long, JsonObject> users = new LinkedHashMap<>(), routes = new LinkedHashMap<>(),
			hitos = new LinkedHashMap<>(), activities = new LinkedHashMap<>(), friendships = new LinkedHashMap<>(),
			feeds = new LinkedHashMap<>();
	private final List<JsonObject> favourites = new ArrayList<>();
	/** Emails that asked for a password reminder, in order. */
	final List<String> reminders = new ArrayList<>();

	Api(Path uploads, String baseUrl) {
		this.uploads = uploads;
		this.baseUrl = baseUrl;
	}

	/** The user whose login (username or email) and password the Basic header carries, or null. */
	JsonObject authenticate(String header) {
		if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		String[] login = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		JsonObject user = login.length == 2 ? byLogin(login[0]) : null;
		return user != null && login[1].equals(str(user, "_password")) ? user : null;
	}

	JsonElement handle(Request r) throws Exception {
		if (is(r, "GET", "/perfil.json")) return userView(me(r), r.user);
		if (is(r, "POST", "/account.json")) return register(r);
		if (is(r, "GET", "/check_user.json")) return checkUser(r);
		if (is(r, "POST", "/account/password.json")) return remind(r);
		if (is(r, "GET", "/facebook/facebook_login.json")) return facebookLogin(r);
		if (is(r, "GET", "/users.json")) return users(r);
		if (is(r, "POST", "/findbyident.json")) return findByIdent(r);
		if (is(r, "GET", "/rutas.json")) return routes(r);
		if (is(r, "POST", "/rutas.json")) return postRoute(r);
		if (is(r, "GET", "/rutas/checkpoints.json")) return checkpoints(r);
		if (is(r, "POST", "/rutas/check_perico_route")) return checkPerico(r);
		if (is(r, "POST", "/rutas/upload_perico_route")) return uploadPerico(r);
		if (is(r, "GET", "/actividades.json")) return activities(r);
		if (is(r, "POST", "/actividades.json")) return postActivity(r);
		if (is(r, "GET", "/feeds.json")) return feeds(r);
		if (is(r, "POST", "/rutasfavoritas.json")) return like(r);
		if (is(r, "GET", "/friendships.json")) return friendships(r);
		if (is(r, "POST", "/friendships.json")) return requestFriendship(r);
		if (is(r, "GET", "/rankings_positioned.json")) return rankings(r);
		if (is(r, "GET", "/events/check.json")) return events();
		Matcher x;
		if ((x = at(r, "GET", "/users/(\\d+)\\.json")) != null) return userView(find(users, x, 1), r.user);
		if ((x = at(r, "PUT", "/users/(\\d+)\\.json")) != null) return updateUser(r, find(users, x, 1));
		if ((x = at(r, "GET", "/users/(\\d+)/rutas\\.json")) != null) return userRoutes(r, find(users, x, 1));
		if ((x = at(r, "GET", "/users/(\\d+)/rutasfavoritas\\.json")) != null) return favouriteRoutes(r, find(users, x, 1));
		if ((x = at(r, "GET", "/users/(\\d+)/desagregar")) != null) return unfriend(r, find(users, x, 1));
		if ((x = at(r, "GET", "/rutas/(\\d+)\\.json")) != null) return routeView(find(routes, x, 1), r.user);
		if ((x = at(r, "PUT", "/rutas/(\\d+)\\.json")) != null) return updateRoute(r, find(routes, x, 1));
		if ((x = at(r, "DELETE", "/rutas/(\\d+)\\.json")) != null) return deleteRoute(r, find(routes, x, 1));
		if ((x = at(r, "GET", "/rutas/(\\d+)/hitos\\.json")) != null) return routeHitos(find(routes, x, 1));
		if ((x = at(r, "POST", "/rutas/(\\d+)/hitos\\.json")) != null) return postHito(r, find(routes, x, 1));
		if ((x = at(r, "DELETE", "/rutas/(\\d+)/hitos/(\\d+)\\.json")) != null) return deleteHito(r, find(routes, x, 1), find(hitos, x, 2));
		if ((x = at(r, "PUT", "/hitos/(\\d+)\\.json")) != null) return updateHito(r, find(hitos, x, 1));
		if ((x = at(r, "DELETE", "/actividades/(\\d+)\\.json")) != null) return deleteActivity(r, find(activities, x, 1));
		if ((x = at(r, "DELETE", "/feeds/(\\d+)\\.json")) != null) return deleteFeed(r, find(feeds, x, 1));
		if ((x = at(r, "DELETE", "/rutasfavoritas/(\\d+)\\.json")) != null) return unlike(r, find(routes, x, 1));
		if ((x = at(r, "GET", "/friendships/(\\d+)/(aceptar|rechazar)\\.json")) != null) return answerFriendship(r, find(friendships, x, 1), x.group(2).equals("aceptar"));
		throw new Fail(404, "not_found", "No endpoint " + r.method + " " + r.path);
	}

	// ------------------------------------------------------------------ accounts and users

	private JsonElement register(Request r) throws IOException {
		JsonObject user = new JsonObject();
		String password = readUserParts(r, user);
		if (str(user, "username") == null || str(user, "email") == null) {
			throw new Fail(422, "invalid", "Username and email are required");
		}
		checkFree(user, null);
		if (password == null) {
			throw new Fail(422, "invalid_password", "A password is required");
		}
		long id = nextId++;
		user.addProperty("id", id);
		user.addProperty("_password", password);
		for (String flag : new String[] { "perico", "sign_in_with_facebook", "super_user", "personal_information_completed" }) {
			if (!user.has(flag)) {
				user.addProperty(flag, false);
			}
		}
		user.addProperty("created_at", now());
		user.addProperty("updated_at", now());
		users.put(id, user);
		return userView(user, user);
	}

	private JsonElement updateUser(Request r, JsonObject user) throws IOException {
		owner(r, user);
		JsonObject changes = new JsonObject();
		String password = readUserParts(r, changes);
		checkFree(changes, user);
		for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
			user.add(e.getKey(), e.getValue());
		}
		if (password != null) {
			user.addProperty("_password", password);
		}
		user.addProperty("updated_at", now());
		return userView(user, r.user);
	}

	/**
	 * Copies the user[...] parts into the user, typed as BGUser has them, stores an avatar file,
	 * and returns the password sent (null when none), checked against its confirmation.
	 */
	private String readUserParts(Request r, JsonObject user) throws IOException {
		String password = null, confirmation = null;
		for (Multipart.Part part : r.parts().values()) {
			if (!part.name.startsWith("user[") || !part.name.endsWith("]")) {
				continue;
			}
			String key = part.name.substring(5, part.name.length() - 1);
			if (key.equals("avatar")) {
				user.add("avatar", image(save(part), "perfil", "lista", "thumb"));
				continue;
			}
			String value = part.text();
			if (key.equals("password")) {
				password = value;
			} else if (key.equals("password_confirmation")) {
				confirmation = value;
			} else if (USER_INTS.contains(key)) {
				user.addProperty(key, Long.parseLong(value));
			} else if (USER_FLOATS.contains(key)) {
				user.addProperty(key, Double.parseDouble(value));
			} else if (key.equals("personal_information_completed")) {
				user.addProperty(key, Boolean.parseBoolean(value));
			} else if (key.equals("fnacimiento")) {
				user.addProperty(key, iso(JsonParser.parseString(value)));
			} else {
				user.addProperty(key, key.equals("username") || key.equals("email") ? value.trim().toLowerCase() : value);
			}
		}
		if (password != null && password.length() < 6) {
			throw new Fail(422, "invalid_password", "The password needs at least 6 characters");
		}
		if (password != null && confirmation != null && !password.equals(confirmation)) {
			throw new Fail(422, "invalid_password", "The password and its confirmation differ");
		}
		return password;
	}

	/** Refuses a username or email that another user than self already has. */
	private void checkFree(JsonObject fields, JsonObject self) {
		for (JsonObject u : users.values()) {
			if (u == self) {
				continue;
			}
			if (same(str(fields, "username"), str(u, "username"))) {
				throw new Fail(422, "username_taken", "Username already in use");
			}
			if (same(str(fields, "email"), str(u, "email"))) {
				throw new Fail(422, "email_taken", "Email ya está en uso");
			}
		}
	}

	private JsonElement checkUser(Request r) {
		boolean exists = false;
		for (JsonObject u : users.values()) {
			exists |= same(r.q("username"), str(u, "username")) || same(r.q("email"), str(u, "email"));
		}
		JsonObject o = new JsonObject();
		o.addProperty("exists", exists);
		return o;
	}

	/** Password reminder: records the email of the account and answers the session sent. */
	private JsonElement remind(Request r) {
		JsonObject session = r.json().has("user") ? r.json().getAsJsonObject("user") : new JsonObject();
		JsonObject user = byLogin(str(session, "login"));
		if (user == null) {
			throw new Fail(404, "not_found", "No account has that email");
		}
		if (Boolean.TRUE.equals(bool(user, "sign_in_with_facebook"))) {
			throw new Fail(422, "facebook_account", "This account signs in with Facebook");
		}
		reminders.add(str(user, "email"));
		JsonObject o = new JsonObject();
		o.addProperty("login", str(user, "email"));
		return o;
	}

	/**
	 * Signs in by a Facebook token. The identities come from the same JSON system property the
	 * app's Facebook stand-in holds (bikeandgo.facebook: an identity object or an array of them,
	 * each with token, id, name and email); the token names one. Its user is found by the Facebook
	 * id or made; an email that a non-Facebook account holds gets the message instead.
	 */
	private JsonElement facebookLogin(Request r) {
		JsonObject identity = facebookIdentity(r.q("fbtk"));
		if (identity == null) {
			throw new Fail(401, "invalid_token", "Unknown Facebook token");
		}
		JsonObject result = new JsonObject();
		JsonObject user = first(users.values(), u -> same(str(u, "sign_in_facebook_id"), str(identity, "id")));
		boolean created = false;
		if (user == null) {
			String email = str(identity, "email");
			if (email != null && first(users.values(), u -> same(email, str(u, "email"))) != null) {
				result.addProperty("message", "Email ya está en uso");
				return wrap("result", result);
			}
			user = new JsonObject();
			long id = nextId++;
			String name = email != null ? email.replaceFirst("@.*", "") : str(identity, "name") != null ? str(identity, "name") : "";
			String base = name.toLowerCase().replaceAll("[^a-z0-9]", "");
			base = base.isEmpty() ? "fb" : base;
			String username = base;
			for (int n = 2; byLogin(username) != null; n++) {
				username = base + n;
			}
			user.addProperty("id", id);
			user.addProperty("username", username);
			user.addProperty("email", email == null ? null : email.toLowerCase());
			user.addProperty("nombre", str(identity, "name"));
			user.addProperty("apellidos", "");
			user.addProperty("_password", UUID.randomUUID().toString());
			user.addProperty("sign_in_with_facebook", true);
			user.addProperty("sign_in_facebook_id", str(identity, "id"));
			user.addProperty("pais_id", r.q("pais_id") == null ? 0 : Long.parseLong(r.q("pais_id")));
			user.addProperty("provincia_id", r.q("provincia_id") == null ? 0 : Long.parseLong(r.q("provincia_id")));
			user.addProperty("perico", false);
			user.addProperty("super_user", false);
			user.addProperty("personal_information_completed", false);
			user.addProperty("created_at", now());
			user.addProperty("updated_at", now());
			users.put(id, user);
			created = true;
		}
		result.addProperty("username", str(user, "username"));
		result.addProperty("password", str(user, "_password"));
		result.addProperty("created", created);
		return wrap("result", result);
	}

	private static JsonObject facebookIdentity(String token) {
		String json = System.getProperty("bikeandgo.facebook");
		if (json == null || token == null) {
			return null;
		}
		JsonElement e = JsonParser.parseString(json);
		JsonArray list = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
		if (e.isJsonObject()) {
			list.add(e);
		}
		for (JsonElement identity : list) {
			if (identity.isJsonObject() && token.equals(str(identity.getAsJsonObject(), "token"))) {
				return identity.getAsJsonObject();
			}
		}
		return null;
	}

	/** All users, the friends of one (filter=amigos, user_id or the signed-in user), or a search. */
	private JsonElement users(Request r) {
		List<JsonObject> list = new ArrayList<>();
		if ("amigos".equals(r.q("filter"))) {
			long of = r.q("user_id") != null ? Long.parseLong(r.q("user_id")) : id(me(r));
			for (long id : friendIds(of)) {
				list.add(users.get(id));
			}
		} else {
			list.addAll(users.values());
		}
		String keyword = r.q("keyword");
		if (keyword != null) {
			list.removeIf(u -> !contains(keyword, str(u, "username"), str(u, "nombre"), str(u, "apellidos")));
		}
		return listing(r, views(list, u -> userView(u, r.user)));
	}

	/** Users whose email, Facebook id or Twitter name is among the idents sent. */
	private JsonElement findByIdent(Request r) {
		JsonObject body = r.json();
		String type = str(body, "type");
		String key = "email".equals(type) ? "email" : "facebook".equals(type) ? "sign_in_facebook_id"
				: "twitter".equals(type) ? "twitter" : null;
		if (key == null || !body.has("idents")) {
			throw new Fail(422, "invalid", "idents and a type (email, facebook, twitter) are required");
		}
		Set<String> idents = new HashSet<>();
		for (JsonElement e : body.getAsJsonArray("idents")) {
			idents.add(e.getAsString().toLowerCase());
		}
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject u : users.values()) {
			if (str(u, key) != null && idents.contains(str(u, key).toLowerCase())) {
				list.add(u);
			}
		}
		return listing(r, views(list, u -> userView(u, r.user)));
	}

	/** A user as BGUser reads it, with the counters worked out from what the user did. */
	private JsonObject userView(JsonObject user, JsonObject viewer) {
		JsonObject o = out(user);
		long id = id(user);
		double metres = 0, seconds = 0, calories = 0;
		for (JsonObject a : activities.values()) {
			if (id == num(a, "creator_id")) {
				metres += num(a, "distancia");
				seconds += num(a, "duration");
				calories += num(a, "calorias");
			}
		}
		o.addProperty("m_recorridos", metres);
		o.addProperty("tiempo_total", (long) seconds);
		o.addProperty("velocidad_media", seconds > 0 ? metres / seconds : 0);
		o.addProperty("calorias_consumidas", (long) calories);
		o.addProperty("rutas_count", count(routes.values(), route -> isUsersRoute(route, id)));
		o.addProperty("favoritas_count", count(favourites, f -> num(f, "user_id") == id));
		o.addProperty("friends_count", friendIds(id).size());
		o.addProperty("friend", viewer != null && friendIds(id(viewer)).contains(id));
		String province = PROVINCES.get(str(user, "provincia_id"));
		o.addProperty("provincia", province);
		o.addProperty("provincia_string", province);
		return o;
	}

	/** The array list_values by the ids of list_ids, leaving out id 0 (the list's prompt). */
	private static Map<String, String> names(String list) {
		Map<String, String> names = new LinkedHashMap<>();
		try {
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/res/values/arrays_home.xml"));
			NodeList arrays = xml.getDocumentElement().getChildNodes();
			Element ids = null, values = null;
			for (int i = 0; i < arrays.getLength(); i++) {
				if (arrays.item(i) instanceof Element) {
					Element array = (Element) arrays.item(i);
					ids = array.getAttribute("name").equals(list + "_ids") ? array : ids;
					values = array.getAttribute("name").equals(list + "_values") ? array : values;
				}
			}
			NodeList id = ids.getElementsByTagName("item"), value = values.getElementsByTagName("item");
			for (int i = 0; i < id.getLength(); i++) {
				if (!id.item(i).getTextContent().equals("0")) {
					names.put(id.item(i).getTextContent(), value.item(i).getTextContent());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Can't read the app's country and province lists", e);
		}
		return names;
	}

	// ------------------------------------------------------------------ routes and milestones

	/**
	 * Routes by filtro (destacadas, usuarios, votadas, realizadas, perico), country, keyword,
	 * place and user: user_id keeps that user's routes (created or ridden), or with votadas the
	 * routes the user likes.
	 */
	private JsonElement routes(Request r) {
		List<JsonObject> list = new ArrayList<>(routes.values());
		String filter = r.q("filtro");
		Long userId = r.q("user_id") == null ? null : Long.parseLong(r.q("user_id"));
		if (userId != null && !"votadas".equals(filter)) {
			list.removeIf(route -> !isUsersRoute(route, userId));
		}
		if ("destacadas".equals(filter)) {
			list.removeIf(route -> !Boolean.TRUE.equals(bool(route, "destacada")));
		} else if ("usuarios".equals(filter)) {
			list.removeIf(route -> Boolean.TRUE.equals(bool(route, "destacada")));
		} else if ("votadas".equals(filter)) {
			list.removeIf(route -> userId != null ? !isFavourite(userId, id(route)) : fans(id(route)) == 0);
		} else if ("realizadas".equals(filter)) {
			list.removeIf(route -> first(activities.values(), a -> num(a, "ruta_id") == id(route)) == null);
		} else if ("perico".equals(filter)) {
			list.removeIf(route -> !Boolean.TRUE.equals(bool(route, "perico")));
		}
		String country = r.q("pais_id");
		if (country != null && !country.isEmpty() && !country.equals("0")) {
			list.removeIf(route -> !country.equals(str(route, "pais_origen_id")));
		}
		return routeListing(r, list);
	}

	private JsonElement userRoutes(Request r, JsonObject user) {
		List<JsonObject> list = new ArrayList<>(routes.values());
		list.removeIf(route -> !isUsersRoute(route, id(user)));
		return routeListing(r, list);
	}

	private JsonElement favouriteRoutes(Request r, JsonObject user) {
		List<JsonObject> list = new ArrayList<>(routes.values());
		list.removeIf(route -> !isFavourite(id(user), id(route)));
		return routeListing(r, list);
	}

	/**
	 * Keyword (in name or description) and place (lat, long and radio in km around the start)
	 * filters, then the sort and page asked for. Sort by distance is nearest first.
	 */
	private JsonElement routeListing(Request r, List<JsonObject> list) {
		String keyword = r.q("keyword");
		if (keyword != null) {
			list.removeIf(route -> !contains(keyword, str(route, "nombre"), str(route, "descripcion")));
		}
		List<JsonObject> out = views(list, route -> routeView(route, r.user));
		if (r.q("lat") != null && r.q("long") != null) {
			double lat = Double.parseDouble(r.q("lat")), lon = Double.parseDouble(r.q("long"));
			double radius = r.q("radio") == null ? Double.MAX_VALUE : Double.parseDouble(r.q("radio")) * 1000;
			out.removeIf(route -> !route.has("lat") || !route.has("long"));
			for (JsonObject route : out) {
				route.addProperty("_distance", Gpx.distance(lat, lon, num(route, "lat"), num(route, "long")));
			}
			out.removeIf(route -> num(route, "_distance") > radius);
			if ("distance".equals(r.q("sort"))) {
				out.sort(Comparator.comparingDouble(route -> num(route, "_distance")));
				JsonArray page = page(r, out);
				page.forEach(route -> route.getAsJsonObject().remove("_distance"));
				return page;
			}
			out.forEach(route -> route.remove("_distance"));
		}
		return listing(r, out);
	}

	/** A route as BGRoute reads it, with its fans, the viewer's like and its author. */
	private JsonObject routeView(JsonObject route, JsonObject viewer) {
		JsonObject o = out(route);
		o.addProperty("fans_count", fans(id(route)));
		o.addProperty("favorita", viewer != null && isFavourite(id(viewer), id(route)));
		o.addProperty("perico", Boolean.TRUE.equals(bool(route, "perico")));
		o.addProperty("pais_origen", COUNTRIES.get(str(route, "pais_origen_id")));
		String province = PROVINCES.get(str(route, "provincia_origen_id"));
		o.addProperty("provincia_origen", province);
		o.addProperty("provincia_origen_string", province);
		JsonObject creator = users.get((long) num(route, "creator_id"));
		if (creator != null) {
			o.add("autor", userView(creator, viewer));
		}
		return o;
	}

	/** A new route from its JSON (multipart part json, or the body) and its GPX file (part gpx). */
	private JsonElement postRoute(Request r) throws IOException {
		JsonObject me = me(r);
		JsonObject route = withoutServerKeys(r.json());
		long id = nextId++;
		stamp(route, id, me);
		Multipart.Part gpx = r.parts().get("gpx");
		if (gpx != null) {
			route.add("gpx", file(save(gpx)));
		}
		share(route, str(route, "nombre"), str(route, "descripcion"), num(route, "distancia"), id);
		routes.put(id, route);
		feed(me, "Ruta", id, "Ha creado la ruta " + id);
		return routeView(route, me);
	}

	private JsonElement updateRoute(Request r, JsonObject route) {
		JsonObject me = owner(r, route);
		for (Map.Entry<String, JsonElement> e : withoutServerKeys(r.json()).entrySet()) {
			route.add(e.getKey(), e.getValue());
		}
		route.addProperty("updater_id", id(me));
		route.addProperty("updated_at", now());
		return routeView(route, me);
	}

	/** Deletes a route with its milestones, likes and feed items; rides of it stay. */
	private JsonElement deleteRoute(Request r, JsonObject route) {
		owner(r, route);
		long id = id(route);
		routes.remove(id);
		hitos.values().removeIf(h -> num(h, "ruta_id") == id);
		favourites.removeIf(f -> num(f, "ruta_id") == id);
		feeds.values().removeIf(f -> num(f, "item_id") == id && !str(f, "item_type").equals("Actividad")
				&& !str(f, "item_type").equals("Friendship"));
		return null;
	}

	private JsonElement routeHitos(JsonObject route) {
		JsonArray list = new JsonArray();
		for (JsonObject h : hitos.values()) {
			if (num(h, "ruta_id") == id(route)) {
				list.add(out(h));
			}
		}
		return list;
	}

	/** A new milestone of a route from its JSON (part json) and its photo (part imagen). */
	private JsonElement postHito(Request r, JsonObject route) throws IOException {
		owner(r, route);
		JsonObject hito = withoutServerKeys(r.json());
		long id = nextId++;
		hito.addProperty("id", id);
		hito.addProperty("ruta_id", id(route));
		Multipart.Part image = r.parts().get("imagen");
		if (image != null) {
			hito.add("imagen", image(save(image), "vista", "completo", "thumb"));
		}
		hitos.put(id, hito);
		return out(hito);
	}

	private JsonElement updateHito(Request r, JsonObject hito) {
		owner(r, find(routes, (long) num(hito, "ruta_id")));
		for (Map.Entry<String, JsonElement> e : withoutServerKeys(r.json()).entrySet()) {
			if (!e.getKey().equals("ruta_id")) {
				hito.add(e.getKey(), e.getValue());
			}
		}
		return out(hito);
	}

	private JsonElement deleteHito(Request r, JsonObject route, JsonObject hito) {
		if (num(hito, "ruta_id") != id(route)) {
			throw new Fail(404, "not_found", "The milestone is not on that route");
		}
		owner(r, route);
		hitos.remove(id(hito));
		return null;
	}

	/**
	 * Checkpoints of a route, taken from its GPX track: the first point, then a point each time
	 * the track has gone CHECKPOINT_SPACING metres on, and the last point. Each carries as
	 * distance the length of track from the checkpoint before it (the first, to the one after).
	 */
	private JsonElement checkpoints(Request r) throws Exception {
		JsonObject route = find(routes, r.q("id") == null ? -1 : Long.parseLong(r.q("id")));
		JsonArray list = new JsonArray();
		Path file = gpxFile(route);
		List<Gpx.Point> points = file == null ? new ArrayList<>() : Gpx.read(file).points;
		double run = 0;
		for (int i = 0; i < points.size(); i++) {
			run += i == 0 ? 0 : Gpx.distance(points.get(i - 1), points.get(i));
			if (i == 0 || run >= CHECKPOINT_SPACING || i == points.size() - 1) {
				JsonObject checkpoint = new JsonObject();
				checkpoint.addProperty("lat", points.get(i).lat);
				checkpoint.addProperty("lon", points.get(i).lon);
				checkpoint.addProperty("distance", run);
				list.add(checkpoint);
				run = 0;
			}
		}
		if (list.size() > 1) {
			list.get(0).getAsJsonObject().add("distance", list.get(1).getAsJsonObject().get("distance"));
		}
		return list;
	}

	// ------------------------------------------------------------------ perico routes

	/**
	 * A perico route code names a GPX file this server serves (a URL or path under /uploads/).
	 * The check answers the route the file makes. The file carries no bike type or difficulties,
	 * so those come as 2, the app's own default; nothing marks it as a route to upload unasked
	 * (perico false) or as an event (perico_evento false), so the app shows its form.
	 */
	private JsonElement checkPerico(Request r) throws Exception {
		Path file = pericoFile(str(r.json(), "url"));
		Gpx gpx = readTrack(file);
		JsonObject route = gpx.stats();
		String name = file.getFileName().toString();
		route.addProperty("perico", false);
		route.addProperty("perico_evento", false);
		route.addProperty("nombre", gpx.name != null ? gpx.name : name.replaceFirst("^\\d+-", "").replaceFirst("\\.[^.]*$", ""));
		route.addProperty("descripcion", gpx.desc != null ? gpx.desc : "");
		route.addProperty("tipobici_id", 2);
		route.addProperty("dificultad_tecnica_id", 2);
		route.addProperty("dificultad_fisica_id", 2);
		JsonObject o = new JsonObject();
		o.addProperty("status", "ok");
		o.add("ruta", route);
		return o;
	}

	/**
	 * Makes the user a route of the code's GPX file, with the name, description, bike type and
	 * difficulties sent, marked perico, and makes the user a perico user. The same code twice from
	 * one user is a duplicate.
	 */
	private JsonElement uploadPerico(Request r) throws Exception {
		JsonObject me = me(r);
		JsonObject body = r.json();
		Path file = pericoFile(str(body, "url"));
		String path = "/uploads/" + uploads.relativize(file).toString().replace('\\', '/');
		JsonObject o = new JsonObject();
		if (first(routes.values(), route -> path.equals(str(route, "_perico_url")) && num(route, "creator_id") == id(me)) != null) {
			o.addProperty("status", "duplicate");
			return o;
		}
		JsonObject route = readTrack(file).stats();
		long id = nextId++;
		stamp(route, id, me);
		route.addProperty("nombre", str(body, "nombre"));
		route.addProperty("descripcion", str(body, "descripcion"));
		route.addProperty("tipobici_id", Long.parseLong(str(body, "tipobici_id")));
		route.addProperty("dificultad_tecnica_id", Long.parseLong(str(body, "dificultadtecnica_id")));
		route.addProperty("dificultad_fisica_id", Long.parseLong(str(body, "dificultadfisica_id")));
		route.addProperty("perico", true);
		route.addProperty("_perico_url", path);
		route.add("gpx", file(path));
		share(route, str(route, "nombre"), str(route, "descripcion"), num(route, "distancia"), id);
		routes.put(id, route);
		feed(me, "Ruta", id, "Ha creado la ruta " + id);
		me.addProperty("perico", true);
		o.addProperty("status", "ok");
		return o;
	}

	private Path pericoFile(String url) {
		String path = null;
		try {
			path = url == null ? null : URI.create(url.trim()).getPath();
		} catch (IllegalArgumentException e) {
			// not a URL: no such route
		}
		Path file = path != null && path.startsWith("/uploads/") ? uploads.resolve(path.substring(9)).normalize() : null;
		if (file == null || !file.startsWith(uploads) || !Files.isRegularFile(file)) {
			throw new Fail(404, "not_found", "No route at " + url);
		}
		return file;
	}

	private static Gpx readTrack(Path file) {
		Gpx gpx;
		try {
			gpx = Gpx.read(file);
		} catch (Exception e) {
			throw new Fail(422, "invalid_gpx", "Not a GPX file: " + e.getMessage());
		}
		if (gpx.points.isEmpty()) {
			throw new Fail(422, "invalid_gpx", "The GPX file has no points");
		}
		return gpx;
	}

	// ------------------------------------------------------------------ activities and feeds

	/**
	 * A ride of a route from its JSON (BGRouteActivity: ruta_id, distancia, inicio, fin,
	 * calorias, validado_competicion) and its GPX file (part gpx). Its duration (s) and average
	 * speed (m/s) come from those figures, its ends from the track (or else from the route).
	 */
	private JsonElement postActivity(Request r) throws Exception {
		JsonObject me = me(r);
		JsonObject a = withoutServerKeys(r.json());
		JsonObject route = find(routes, a.has("ruta_id") ? a.get("ruta_id").getAsLong() : -1);
		long id = nextId++;
		stamp(a, id, me);
		for (String key : new String[] { "inicio", "fin" }) {
			a.addProperty(key, a.has(key) ? iso(a.get(key)) : now());
		}
		long seconds = Math.max(0, (Instant.parse(str(a, "fin")).toEpochMilli() - Instant.parse(str(a, "inicio")).toEpochMilli()) / 1000);
		a.addProperty("duration", seconds);
		a.addProperty("velocidad_media", seconds > 0 ? num(a, "distancia") / seconds : 0);
		a.addProperty("nombre", str(route, "nombre"));
		a.add("tipo_id", route.get("tipo_id"));
		JsonObject ends = route;
		Multipart.Part gpx = r.parts().get("gpx");
		if (gpx != null) {
			String url = save(gpx);
			a.add("gpx", file(url));
			Gpx track = Gpx.read(uploads.resolve(url.substring(9)));
			ends = track.points.isEmpty() ? route : track.stats();
		}
		a.add("lat_ini", ends.get("lat"));
		a.add("long_ini", ends.get("long"));
		a.add("lat_fin", ends.get("lat_fin"));
		a.add("long_fin", ends.get("long_fin"));
		share(a, str(route, "nombre"), str(route, "descripcion"), num(a, "distancia"), id(route));
		activities.put(id, a);
		feed(me, "Actividad", id, "Ha realizado la ruta " + id(route));
		return activityView(a, me);
	}

	/**
	 * Rides by user_id and ruta_id; with competicion=true only those validated for the
	 * competition, each with its posicion in the order asked for (the app asks duration asc).
	 */
	private JsonElement activities(Request r) {
		List<JsonObject> list = new ArrayList<>(activities.values());
		if (r.q("user_id") != null) {
			list.removeIf(a -> num(a, "creator_id") != Long.parseLong(r.q("user_id")));
		}
		if (r.q("ruta_id") != null) {
			list.removeIf(a -> num(a, "ruta_id") != Long.parseLong(r.q("ruta_id")));
		}
		boolean competition = "true".equals(r.q("competicion"));
		if (competition) {
			list.removeIf(a -> !Boolean.TRUE.equals(bool(a, "validado_competicion")));
		}
		List<JsonObject> out = views(list, a -> activityView(a, r.user));
		sort(r, out);
		if (competition) {
			for (int i = 0; i < out.size(); i++) {
				out.get(i).addProperty("posicion", i + 1);
			}
		}
		return page(r, out);
	}

	private JsonObject activityView(JsonObject a, JsonObject viewer) {
		JsonObject o = out(a);
		JsonObject creator = users.get((long) num(a, "creator_id"));
		if (creator != null) {
			o.add("autor", userView(creator, viewer));
		}
		return o;
	}

	private JsonElement deleteActivity(Request r, JsonObject a) {
		owner(r, a);
		activities.remove(id(a));
		feeds.values().removeIf(f -> str(f, "item_type").equals("Actividad") && num(f, "item_id") == id(a));
		return null;
	}

	/** Records what a user did, as a feed item. */
	private void feed(JsonObject user, String type, long itemId, String title) {
		JsonObject f = new JsonObject();
		long id = nextId++;
		f.addProperty("id", id);
		f.addProperty("creator_id", id(user));
		f.addProperty("item_type", type);
		f.addProperty("item_id", itemId);
		f.addProperty("titulo", title);
		f.addProperty("created_at", now());
		f.addProperty("updated_at", now());
		feeds.put(id, f);
	}

	/**
	 * Feed items: propias (the user's), amigos (the user's friends'), todas (everyone's), or with
	 * filter=Actividad and ruta_id the rides of one route.
	 */
	private JsonElement feeds(Request r) {
		String filter = r.q("filter");
		List<JsonObject> list = new ArrayList<>(feeds.values());
		if ("Actividad".equals(filter)) {
			long route = Long.parseLong(r.q("ruta_id"));
			list.removeIf(f -> !str(f, "item_type").equals("Actividad") || num(activities.get((long) num(f, "item_id")), "ruta_id") != route);
		} else if ("propias".equals(filter)) {
			long me = id(me(r));
			list.removeIf(f -> num(f, "creator_id") != me);
		} else if ("amigos".equals(filter)) {
			Set<Long> friends = friendIds(id(me(r)));
			list.removeIf(f -> !friends.contains((long) num(f, "creator_id")));
		}
		return listing(r, views(list, f -> feedView(f, r.user)));
	}

	/** A feed item as BGActividad reads it, with its user and the route, ride or friendship. */
	private JsonObject feedView(JsonObject f, JsonObject viewer) {
		JsonObject o = out(f);
		JsonObject user = users.get((long) num(f, "creator_id"));
		if (user != null) {
			o.add("user", userView(user, viewer));
		}
		long item = (long) num(f, "item_id");
		JsonObject route = null;
		switch (str(f, "item_type")) {
		case "Actividad":
			JsonObject a = activities.get(item);
			if (a != null) {
				o.add("actividad", activityView(a, viewer));
				route = routes.get((long) num(a, "ruta_id"));
			}
			break;
		case "Friendship":
			JsonObject friendship = friendships.get(item);
			if (friendship != null) {
				o.add("friendship", friendshipView(friendship, viewer));
			}
			break;
		default:
			route = routes.get(item);
		}
		if (route != null) {
			o.add("ruta", routeView(route, viewer));
		}
		return o;
	}

	private JsonElement deleteFeed(Request r, JsonObject f) {
		owner(r, f);
		feeds.remove(id(f));
		return null;
	}

	// ------------------------------------------------------------------ favourites and friends

	private JsonElement like(Request r) {
		JsonObject me = me(r);
		JsonObject route = find(routes, r.json().has("id") ? r.json().get("id").getAsLong() : -1);
		if (!isFavourite(id(me), id(route))) {
			JsonObject f = new JsonObject();
			f.addProperty("user_id", id(me));
			f.addProperty("ruta_id", id(route));
			f.addProperty("created_at", now());
			favourites.add(f);
			feed(me, "RutaFavorita", id(route), "Le gusta la ruta " + id(route));
		}
		return null;
	}

	private JsonElement unlike(Request r, JsonObject route) {
		long me = id(me(r));
		if (!favourites.removeIf(f -> num(f, "user_id") == me && num(f, "ruta_id") == id(route))) {
			throw new Fail(404, "not_found", "The route is not a favourite");
		}
		feeds.values().removeIf(f -> str(f, "item_type").equals("RutaFavorita") && num(f, "item_id") == id(route)
				&& num(f, "creator_id") == me);
		return null;
	}

	/**
	 * The signed-in user's friendship requests still waiting: with filter=pending those sent to
	 * the user, otherwise those the user sent.
	 */
	private JsonElement friendships(Request r) {
		long me = id(me(r));
		String side = "pending".equals(r.q("filter")) ? "friend_id" : "user_id";
		List<JsonObject> list = new ArrayList<>(friendships.values());
		list.removeIf(f -> num(f, side) != me || Boolean.TRUE.equals(bool(f, "_accepted")));
		return listing(r, views(list, f -> friendshipView(f, r.user)));
	}

	/** A friendship as BGFriendShip reads it; user is the sender (from), friend the addressee. */
	private JsonObject friendshipView(JsonObject f, JsonObject viewer) {
		JsonObject o = out(f);
		JsonObject from = users.get((long) num(f, "user_id")), to = users.get((long) num(f, "friend_id"));
		if (from != null) {
			o.add("user", userView(from, viewer));
		}
		if (to != null) {
			o.add("friend", userView(to, viewer));
		}
		return o;
	}

	private JsonElement requestFriendship(Request r) {
		JsonObject me = me(r);
		JsonObject friend = find(users, r.json().has("friend_id") ? r.json().get("friend_id").getAsLong() : -1);
		if (id(friend) == id(me)) {
			throw new Fail(422, "invalid", "A user can't befriend himself");
		}
		if (friendship(id(me), id(friend)) != null) {
			throw new Fail(422, "already_requested", "There is already a friendship or a request");
		}
		JsonObject f = new JsonObject();
		long id = nextId++;
		f.addProperty("id", id);
		f.addProperty("user_id", id(me));
		f.addProperty("friend_id", id(friend));
		f.addProperty("created_at", now());
		f.addProperty("updated_at", now());
		f.addProperty("_accepted", false);
		friendships.put(id, f);
		return null;
	}

	/** The addressee accepts (both become friends, a feed item tells it) or rejects (it goes). */
	private JsonElement answerFriendship(Request r, JsonObject f, boolean accept) {
		JsonObject me = me(r);
		if (num(f, "friend_id") != id(me) || Boolean.TRUE.equals(bool(f, "_accepted"))) {
			throw new Fail(403, "forbidden", "Not a request to this user");
		}
		if (accept) {
			f.addProperty("_accepted", true);
			f.addProperty("updated_at", now());
			feed(me, "Friendship", id(f), "Ahora es amigo de " + str(users.get((long) num(f, "user_id")), "username"));
		} else {
			friendships.remove(id(f));
		}
		return null;
	}

	private JsonElement unfriend(Request r, JsonObject user) {
		JsonObject f = friendship(id(me(r)), id(user));
		if (f == null || !Boolean.TRUE.equals(bool(f, "_accepted"))) {
			throw new Fail(404, "not_found", "Not friends");
		}
		friendships.remove(id(f));
		feeds.values().removeIf(item -> str(item, "item_type").equals("Friendship") && num(item, "item_id") == id(f));
		return null;
	}

	private JsonObject friendship(long a, long b) {
		return first(friendships.values(), f -> num(f, "user_id") == a && num(f, "friend_id") == b
				|| num(f, "user_id") == b && num(f, "friend_id") == a);
	}

	private Set<Long> friendIds(long user) {
		Set<Long> ids = new HashSet<>();
		for (JsonObject f : friendships.values()) {
			if (Boolean.TRUE.equals(bool(f, "_accepted"))) {
				if (num(f, "user_id") == user) ids.add((long) num(f, "friend_id"));
				if (num(f, "friend_id") == user) ids.add((long) num(f, "user_id"));
			}
		}
		return ids;
	}

	// ------------------------------------------------------------------ rankings and events

	/**
	 * Ranks users by their rides: tipo km_recorridos (km), velocidad_media (km/h over all their
	 * rides) or tiempo_dedicado (hours); filtro_usuarios amigos (the user and friends) or todos;
	 * filtro_tiempo siempre, or rides started in the last year (anual), month (mensual) or week
	 * (semanal). Best first; users without rides in the time are left out.
	 */
	private JsonElement rankings(Request r) {
		String type = r.q("tipo");
		if (!Arrays.asList("km_recorridos", "velocidad_media", "tiempo_dedicado").contains(type)) {
			throw new Fail(422, "invalid", "Unknown tipo " + type);
		}
		Set<Long> who = null;
		if ("amigos".equals(r.q("filtro_usuarios"))) {
			who = friendIds(id(me(r)));
			who.add(id(r.user));
		}
		ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
		String time = r.q("filtro_tiempo");
		Instant since = "anual".equals(time) ? now.minusYears(1).toInstant() : "mensual".equals(time) ? now.minusMonths(1).toInstant()
				: "semanal".equals(time) ? now.minusWeeks(1).toInstant() : null;
		Map<Long, double[]> totals = new LinkedHashMap<>();
		for (JsonObject a : activities.values()) {
			long user = (long) num(a, "creator_id");
			if ((who == null || who.contains(user)) && (since == null || !Instant.parse(str(a, "inicio")).isBefore(since))
					&& users.containsKey(user)) {
				double[] t = totals.computeIfAbsent(user, k -> new double[2]);
				t[0] += num(a, "distancia");
				t[1] += num(a, "duration");
			}
		}
		List<JsonObject> rows = new ArrayList<>();
		for (Map.Entry<Long, double[]> e : totals.entrySet()) {
			double[] t = e.getValue();
			double value = type.equals("km_recorridos") ? t[0] / 1000 : type.equals("tiempo_dedicado") ? t[1] / 3600
					: t[1] > 0 ? t[0] / t[1] * 3.6 : 0;
			JsonObject user = users.get(e.getKey());
			JsonObject row = new JsonObject();
			row.addProperty("creator_id", e.getKey());
			row.addProperty("username", str(user, "username"));
			row.addProperty("tipo", type);
			row.addProperty("_value", value);
			row.addProperty("valor", String.format(Locale.US, "%.1f", value));
			row.add("user", userView(user, r.user));
			rows.add(row);
		}
		rows.sort(Comparator.comparingDouble((JsonObject row) -> -num(row, "_value")).thenComparing(row -> str(row, "username")));
		for (int i = 0; i < rows.size(); i++) {
			rows.get(i).remove("_value");
			rows.get(i).addProperty("posicion", i + 1);
		}
		// Positioned: the page that holds the asking user's row, else the page asked for.
		JsonObject mine = r.user == null ? null : first(rows, row -> num(row, "creator_id") == id(r.user));
		return page(r, rows, mine == null ? null : (int) num(mine, "posicion"));
	}

	/** Events near a place: the server holds none (nothing in the app makes them). */
	private JsonElement events() {
		return wrap("event", new JsonArray());
	}

	// ------------------------------------------------------------------ helpers

	private static boolean is(Request r, String method, String path) {
		return r.method.equals(method) && r.path.equals(path);
	}

	private static Matcher at(Request r, String method, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(r.path);
		return r.method.equals(method) && m.matches() ? m : null;
	}

	private JsonObject me(Request r) {
		if (r.user == null) {
			throw new Fail(401, "unauthorized", "Invalid or missing login and password");
		}
		return r.user;
	}

	/** The signed-in user, who must be the record's creator (or the user record itself). */
	private JsonObject owner(Request r, JsonObject record) {
		JsonObject me = me(r);
		long owner = record.has("creator_id") ? (long) num(record, "creator_id") : id(record);
		if (owner != id(me)) {
			throw new Fail(403, "forbidden", "Only its owner can change it");
		}
		return me;
	}

	private JsonObject byLogin(String login) {
		return login == null ? null : first(users.values(), u -> same(login, str(u, "username")) || same(login, str(u, "email")));
	}

	private static JsonObject find(Map<Long, JsonObject> map, Matcher m, int group) {
		return find(map, Long.parseLong(m.group(group)));
	}

	private static JsonObject find(Map<Long, JsonObject> map, long id) {
		JsonObject o = map.get(id);
		if (o == null) {
			throw new Fail(404, "not_found", "No record " + id);
		}
		return o;
	}

	private boolean isUsersRoute(JsonObject route, long user) {
		return num(route, "creator_id") == user
				|| first(activities.values(), a -> num(a, "creator_id") == user && num(a, "ruta_id") == id(route)) != null;
	}

	private boolean isFavourite(long user, long route) {
		return first(favourites, f -> num(f, "user_id") == user && num(f, "ruta_id") == route) != null;
	}

	private int fans(long route) {
		return count(favourites, f -> num(f, "ruta_id") == route);
	}

	private Path gpxFile(JsonObject record) {
		String url = record.has("gpx") ? str(record.getAsJsonObject("gpx"), "url") : null;
		return url == null ? null : uploads.resolve(url.substring("/uploads/".length()));
	}

	/** Sets a new record's id, creator and times. */
	private static void stamp(JsonObject record, long id, JsonObject creator) {
		record.addProperty("id", id);
		record.addProperty("creator_id", id(creator));
		record.addProperty("updater_id", id(creator));
		record.addProperty("created_at", now());
		record.addProperty("updated_at", now());
	}

	/** The texts the app shares on Facebook and Twitter after an upload. */
	private void share(JsonObject record, String name, String description, double metres, long routeId) {
		String link = baseUrl + "/rutas/" + routeId + ".json";
		String caption = String.format(Locale.US, "%s: %.1f km", name, metres / 1000);
		record.addProperty("fb_name", name);
		record.addProperty("fb_link", link);
		record.addProperty("fb_caption", caption);
		record.addProperty("fb_description", description);
		record.addProperty("tw_text", caption + " " + link);
	}

	private String save(Multipart.Part part) throws IOException {
		String original = part.filename == null || part.filename.isEmpty() ? part.name : part.filename;
		String name = (nextFile++) + "-" + original.replaceAll("[^A-Za-z0-9._-]", "_");
		Files.write(uploads.resolve(name), part.data);
		return "/uploads/" + name;
	}

	private static JsonObject file(String url) {
		JsonObject o = new JsonObject();
		o.addProperty("url", url);
		return o;
	}

	/** An uploaded image as BGImage or BGAvatar read it: the one file under each variant too. */
	private static JsonObject image(String url, String... variants) {
		JsonObject o = file(url);
		for (String variant : variants) {
			o.add(variant, file(url));
		}
		return o;
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static JsonObject withoutServerKeys(JsonObject o) {
		for (String key : SERVER_KEYS) {
			o.remove(key);
		}
		return o;
	}

	/** A copy without the server's own keys. */
	private static JsonObject out(JsonObject record) {
		JsonObject o = record.deepCopy();
		for (String key : new ArrayList<>(o.keySet())) {
			if (key.startsWith("_")) {
				o.remove(key);
			}
		}
		return o;
	}

	private static List<JsonObject> views(List<JsonObject> records, Function<JsonObject, JsonObject> view) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject record : records) {
			list.add(view.apply(record));
		}
		return list;
	}

	private static JsonArray listing(Request r, List<JsonObject> list) {
		sort(r, list);
		return page(r, list);
	}

	/** Sorts by the key named in sort (default updated_at), direction asc or desc (default). */
	private static void sort(Request r, List<JsonObject> list) {
		String key = r.q("sort") == null ? "updated_at" : r.q("sort");
		Comparator<JsonObject> order = (a, b) -> {
			JsonElement x = a.get(key), y = b.get(key);
			boolean noX = x == null || !x.isJsonPrimitive(), noY = y == null || !y.isJsonPrimitive();
			if (noX || noY) {
				return Boolean.compare(!noX, !noY);
			}
			if (x.getAsJsonPrimitive().isNumber() && y.getAsJsonPrimitive().isNumber()) {
				return Double.compare(x.getAsDouble(), y.getAsDouble());
			}
			return x.getAsString().compareTo(y.getAsString());
		};
		order = order.thenComparingDouble(o -> num(o, "id"));
		list.sort("asc".equalsIgnoreCase(r.q("direction")) ? order : order.reversed());
	}

	private static JsonArray page(Request r, List<JsonObject> list) {
		return page(r, list, null);
	}

	/** The page of per_page rows asked for, or the one that holds the row at position (from 1). */
	private static JsonArray page(Request r, List<JsonObject> list, Integer position) {
		int perPage = r.q("per_page") == null ? 10 : Integer.parseInt(r.q("per_page"));
		int page = position != null ? (position - 1) / perPage + 1 : r.q("page") == null ? 1 : Integer.parseInt(r.q("page"));
		JsonArray a = new JsonArray();
		for (int i = Math.max(0, (page - 1) * perPage); i < Math.min(list.size(), page * perPage); i++) {
			a.add(list.get(i));
		}
		return a;
	}

	private static <T> T first(Iterable<T> items, Predicate<T> test) {
		for (T item : items) {
			if (test.test(item)) {
				return item;
			}
		}
		return null;
	}

	private static <T> int count(Iterable<T> items, Predicate<T> test) {
		int n = 0;
		for (T item : items) {
			n += test.test(item) ? 1 : 0;
		}
		return n;
	}

	private static boolean same(String a, String b) {
		return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
	}

	private static boolean contains(String keyword, String... texts) {
		for (String text : texts) {
			if (text != null && text.toLowerCase().contains(keyword.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private static long id(JsonObject o) {
		return o.get("id").getAsLong();
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	private static double num(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
	}

	private static Boolean bool(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsBoolean();
	}

	static String now() {
		return format(new Date());
	}

	private static String format(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** A posted date in our own format, or as Gson's default writes it (which Gson reads back). */
	private static String iso(JsonElement e) {
		try {
			return format(Date.from(Instant.parse(e.getAsString())));
		} catch (RuntimeException notIso) {
			return format(GSON.fromJson(e, Date.class));
		}
	}
}
