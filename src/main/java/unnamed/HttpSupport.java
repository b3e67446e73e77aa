package unnamed;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;

/**
 * Helpers of the HTTP bridge. Error codes of the error frame:
 * -1 the call was canceled, -2 a timeout, -3 the host can't be reached (unknown host, refused or
 * unroutable connection), -4 a TLS failure, -5 anything else (the bridge also sends it for a
 * released client and for a Throwable that is not an Exception), -6 a bad request (the bridge's
 * own).
 */
public final class HttpSupport {
    /** Every client is built from this one, so all of them share one connection pool. */
    private static final OkHttpClient BASE = new OkHttpClient();

    private HttpSupport() {}

    /** The client that every bridge client is built from, with the given connect timeout. */
    public static OkHttpClient baseClient(int connectTimeoutSeconds) {
        return BASE.newBuilder().connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS).build();
    }

    /** Headers as "name\nvalue" pairs, one after the other, as the bridge takes request headers. */
    public static String headerPairs(Headers headers) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < headers.size(); index++) {
            if (index > 0) text.append('\n');
            text.append(headers.name(index)).append('\n').append(headers.value(index));
        }
        return text.toString();
    }

    /** The platform's default X509TrustManager. */
    public static X509TrustManager platformTrustManager() {
        try {
            TrustManagerFactory factory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
            }
            throw new IllegalStateException("no X509TrustManager on this platform");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The error frame's code for an error of `call` (null for WebSockets). */
    public static int errorCode(Call call, Exception error) {
        // The bridge, like OkHttp, fails a canceled exchange with IOException("Canceled").
        if ((call != null && call.isCanceled()) || "Canceled".equals(error.getMessage())) return -1;
        if (error instanceof InterruptedIOException) return -2;
        if (error instanceof UnknownHostException || error instanceof ConnectException
                || error instanceof NoRouteToHostException) return -3;
        if (error instanceof SSLException) return -4;
        return -5;
    }
}
