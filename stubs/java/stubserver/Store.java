/*
 * Stand-in for the loyalty server's data and rules (accounts, devices, sessions, cards, campaigns,
 * points of sale, messages, visit logs). Used by StubServer; starting state from data.xml.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Store {

	/** Same fixed key as the app's ConnConstants.FIXED_KEY. */
	static final String FIXED_KEY = "k7Qw2mZ9pLr4Xv8N";

	private final Map<String, List<Map<String, String>>> data = new HashMap<String, List<Map<String, String>>>();
	private final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();
	private final SecureRandom random = new SecureRandom();
	private int calls = 0;

	/** Loads a fresh state from stubserver/data.xml on the class path. */
	Store() throws Exception {
		long now = now();
		InputStream in = Store.class.getResourceAsStream("/stubserver/data.xml");
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		in.close();
		NodeList nl = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
			Element e = (Element) nl.item(i);
			Map<String, String> row = new HashMap<String, String>();
			NamedNodeMap at = e.getAttributes();
			for (int j = 0; j < at.getLength(); j++) {
				String v = at.item(j).getNodeValue();
				// "now", "now-30d", "now+600": Unix seconds relative to loading; "#rrggbb[/WxH]": a PNG
				if (v.startsWith("now")) v = "" + (now + offset(v.substring(3)));
				else if (v.startsWith("#")) v = png(v.substring(1));
				row.put(at.item(j).getNodeName(), v);
			}
			all(e.getTagName()).add(row);
		}
	}

	/** Answers one SOAP call by its method name with the strings of its result, in order. */
	synchronized List<String> call(String method, Map<String, String> p) throws Exception {
		calls++;
		if (method.equals("NewUserRegistration")) return newUser(p);
		if (method.equals("UserRegistration")) return registerDevice(p, null, false);
		if (method.equals("PosRegistration")) return registerDevice(p, find("pos", "id", p.get("pos_id")), true);
		if (method.equals("QRPosRegistration")) return qrPosRegistration(p);
		if (method.equals("GetSsoId")) return ssoId(p);
		if (method.equals("PosInfo")) return posInfo(p);
		Map<String, String> s = p.get("sso_id") == null ? null : sessions.get(p.get("sso_id"));
		if (method.equals("GetInfo")) return s == null ? list("302", "", id(), time()) : getInfo(s, p);
		if (method.equals("RegisterReward")) return s == null ? list("302", "0", "0", "0", time()) : registerReward(s, p);
		if (method.equals("CheckCard")) return s == null ? list("302", "0", "0", "0", id(), time()) : checkCard(s, p);
		if (method.equals("AddCard")) return s == null ? list("302", "0", id(), time()) : addCard(s, p);
		if (method.equals("ActivateCard")) return s == null ? list("302", "0", id(), time()) : activateCard(s, p);
		if (method.equals("GetMerchantInfo")) return s == null ? list("302", "0", id(), time()) : merchantInfo(p);
		return null;
	}

	// ---------------------------------------------------------------- accounts, devices, sessions

	private List<String> newUser(Map<String, String> p) {
		String[] fields = { "username", "password", "name", "lastname", "birthday", "email" };
		Map<String, String> v = new HashMap<String, String>();
		Map<String, String> err = new HashMap<String, String>();
		for (String f : fields) {
			String plain = decode(p.get(f), FIXED_KEY);
			v.put(f, plain == null ? "" : plain.trim());
			if (plain == null) err.put(f, "The " + f + " could not be read.");
			else if (plain.trim().length() == 0) err.put(f, "The " + f + " must not be empty.");
		}
		if (!err.containsKey("username") && find("account", "username", v.get("username")) != null)
			err.put("username", "The user name " + v.get("username") + " is already taken.");
		if (!err.containsKey("email") && findIgnoreCase("account", "email", v.get("email")) != null)
			err.put("email", "The e-mail " + v.get("email") + " is already registered.");
		if (!err.isEmpty()) {
			StringBuilder x = new StringBuilder("<xml><ERROR>");
			String[] tags = { "USERNAME", "username", "PASSWORD", "password", "EMAIL", "email", "birthday", "birthday",
					"name", "name", "lastname", "lastname", "country", "country" };
			for (int i = 0; i < tags.length; i += 2) el(x, tags[i], err.get(tags[i + 1]));
			return list("103", b64(x.append("</ERROR></xml>").toString()), "0", time());
		}
		Map<String, String> a = add("account", "user_id");
		a.putAll(v);
		a.put("country", str(p.get("country")));
		a.put("language", str(p.get("language")));
		return list("200", "", a.get("user_id"), time());
	}

	/** UserRegistration, PosRegistration: credentials AES(FIXED_KEY); a POS device also names its POS. */
	private List<String> registerDevice(Map<String, String> p, Map<String, String> pos, boolean isPos) {
		Map<String, String> a = find("account", "username", decode(p.get("mobile_username"), FIXED_KEY));
		String password = decode(p.get("mobile_password"), FIXED_KEY);
		if (a == null || password == null || !password.equals(a.get("password")))
			return isPos ? list("101", "0", "0", "0", "0", "0", "0") : list("101", "0", "0", "0", "0");
		if (isPos && pos == null) return list("305", "0", "0", "0", "0", "0", "0");
		Map<String, String> d = newDevice(p, a.get("user_id"), pos);
		if (!isPos) return list("200", d.get("user_token"), d.get("mobile_token"), d.get("mobile_id"), d.get("user_id"));
		Map<String, String> m = find("merchant", "id", pos.get("merchant"));
		return list("200", d.get("user_token"), d.get("mobile_token"), d.get("mobile_id"), m.get("id"), d.get("user_id"), m.get("name"));
	}

	/** QRPosRegistration: the POS by its QR token; the user is the session's, or none ("0") without one. */
	private List<String> qrPosRegistration(Map<String, String> p) {
		String user = "0";
		if (p.get("sso_id") != null) {
			Map<String, String> s = sessions.get(p.get("sso_id"));
			if (s == null) return list("302", "0", "0", "0", "0", "0", "0");
			user = s.get("user_id");
		}
		Map<String, String> pos = find("pos", "token", p.get("token"));
		if (pos == null) return list("307", "0", "0", "0", "0", "0", "0");
		Map<String, String> d = newDevice(p, user, pos);
		Map<String, String> m = find("merchant", "id", pos.get("merchant"));
		return list("200", d.get("user_token"), d.get("mobile_token"), d.get("mobile_id"), m.get("id"), user, m.get("name"));
	}

	private Map<String, String> newDevice(Map<String, String> p, String user, Map<String, String> pos) {
		Map<String, String> d = add("device", "mobile_id");
		d.put("user_id", user);
		d.put("user_token", token(8));
		d.put("mobile_token", token(8));
		d.put("pos", pos == null ? "" : pos.get("id"));
		d.put("imei", str(p.get("mobile_imei")));
		d.put("pda_number", str(p.get("pda_number")));
		d.put("name", str(p.get("mobile_name")));
		return d;
	}

	/**
	 * GetSsoId: "id" is the device's mobile_id; username and password come AES-encoded with that
	 * device's key user_token + mobile_token (the app's UserToken + MobToken).
	 */
	private List<String> ssoId(Map<String, String> p) {
		Map<String, String> d = find("device", "mobile_id", p.get("id"));
		if (d == null) return list("102", "0", "0", "0");
		String key = d.get("user_token") + d.get("mobile_token");
		String username = decode(p.get("username"), key);
		String password = decode(p.get("password"), key);
		if (username == null || password == null) return list("102", "0", "0", "0");
		Map<String, String> a = find("account", "username", username);
		if (a == null || !password.equals(a.get("password")) || !a.get("user_id").equals(d.get("user_id"))
				|| !a.get("user_id").equals(p.get("user_id")))
			return list("101", "0", "0", "0");
		Map<String, String> s = new HashMap<String, String>();
		s.put("user_id", a.get("user_id"));
		s.put("mobile_id", d.get("mobile_id"));
		s.put("key", token(8) + token(8));
		String sso = token(16);
		sessions.put(sso, s);
		return list("200", sso, s.get("key").substring(0, 16), s.get("key").substring(16));
	}

	// ---------------------------------------------------------------- GetInfo

	private List<String> getInfo(Map<String, String> s, Map<String, String> p) throws Exception {
		String method = str(p.get("method_name"));
		String uid = s.get("user_id");
		String vars = p.get("vars");
		StringBuilder x = new StringBuilder("<xml>");
		if (method.equals("UserCards") || method.equals("PdaUserCards")) {
			for (Map<String, String> c : where("card", "user", uid)) userCard(x, c);
		} else if (method.equals("GetAdsNotification")) {
			long since = number(value(vars, "LAST_CHECK_DATE"));
			Set<String> merchants = merchantsOf(uid);
			for (Map<String, String> n : sorted(all("message"), "time")) {
				if (Long.parseLong(n.get("time")) <= since || !merchants.contains(n.get("merchant"))) continue;
				Map<String, String> m = find("merchant", "id", n.get("merchant"));
				int ads = 0;
				for (Map<String, String> o : where("message", "merchant", m.get("id")))
					if (!o.get("type").equals("3")) ads++;
				// type 3 is a notice the app files under merchant "0" (its notifications tab, Messages "0")
				item(x, "ITEM", "MSG_TYPE", n.get("type"), "MERCHANT_ID", n.get("type").equals("3") ? "0" : m.get("id"), "MERCHANT", b64(m.get("name")),
						"TOKEN", m.get("token"), "LOGO", str(m.get("logo")), "ADS_COUNT", "" + ads, "LOGO2", str(m.get("logo")),
						"TIME", n.get("time"), "MESSAGE", b64(n.get("text")), "NOTIF_ID", n.get("notif_id"));
			}
		} else if (method.equals("ChangePassword")) {
			String plain = decode(vars, s.get("key"));
			if (plain == null) return list("401", "", id(), time());
			String pass = str(value(plain, "NEW_PASSWORD"));
			if (pass.length() != 0) {
				find("account", "user_id", uid).put("password", pass);
				sessions.values().remove(s);
			}
			item(x, "ITEM", "STATUS", pass.length() != 0 ? "200" : "100");
		} else if (method.equals("RewardLogs")) {
			String campaign = value(vars, "COMPAGNE_ID");
			String cid = value(vars, "C_ID");
			for (Map<String, String> c : where("card", "user", uid)) {
				if (cid != null && !cid.equals(c.get("c_id"))) continue;
				for (Map<String, String> g : where("campaign", "card_id", c.get("card_id"))) {
					if (campaign != null && !campaign.equals(g.get("id"))) continue;
					Map<String, String> o = offer(c.get("c_id"), g.get("id"), false);
					item(x, "ITEM", "OFFER_ID", o == null ? "0" : o.get("offer_id"), "COMPAGNE_ID", g.get("id"),
							"C_ID", c.get("c_id"), "REWARD", o == null ? "0" : o.get("count"),
							"MODIFIED_DATE", o == null ? "0" : o.get("modified"));
				}
			}
		} else if (method.equals("UserLogs")) {
			long from = number(value(vars, "DATE_FROM"));
			for (Map<String, String> v : sorted(where("visit", "user", uid), "date")) {
				if (Long.parseLong(v.get("date")) <= from) continue;
				Map<String, String> pos = find("pos", "id", v.get("pos"));
				Map<String, String> c = find("card", "c_id", v.get("card"));
				item(x, "ITEM", "POS_NAME", b64(pos.get("name")), "ACTION_ID", v.get("action"), "LATITUDE", pos.get("lat"),
						"LONGITUDE", pos.get("lon"), "CARD_NAME", b64(find("program", "card_id", c.get("card_id")).get("name")),
						"DATE", v.get("date"));
			}
		} else {
			return list("405", "", id(), time());
		}
		return list("200", encode(b64(x.append("</xml>").toString()), s.get("key")), id(), time());
	}

	private void userCard(StringBuilder x, Map<String, String> c) {
		Map<String, String> pr = find("program", "card_id", c.get("card_id"));
		Map<String, String> m = find("merchant", "id", pr.get("merchant"));
		StringBuilder g = new StringBuilder("<xml>");
		for (Map<String, String> k : where("campaign", "card_id", pr.get("card_id"))) {
			Map<String, String> o = offer(c.get("c_id"), k.get("id"), false);
			item(g, "ITEM_C", "COMPAGNE_ID", k.get("id"), "COMPAGNE_NAME", b64(k.get("name")), "CARD_ID", k.get("card_id"),
					"TOKEN", k.get("token"), "RULE_TYPE", k.get("rule_type"), "COUNT_MAX", k.get("count_max"),
					"RULE_PARAMETER", k.get("rule_parameter"), "DESCRIPTION", b64(k.get("description")),
					"RULE_VALID_FROM", k.get("from"), "RULE_VALID_TILL", k.get("till"), "GIFT_IMAGE1", k.get("image1"),
					"GIFT_IMAGE2", k.get("image2"), "HAVE_COUPONS", o == null ? "0" : o.get("count"),
					"HAVE_POINTS", k.get("have_points"));
		}
		StringBuilder rule = new StringBuilder("<xml>");
		item(rule, "ITEM", "bar_code_type", pr.get("bar_code_type"), "scan_bar_code", pr.get("scan_bar_code"));
		item(x, "ITEM", "C_ID", c.get("c_id"), "CARD_ID", pr.get("card_id"), "MERCHANT_ID", m.get("id"),
				"CARD_NUMBER", c.get("number"), "CARD_TYPE", c.get("type"), "CARD_NAME", b64(pr.get("name")),
				"CARD_DESCRIPTION", b64(pr.get("description")), "CARD_PICTURE", str(pr.get("picture")), "CARD_PIC_TYPE", "png",
				"MERCHANT_NAME", b64(m.get("name")), "MERCHANT_DESCRIPTION", m.get("description"),
				"MERCHANT_LOGO", str(m.get("logo")), "MERCHANT_LOGO_PIC_TYPE", "png", "TOKEN", m.get("token"),
				"CARD_DISCOUNT", pr.get("discount"), "MERCHANT_TOKEN", m.get("token"), "VALID_TILL", c.get("valid_till"),
				"CARD_STATUS", c.get("status"), "CARD_CHECK_RULE", b64(rule.append("</xml>").toString()),
				"PUBLICATION", c.get("publication"), "COMPAGNES", b64(g.append("</xml>").toString()));
	}

	// ---------------------------------------------------------------- cards, rewards, points of sale

	/** RegisterReward: card_id (C_ID) and reward_id (campaign) AES(key_1+key_2); one coupon up to COUNT_MAX. */
	private List<String> registerReward(Map<String, String> s, Map<String, String> p) {
		Map<String, String> c = find("card", "c_id", decode(p.get("card_id"), s.get("key")));
		if (c == null || !c.get("user").equals(s.get("user_id"))) return list("303", "0", "0", "0", time());
		Map<String, String> g = find("campaign", "id", decode(p.get("reward_id"), s.get("key")));
		if (g == null || !g.get("card_id").equals(c.get("card_id"))) return list("308", "0", "0", "0", time());
		if (now() < Long.parseLong(g.get("from")) || now() > Long.parseLong(g.get("till")))
			return list("309", "0", "0", "0", time());
		Map<String, String> o = offer(c.get("c_id"), g.get("id"), true);
		int count = Integer.parseInt(o.get("count"));
		int max = Integer.parseInt(g.get("count_max"));
		String status = "203";
		if (count < max) {
			count++;
			o.put("count", "" + count);
			o.put("modified", time());
			status = "200";
		}
		return list(status, o.get("offer_id"), "" + count, count >= max ? "1" : "0", time());
	}

	/** CheckCard: the card with this number (and this CARD_TYPE when one is sent), of any account. */
	private List<String> checkCard(Map<String, String> s, Map<String, String> p) {
		Map<String, String> c = find("card", "number", decode(p.get("cardnum"), s.get("key")));
		String type = str(p.get("card_type"));
		if (c == null || (type.length() != 0 && !type.equals(c.get("type")))) return list("303", "0", "0", "0", id(), time());
		Map<String, String> pr = find("program", "card_id", c.get("card_id"));
		return list("200", encode(c.get("number"), s.get("key")), pr.get("card_id"), pr.get("merchant"), id(), time());
	}

	/**
	 * AddCard: gives the holder of registered_card_number a card of program card_id with number
	 * new_card_number (replacing the number of a card of that program the holder already has).
	 */
	private List<String> addCard(Map<String, String> s, Map<String, String> p) {
		Map<String, String> holder = find("card", "number", decode(p.get("registered_card_number"), s.get("key")));
		String number = decode(p.get("new_card_number"), s.get("key"));
		Map<String, String> pr = find("program", "card_id", p.get("card_id"));
		if (holder == null || pr == null || number == null || number.length() == 0) return list("303", "0", id(), time());
		Map<String, String> taken = find("card", "number", number);
		Map<String, String> c = null;
		for (Map<String, String> k : where("card", "user", holder.get("user")))
			if (k.get("card_id").equals(pr.get("card_id"))) c = k;
		if (taken != null && taken != c) return list("304", "0", id(), time());
		if (c == null) {
			c = add("card", "c_id");
			c.put("user", holder.get("user"));
			c.put("card_id", pr.get("card_id"));
			c.put("status", "1");
			c.put("publication", "1");
		}
		c.put("number", number);
		c.put("type", str(p.get("card_type")));
		c.put("valid_till", str(p.get("card_till")));
		return list("200", c.get("c_id"), id(), time());
	}

	/** ActivateCard: at a POS of the card's merchant; the card becomes active and the visit is logged. */
	private List<String> activateCard(Map<String, String> s, Map<String, String> p) {
		Map<String, String> pos = find("pos", "id", decode(p.get("pos_id"), s.get("key")));
		if (pos == null) return list("305", "0", id(), time());
		Map<String, String> c = find("card", "number", decode(p.get("card_number"), s.get("key")));
		if (c == null) return list("303", "0", id(), time());
		if (!find("program", "card_id", c.get("card_id")).get("merchant").equals(pos.get("merchant")))
			return list("306", "0", id(), time());
		c.put("status", "0");
		Map<String, String> v = new HashMap<String, String>();
		v.put("user", c.get("user"));
		v.put("pos", pos.get("id"));
		v.put("card", c.get("c_id"));
		v.put("action", "1");
		v.put("date", time());
		all("visit").add(v);
		return list("200", c.get("type"), c.get("c_id"), time());
	}

	private List<String> merchantInfo(Map<String, String> p) {
		Map<String, String> pos = find("pos", "id", p.get("pos_id"));
		if (pos == null) return list("305", "0", id(), time());
		Map<String, String> m = find("merchant", "id", pos.get("merchant"));
		StringBuilder x = new StringBuilder("<xml>");
		item(x, "ITEM", "MERCHANT_ID", m.get("id"), "MERCHANT_NAME", b64(m.get("name")), "MERCHANT_DESCRIPTION",
				m.get("description"), "MERCHANT_TOKEN", m.get("token"), "POS_ID", pos.get("id"), "NAME", b64(pos.get("name")),
				"ADDRESS", b64(pos.get("address")), "CONTACTS", pos.get("contacts"));
		return list("200", b64(x.append("</xml>").toString()), id(), time());
	}

	/** PosInfo: points of sale within radius km of the point (haversine), nearest first; not encrypted. */
	private List<String> posInfo(Map<String, String> p) {
		double lat, lon, radius;
		try {
			lat = Double.parseDouble(str(p.get("latitude")));
			lon = Double.parseDouble(str(p.get("longitude")));
			radius = Double.parseDouble(str(p.get("radius")));
		} catch (NumberFormatException e) {
			return list("100", "", id(), time());
		}
		List<Map<String, String>> near = new ArrayList<Map<String, String>>();
		for (Map<String, String> pos : all("pos")) {
			double d = distance(lat, lon, Double.parseDouble(pos.get("lat")), Double.parseDouble(pos.get("lon")));
			if (d <= radius) {
				Map<String, String> q = new HashMap<String, String>(pos);
				q.put("km", String.format("%015.6f", d));
				near.add(q);
			}
		}
		StringBuilder x = new StringBuilder("<xml>");
		for (Map<String, String> pos : sorted(near, "km")) {
			Map<String, String> m = find("merchant", "id", pos.get("merchant"));
			item(x, "ITEM", "STATUS", pos.get("status"), "NAME", b64(pos.get("name")), "ADDRESS", b64(pos.get("address")),
					"LATITUDE", pos.get("lat"), "LONGITUDE", pos.get("lon"), "MERCHANT_ID", m.get("id"), "POS_ID", pos.get("id"),
					"M_LOGO", str(m.get("logo")), "MARKER", str(m.get("marker")), "M_NAME", b64(m.get("name")),
					"M_TOKEN", m.get("token"), "CONTACTS", pos.get("contacts"));
		}
		return list("200", b64(x.append("</xml>").toString()), id(), time());
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- pages for the plain HTTP calls

	/** The merchant's ads page (null for an unknown token). */
	synchronized String adsPage(String token, String user, String lang) {
		Map<String, String> m = find("merchant", "token", token);
		if (m == null) return null;
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>");
		h.append(esc(m.get("name"))).append("</title></head><body><h1>").append(esc(m.get("name"))).append("</h1><p>")
				.append(esc(m.get("description"))).append("</p><ul>");
		for (Map<String, String> n : sorted(where("message", "merchant", m.get("id")), "time"))
			h.append("<li>").append(esc(n.get("text"))).append("</li>");
		return h.append("</ul><p>user ").append(esc(user)).append(", language ").append(esc(lang))
				.append("</p></body></html>").toString();
	}

	/** The Google profile of a known e-mail as JSON (null for an unknown one). */
	synchronized String profile(String email) {
		Map<String, String> g = findIgnoreCase("google", "email", email);
		if (g == null) return null;
		return "{\"email\":\"" + json(g.get("email")) + "\",\"given_name\":\"" + json(g.get("given_name"))
				+ "\",\"family_name\":\"" + json(g.get("family_name")) + "\",\"birthday\":\"" + json(g.get("birthday")) + "\"}";
	}

	// ---------------------------------------------------------------- state helpers

	private List<Map<String, String>> all(String tag) {
		List<Map<String, String>> l = data.get(tag);
		if (l == null) data.put(tag, l = new ArrayList<Map<String, String>>());
		return l;
	}

	private List<Map<String, String>> where(String tag, String key, String value) {
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : all(tag))
			if (value != null && value.equals(r.get(key))) l.add(r);
		return l;
	}

	private Map<String, String> find(String tag, String key, String value) {
		List<Map<String, String>> l = where(tag, key, value);
		return l.isEmpty() ? null : l.get(0);
	}

	private Map<String, String> findIgnoreCase(String tag, String key, String value) {
		for (Map<String, String> r : all(tag))
			if (value != null && value.equalsIgnoreCase(r.get(key))) return r;
		return null;
	}

	/** A new row of tag whose idKey is one more than the highest so far. */
	private Map<String, String> add(String tag, String idKey) {
		long max = 0;
		for (Map<String, String> r : all(tag)) max = Math.max(max, Long.parseLong(r.get(idKey)));
		Map<String, String> r = new HashMap<String, String>();
		r.put(idKey, "" + (max + 1));
		all(tag).add(r);
		return r;
	}

	/** The coupon record of a card in a campaign, created on demand when create is set. */
	private Map<String, String> offer(String cid, String campaign, boolean create) {
		for (Map<String, String> o : where("offer", "c_id", cid))
			if (o.get("campaign").equals(campaign)) return o;
		if (!create) return null;
		Map<String, String> o = add("offer", "offer_id");
		o.put("c_id", cid);
		o.put("campaign", campaign);
		o.put("count", "0");
		o.put("modified", time());
		return o;
	}

	private Set<String> merchantsOf(String uid) {
		Set<String> s = new HashSet<String>();
		for (Map<String, String> c : where("card", "user", uid)) s.add(find("program", "card_id", c.get("card_id")).get("merchant"));
		return s;
	}

	private static List<Map<String, String>> sorted(List<Map<String, String>> l, final String key) {
		List<Map<String, String>> r = new ArrayList<Map<String, String>>(l);
		Collections.sort(r, new Comparator<Map<String, String>>() {
			public int compare(Map<String, String> a, Map<String, String> b) {
				String x = a.get(key), y = b.get(key);
				return x.length() != y.length() ? x.length() - y.length() : x.compareTo(y);
			}
		});
		return r;
	}

	private String id() {
		return "" + calls;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private static String time() {
		return "" + now();
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private static List<String> list(String... v) {
		List<String> l = new ArrayList<String>();
		Collections.addAll(l, v);
		return l;
	}

	private static String str(String s) {
		return s == null ? "" : s;
	}

	private static long number(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static long offset(String s) {
		if (s.length() == 0) return 0;
		char unit = s.charAt(s.length() - 1);
		long mul = unit == 'd' ? 86400 : unit == 'h' ? 3600 : 1;
		return Long.parseLong(Character.isDigit(unit) ? s.replace("+", "") : s.substring(0, s.length() - 1).replace("+", "")) * mul;
	}

	// ---------------------------------------------------------------- XML, Base64, AES, PNG

	/** Text of the first element named tag in an XML text, or null. */
	static String value(String xml, String tag) {
		if (xml == null || xml.length() == 0) return null;
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
			NodeList nl = d.getElementsByTagName(tag);
			return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
		} catch (Exception e) {
			return null;
		}
	}

	private static void item(StringBuilder x, String tag, String... kv) {
		x.append('<').append(tag).append('>');
		for (int i = 0; i < kv.length; i += 2) el(x, kv[i], kv[i + 1]);
		x.append("</").append(tag).append('>');
	}

	private static void el(StringBuilder x, String tag, String v) {
		x.append('<').append(tag).append('>').append(esc(v)).append("</").append(tag).append('>');
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String s) {
		return str(s).replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(str(s).getBytes(StandardCharsets.UTF_8));
	}

	/** AES/GCM/NoPadding, key SHA-256(key), random 12-byte IV; Base64(IV || ciphertext+tag). */
	static String encode(String text, String key) {
		try {
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(128, iv));
			byte[] ct = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
			byte[] out = new byte[12 + ct.length];
			System.arraycopy(iv, 0, out, 0, 12);
			System.arraycopy(ct, 0, out, 12, ct.length);
			return Base64.getEncoder().encodeToString(out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The reverse of encode; null when the text is missing or the key is wrong. */
	static String decode(String b64, String key) {
		if (b64 == null) return null;
		try {
			byte[] in = Base64.getMimeDecoder().decode(b64);
			Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
			c.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(128, in, 0, 12));
			return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static SecretKeySpec aesKey(String key) throws Exception {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	/** Base64 of a solid-colour PNG: "rrggbb" (24x24) or "rrggbb/WxH". */
	private static String png(String spec) throws Exception {
		String[] s = spec.split("/");
		int rgb = Integer.parseInt(s[0], 16), w = 24, h = 24;
		if (s.length > 1) {
			w = Integer.parseInt(s[1].split("x")[0]);
			h = Integer.parseInt(s[1].split("x")[1]);
		}
		byte[] raw = new byte[h * (1 + 3 * w)];
		for (int y = 0, i = 0; y < h; y++) {
			raw[i++] = 0;
			for (int x = 0; x < w; x++) {
				raw[i++] = (byte) (rgb >> 16);
				raw[i++] = (byte) (rgb >> 8);
				raw[i++] = (byte) rgb;
			}
		}
		Deflater z = new Deflater();
		z.setInput(raw);
		z.finish();
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!z.finished()) idat.write(buf, 0, z.deflate(buf));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", new byte[] { (byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
				(byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0 });
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] d) {
		int n = d.length;
		out.write(n >> 24);
		out.write(n >> 16);
		out.write(n >> 8);
		out.write(n);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t, 0, 4);
		out.write(d, 0, n);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(d);
		long c = crc.getValue();
		out.write((int) (c >> 24));
		out.write((int) (c >> 16));
		out.write((int) (c >> 8));
		out.write((int) c);
	}
}
