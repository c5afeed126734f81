/*
 * Sends HTTP requests and returns either the response body as bytes or a UrlConfig.ResultCode
 * describing the failure, so callers must check the type of the returned Object. request gets a
 * configured connection from openConnection, applies the headers, writes a POST body, and reads
 * the body only on status 200. HTTPS connections get a TLS socket factory whose certificate and
 * hostname checks are handed to the platform defaults. A timeout or unresolved host on the primary
 * server triggers a retry against the mirror host.
 */
package io.dcloud.search.net;

import android.os.Build;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpClient {
	/**
	 * Created lazily and shared by all connections. An unsynchronized first call can create more
	 * than one instance, but each instance holds no state of its own.
	 */
	private static DelegatingTrustManager trustManager = null;

	private static DelegatingTrustManager getTrustManager() {
		if (trustManager == null) {
			trustManager = new DelegatingTrustManager();
		}
		return trustManager;
	}

	public static Object post(String url, String bodyMsg, HashMap<String, String> header) {
		// The 5000 ms value is used for both the connect timeout and the read timeout.
		return request(url, bodyMsg, header, "POST", 5 * 1000);
	}

	/**
	 * Result is the byte[] body for status 200, 网络错误 for any other status, and 连接失败 when no
	 * connection could be opened or another exception occurs.
	 */
	private static Object request(String url, String bodyMsg, HashMap<String, String> headers, String method,
			int timeout) {
		Object result = null;
		try {
			URL u = new URL(url);
			HttpURLConnection con = openConnection(u, method, timeout);
			if (con != null) {
				if (headers != null && !headers.isEmpty()) {
					Set<String> keys = headers.keySet();
					for (String key : keys) {
						con.setRequestProperty(key, headers.get(key));
					}
				}
				// The method is compared case-insensitively, and only POST sends a body.
				// setDoOutput must come before getOutputStream, or the stream cannot be opened.
				if (!TextUtils.isEmpty(method) && TextUtils.equals(method.toLowerCase(), "post")) {
					con.setDoOutput(true);
					OutputStream out = con.getOutputStream();
					writeBody(out, bodyMsg);
				}
				// Sends the request if it has not gone out yet and blocks until the status line
				// arrives. That wait is bounded by the read timeout.
				int responseCode = con.getResponseCode();
				if (responseCode == 200) {
					InputStream is = con.getInputStream();
					result = readStream(is);
				} else {
					result = UrlConfig.ResultCode.网络错误;
				}
			} else {
				result = UrlConfig.ResultCode.连接失败;
			}
		} catch (Exception e) {
			// 主服务器超时或无法解析时改用镜像服务器重试
			if ((e instanceof SocketTimeoutException || e instanceof UnknownHostException) && UrlConfig.isPrimaryUrl(url)) {
				// After the rewrite, isPrimaryUrl is false for the mirror URL, so the recursion
				// retries at most once. For example, a timeout on the primary uni/search retries
				// the mirror uni/search, and a second timeout yields 连接失败.
				url = UrlConfig.toMirrorUrl(url);
				result = request(url, bodyMsg, headers, method, timeout);
			} else {
				e.printStackTrace();
				result = UrlConfig.ResultCode.连接失败;
			}
		}
		return result;
	}

	/**
	 * Returns null when an IOException or ProtocolException occurs. A TLS setup failure is
	 * rethrown as a RuntimeException, which request catches and turns into 连接失败. No network
	 * connection is made here.
	 */
	public static HttpURLConnection openConnection(URL u, String method, int timeout) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) u.openConnection();
			if (con instanceof HttpsURLConnection) {
				try {
					SSLContext ctx = SSLContext.getInstance("TLSv1");
					// Passing null key managers means no client certificate is sent. If
					// createSecureRandom returns null, SSLContext.init uses its default randomness
					// source.
					ctx.init(null, new TrustManager[] { getTrustManager() }, DelegatingTrustManager.createSecureRandom());
					SSLSocketFactory factory = ctx.getSocketFactory();
					((HttpsURLConnection) con).setSSLSocketFactory(factory);
					((HttpsURLConnection) con).setHostnameVerifier(getHostnameVerifier());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			// An unknown method name throws ProtocolException, which is caught below and makes
			// this method return null.
			con.setRequestMethod(method);
			con.setDoInput(true);
			return con;
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void writeBody(OutputStream os, String msg) {
		try {
			// A null or empty body writes nothing, but the output stream has already been opened,
			// so an empty POST is sent. A write error is only logged, and the response status then
			// decides the result.
			if (msg != null && msg.length() > 0) {
				os.write(msg.getBytes("UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static byte[] readStream(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			// available() can be 0 on a network stream, in which case the buffer falls back to
			// 10240 bytes; with 300 available, a 300-byte buffer is reused for every read. On a
			// read error, the bytes gathered so far are returned, possibly none.
			byte[] buf = new byte[Math.min(10240, is.available())];
			if (buf.length <= 0) {
				buf = new byte[10240];
			}
			int len = 0;
			while ((len = is.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}

			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return baos.toByteArray();
	}

	private static HostnameVerifier hostnameVerifier = null;

	/**
	 * Defers to the platform default verifier at each call, so hostnames are checked exactly as
	 * they are without this wrapper.
	 */
	private static HostnameVerifier getHostnameVerifier() {
		if (hostnameVerifier == null) {
			hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String host, SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session);
				}
			};
		}
		return hostnameVerifier;
	}

	// 将证书校验交给系统默认的信任管理器
	static class DelegatingTrustManager implements X509TrustManager {
		/**
		 * Builds a new factory on every call, using a null KeyStore, which selects the platform
		 * default trust store, and returns its first X509TrustManager. Any lookup failure becomes
		 * a CertificateException, so the handshake fails rather than trusting the chain.
		 */
		private static X509TrustManager systemTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No system X509TrustManager");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			systemTrustManager().checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			systemTrustManager().checkServerTrusted(chain, authType);
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			// Reports no accepted issuers when the system trust manager cannot be obtained.
			try {
				return systemTrustManager().getAcceptedIssuers();
			} catch (CertificateException e) {
				return new X509Certificate[0];
			}
		}

		/**
		 * On API 17 and later, asks for the "Crypto" provider. A missing algorithm or provider is
		 * only logged, and null is returned.
		 */
		public static SecureRandom createSecureRandom() {
			SecureRandom localSecureRandom = null;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					localSecureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
				} else {
					localSecureRandom = SecureRandom.getInstance("SHA1PRNG");
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}
			return localSecureRandom;
		}
	}
}
