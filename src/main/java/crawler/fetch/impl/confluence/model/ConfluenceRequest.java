/*
 * Builds and runs a typed GET against the client's REST root. A request is created with of(),
 * given path and query params, then executed. Path params are substituted URL-encoded, and any
 * {name} left unfilled is removed. Query params are joined with ? or &, depending on whether the
 * template already has a query. Every body is bound by one shared ObjectMapper that ignores
 * unknown properties.
 */
package crawler.fetch.impl.confluence.model;

import crawler.fetch.impl.confluence.ConfluenceClient;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A GET on Confluence's REST API: {name} path params are filled in; a listing (a body with "results") is
 * read whole by following its _links.next, and each result is read into {@link #getModel()}.
 */
public abstract class ConfluenceRequest<T> {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private final Map<String, String> pathParams = new HashMap<>();
	/**
	 * Params accumulate in call order, and a repeated name is appended again rather than replaced.
	 */
	private final StringBuilder query = new StringBuilder();

	public abstract String getAPI();

	public abstract Class<T> getModel();

	public static <T> ConfluenceRequest<T> of(String api, Class<T> model) {
		return new ConfluenceRequest<T>() {
			@Override
			public String getAPI() {
				return api;
			}

			@Override
			public Class<T> getModel() {
				return model;
			}
		};
	}

	public ConfluenceRequest<T> withPathParam(String name, String value) {
		pathParams.put(name, value);
		return this;
	}

	public ConfluenceRequest<T> withQueryParam(String name, String value) {
		// Only the value is encoded. For example, withQueryParam("type","personal") followed by
		// withQueryParam("limit","2") builds type=personal&limit=2.
		query.append(query.length() == 0 ? "" : "&").append(name).append('=').append(encode(value));
		return this;
	}

	public ConfluenceResponse<T> execute(ConfluenceClient client) throws IOException {
		String api = getAPI();
		for (Map.Entry<String, String> param : pathParams.entrySet())
			api = api.replace("{" + param.getKey() + "}", encode(param.getValue()));
		// Unfilled placeholders vanish. /space/{spaceKey} with no spaceKey becomes /space, and
		// spaceKey={spaceKey} becomes spaceKey=.
		api = api.replaceAll("\\{\\w+}", "");
		// /content/{id}?type=page already has ?, so an added query is joined with &.
		String url = client.getRootURL() + api + (query.length() == 0 ? "" : (api.contains("?") ? "&" : "?") + query);
		List<T> results = new ArrayList<>();
		while (url != null) {
			JsonNode body = MAPPER.readTree(client.doGet(new HttpGet(url), true));
			if (!body.has("results")) {
				// A body without results is one object, returned as a one-element list. That is
				// why callers read get(0).
				results.add(MAPPER.readValue(body, getModel()));
				break;
			}
			for (JsonNode result : body.get("results"))
				results.add(MAPPER.readValue(result, getModel()));
			JsonNode next = body.path("_links").get("next");
			url = next == null ? null : client.getRootURL().replaceFirst("/rest/api$", "") + next.asText();
		}
		return new ConfluenceResponse<>(results);
	}

	@SuppressWarnings("unchecked")
	public ConfluenceResponse<ConfluenceSpace> executeForSpaces(ConfluenceClient client) throws IOException {
		// The cast is unchecked and is correct only when the model is ConfluenceSpace. Any other
		// model surfaces as a ClassCastException when an element is used.
		return (ConfluenceResponse<ConfluenceSpace>) execute(client);
	}

	private static String encode(String value) {
		// URLEncoder uses form encoding, so a space becomes + and / becomes %2F.
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
