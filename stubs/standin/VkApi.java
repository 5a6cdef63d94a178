/* Stand-in for VK's API, a sign-in service that is not part of this project and is not rebuilt.
 * It answers the one method the client calls, getProfiles, as VK does: a profile for each of the
 * uids asked for (named after its uid, its photo an address on this server), or an error when the
 * access token is missing. GameServer serves it over HTTP under /vk/ (tq.vk.api.url points here). */
package standin;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

final class VkApi {
	/** The JSON answer to a request path such as /vk/getProfiles?uids=42&access_token=..., or null for any other path. */
	static String Answer(String path, String server) throws java.io.UnsupportedEncodingException {
		if (!path.startsWith("/vk/getProfiles?")) return null;
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String token = query.get("access_token"), uids = query.get("uids");
		if (token == null || token.isEmpty()) {
			return "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed: no access_token passed.\"}}";
		}
		StringBuilder json = new StringBuilder("{\"response\":[");
		for (String uid : uids.split(",")) {
			json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"uid\":").append(uid)
					.append(",\"first_name\":\"VK\",\"last_name\":\"User ").append(uid).append("\",\"photo_medium\":\"")
					.append(server).append("/vk/photos/").append(uid).append(".jpg\"}");
		}
		return json.append("]}").toString();
	}
}
