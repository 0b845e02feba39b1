package cobalt.blackberry.googleid;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cobalt.blackberry.googleid.proto.Checkin.AndroidCheckinRequest;
import cobalt.blackberry.googleid.proto.Checkin.AndroidCheckinResponse;
import cobalt.blackberry.googleid.proto.Checkin.GservicesSetting;
import cobalt.blackberry.googleid.proto.Logs.AndroidIntentProto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for Google's check-in server: an HTTP server on 127.0.0.1 speaking the check-in wire
 * format. It issues an android_id and security token to a request with id 0, accepts a later
 * request only with a remembered id and its token, and sends its Gservices settings in full, or,
 * for a digest it has sent before, as the changes since then.
 */
public class CheckinServer {
	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	/** Issued android_ids and their security tokens. */
	private final Map<Long, Long> tokens = new HashMap<>();
	/** The current settings, without the digest. */
	private final Map<String, String> settings = new TreeMap<>();
	/** Every digest that was sent, with the settings (digest included) that it stood for. */
	private final Map<String, Map<String, String>> sent = new HashMap<>();
	private final List<AndroidIntentProto> pendingIntents = new ArrayList<>();
	/** The requests received, oldest first. */
	public final List<AndroidCheckinRequest> requests = new ArrayList<>();

	public CheckinServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/checkin", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/checkin";
	}

	public void stop() {
		server.stop(0);
	}

	/** Sets a setting, or deletes it when value is null. */
	public synchronized void putSetting(String name, String value) {
		if (value == null) {
			settings.remove(name);
		} else {
			settings.put(name, value);
		}
	}

	/** Sends the intent with the next successful answer. */
	public synchronized void addIntent(AndroidIntentProto intent) {
		pendingIntents.add(intent);
	}

	private void handle(HttpExchange exchange) throws IOException {
		AndroidCheckinRequest request;
		try {
			InputStream in = new ByteArrayInputStream(exchange.getRequestBody().readAllBytes());
			if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
				in = new GZIPInputStream(in);
			}
			request = AndroidCheckinRequest.parseFrom(in);
		} catch (IOException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		byte[] answer = answer(request).toByteArray();
		exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		exchange.sendResponseHeaders(200, 0);
		try (OutputStream os = new GZIPOutputStream(exchange.getResponseBody())) {
			os.write(answer);
		}
	}

	private synchronized AndroidCheckinResponse answer(AndroidCheckinRequest request) {
		requests.add(request);
		AndroidCheckinResponse.Builder response = AndroidCheckinResponse.newBuilder()
				.setTimeMsec(System.currentTimeMillis());
		long androidId = request.getId();
		long token = request.getSecurityToken();
		if (androidId == 0) {
			androidId = nonZeroRandom();
			token = nonZeroRandom();
			tokens.put(androidId, token);
		} else if (!tokens.containsKey(androidId) || tokens.get(androidId) != token) {
			return response.setStatsOk(false).build();
		}
		response.setStatsOk(true).setAndroidId(androidId).setSecurityToken(token);

		Map<String, String> table = new TreeMap<>(settings);
		String digest = digest(table);
		table.put("digest", digest);
		Map<String, String> before = sent.get(request.getDigest());
		sent.put(digest, table);
		response.setSettingsDiff(before != null);
		for (Map.Entry<String, String> entry : table.entrySet()) {
			if (before == null || !entry.getValue().equals(before.get(entry.getKey()))) {
				response.addSetting(GservicesSetting.newBuilder()
						.setName(ByteString.copyFromUtf8(entry.getKey()))
						.setValue(ByteString.copyFromUtf8(entry.getValue())));
			}
		}
		if (before != null) {
			for (String name : before.keySet()) {
				if (!table.containsKey(name)) {
					response.addDeleteSetting(name);
				}
			}
		}
		response.addAllIntent(pendingIntents);
		pendingIntents.clear();
		return response.build();
	}

	private long nonZeroRandom() {
		long value;
		do {
			value = random.nextLong();
		} while (value == 0);
		return value;
	}

	/** "1-" and the SHA-1 of the sorted settings, one "name=value" line each. */
	private static String digest(Map<String, String> table) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			for (Map.Entry<String, String> entry : table.entrySet()) {
				sha1.update((entry.getKey() + "=" + entry.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
			}
			StringBuilder digest = new StringBuilder("1-");
			for (byte b : sha1.digest()) {
				digest.append(String.format("%02x", b));
			}
			return digest.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
