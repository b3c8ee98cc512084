/*
 * Stand-in for the PriteBex access manager server's REST API and the ESB user check, for the
 * tests and the example only; the real servers can't be had here. JDK only, listening on
 * 127.0.0.1:18080. Start it from the project root with `java stubs/AccessManagerStub.java`.
 * It reads its users from stubs/users.properties (<user>.password, <user>.infoCode,
 * <user>.infoMessage and one <user>.<attribute> per attribute, empty for no values) and keeps live
 * tokens in memory.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AccessManagerStub {
	private static final List<String> NOT_ATTRIBUTES = Arrays.asList("password", "infoCode", "infoMessage");
	private static final Properties users = new Properties();
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		try (InputStreamReader in = new InputStreamReader(new FileInputStream("stubs/users.properties"),
				StandardCharsets.UTF_8)) {
			users.load(in);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/am/restapi/json/authenticate", handler(form -> {
			String user = first(form, "username");
			String password = users.getProperty(user + ".password");
			if (password == null || !password.equals(first(form, "password"))) {
				return new String[] { "401", exception("Authentication Failed") };
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			return new String[] { "200", "{\"tokenId\":\"" + token + "\"}" };
		}));
		server.createContext("/am/restapi/json/attributes", handler(form -> {
			String user = tokens.get(String.valueOf(first(form, "subjectid")));
			if (user == null) {
				return new String[] { "401", exception("Token is not valid") };
			}
			List<String> attributes = new ArrayList<String>();
			for (String name : form.getOrDefault("attributenames", Collections.<String>emptyList())) {
				String value = users.getProperty(user + "." + name);
				if (value != null && !NOT_ATTRIBUTES.contains(name)) {
					attributes.add("{\"name\":\"" + json(name) + "\",\"values\":["
							+ (value.isEmpty() ? "" : "\"" + json(value) + "\"") + "]}");
				}
			}
			return new String[] { "200", "{\"attributes\":[" + String.join(",", attributes) + "]}" };
		}));
		server.createContext("/am/restapi/json/logout", handler(form -> {
			tokens.remove(String.valueOf(first(form, "subjectid")));
			return new String[] { "200", "{}" };
		}));
		server.createContext("/esb/userCheck", handler(form -> {
			String user = first(form, "userName");
			return new String[] { "200", "<result><infoCode>" + xml(users.getProperty(user + ".infoCode", ""))
					+ "</infoCode><infoMessage>" + xml(users.getProperty(user + ".infoMessage", ""))
					+ "</infoMessage></result>" };
		}));
		server.start();
		System.out.println("AccessManagerStub listening on http://127.0.0.1:18080");
	}

	interface Answer {
		String[] answer(Map<String, List<String>> form);
	}

	/** Reads the posted form, and sends the answer's status and body. */
	private static HttpHandler handler(Answer answer) {
		return exchange -> {
			Map<String, List<String>> form = new HashMap<String, List<String>>();
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : body.split("&")) {
				if (!pair.isEmpty()) {
					String[] nameValue = pair.split("=", 2);
					form.computeIfAbsent(URLDecoder.decode(nameValue[0], "UTF-8"), k -> new ArrayList<String>())
							.add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
				}
			}
			String[] reply = answer.answer(form);
			byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		};
	}

	private static String first(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null ? null : values.get(0);
	}

	private static String exception(String message) {
		return "{\"exception\":{\"name\":\"Unauthorized\",\"message\":\""
				+ json(message) + "\"}}";
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
