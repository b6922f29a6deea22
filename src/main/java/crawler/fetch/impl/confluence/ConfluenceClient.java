/*
 * Sends GET requests and a form-login POST to a Confluence REST root built from scheme, host, port
 * and context, through one Apache HttpClient that keeps its own cookie store. It is built through
 * Builder, and then doGet is the entry point. doGet first runs login(false). Under REQUEST auth,
 * that posts the login form at most once per sessionTTL and relies on the cookie store to carry
 * the session. Under BASIC auth, send instead adds an Authorization header to every request. A 401
 * from doGet can lead to one forced login and a single retry. shutdown closes the underlying HTTP
 * client.
 */
package crawler.fetch.impl.confluence;

import com.ixsadex.connectors.anda.type.AuthenticationType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Confluence's REST API over HTTP, logged in by BASIC credentials or by a REQUEST session that expires. */
public class ConfluenceClient {

	private static final Logger LOG = LoggerFactory.getLogger(ConfluenceClient.class);

	private String host;
	private int port;
	private String username;
	private String password;
	private AuthenticationType authenticationType;
	private String context;
	private boolean useHttps;
	private long sessionTTL;
	private long timeout;
	private boolean diagnosticMode;
	private CloseableHttpClient http;
	/**
	 * This holds the System.currentTimeMillis() of the last successful form login. It stays 0
	 * until then, so the first login(false) under REQUEST posts unless sessionTTL exceeds the
	 * current epoch time.
	 */
	private long loginTime;

	public static Builder builder() {
		return new Builder();
	}

	public String getRootURL() {
		return (useHttps ? "https" : "http") + "://" + host + ":" + port + context + "/rest/api";
	}

	public String getUserName() {
		return username;
	}

	/** Logs in when forced or when a REQUEST session has expired; then Confluence must know the current user. */
	public void login(boolean force) throws IOException {
		if (authenticationType == AuthenticationType.REQUEST) {
			// A young session is reused. With a TTL of 1800000 and a login 600000 ms ago, 600000 <
			// 1800000, so nothing is sent.
			if (!force && System.currentTimeMillis() - loginTime < sessionTTL)
				return;
			HttpPost post = new HttpPost(getRootURL().replaceFirst("/rest/api$", "/dologin.action"));
			post.setEntity(new UrlEncodedFormEntity(List.of(new BasicNameValuePair("os_username", username),
					new BasicNameValuePair("os_password", password))));
			// send accepts a 3xx status for a POST, so a redirect answering the form login counts
			// as success.
			send(post);
			// This is set only after send returns. If the login throws, loginTime keeps its old
			// value and the next call tries again.
			loginTime = System.currentTimeMillis();
		} else if (!force)
			return;
		// Both a forced login and a new REQUEST session are checked with this call. Any non-2xx
		// status throws from send, so bad credentials surface here as an HttpResponseException. A
		// non-forced BASIC login, or a client with no auth type set, never reaches this line.
		send(new HttpGet(getRootURL() + "/user/current"));
	}

	/**
	 * The caller may turn off the retry. Only a 401 triggers it, it happens at most once, and a
	 * failure on the second send propagates unchanged.
	 */
	public byte[] doGet(HttpGet get, boolean reloginOnUnauthorized) throws IOException {
		login(false);
		try {
			return send(get);
		} catch (HttpResponseException e) {
			if (!reloginOnUnauthorized || e.getStatusCode() != 401)
				throw e;
			login(true);
			return send(get);
		}
	}

	private byte[] send(HttpRequestBase request) throws IOException {
		if (diagnosticMode)
			LOG.info("{} {}", request.getMethod(), request.getURI());
		// The header is rebuilt on every request from the UTF-8 bytes of username:password. Under
		// REQUEST no header is added, and the session cookie authenticates instead.
		if (authenticationType == AuthenticationType.BASIC)
			request.setHeader("Authorization", "Basic "
					+ Base64.encodeBase64String((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
		// try-with-resources closes the response after the body is read into a byte array, so the
		// returned bytes remain usable after the connection is released.
		try (CloseableHttpResponse response = http.execute(request)) {
			int status = response.getStatusLine().getStatusCode();
			// status / 100 gives the class of the status. For example, 200 is accepted, 302 is
			// accepted only for a POST, and both 302 on a GET and 404 throw.
			if (status / 100 != 2 && !(status / 100 == 3 && request instanceof HttpPost))
				throw new HttpResponseException(status, "HTTP " + status + " from " + request.getURI());
			return EntityUtils.toByteArray(response.getEntity());
		}
	}

	public void shutdown() {
		try {
			http.close();
		} catch (IOException e) {
			LOG.warn("Failed to close the Confluence client", e);
		}
	}

	public static class Builder {
		/**
		 * Each setter writes straight into this one instance, and build() returns that same
		 * instance. Fields never set keep Java defaults: null, 0 or false.
		 */
		private final ConfluenceClient client = new ConfluenceClient();

		public Builder host(String host) { client.host = host; return this; }
		public Builder port(int port) { client.port = port; return this; }
		public Builder username(String username) { client.username = username; return this; }
		public Builder password(String password) { client.password = password; return this; }
		public Builder authenticationType(AuthenticationType type) { client.authenticationType = type; return this; }
		public Builder context(String context) { client.context = context; return this; }
		public Builder useHttps(boolean useHttps) { client.useHttps = useHttps; return this; }
		public Builder sessionTTL(long sessionTTL) { client.sessionTTL = sessionTTL; return this; }
		public Builder timeout(long timeout) { client.timeout = timeout; return this; }
		public Builder diagnosticMode(boolean diagnosticMode) { client.diagnosticMode = diagnosticMode; return this; }

		public ConfluenceClient build() {
			// The cast keeps only the low 32 bits, so only timeouts up to Integer.MAX_VALUE carry
			// over unchanged. The same value is used as both the connect and the socket timeout.
			int timeout = (int) client.timeout;
			client.http = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore())
					.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build())
					.build();
			return client;
		}
	}
}
