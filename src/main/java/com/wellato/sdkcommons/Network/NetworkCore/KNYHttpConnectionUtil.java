/*
 * Sends one request with HttpURLConnection and writes the outcome into the
 * KNYHttpServiceParameters instead of returning it: a KNYHttpResponse for any status code, or a
 * NetworkException built by fail. Checked I/O and security failures are caught here, so the caller
 * reads either the response or the exception back from the parameters after the call. One timeout
 * value from the parameters serves both connecting and reading. The connection is disconnected on
 * every path.
 */
package com.wellato.sdkcommons.Network.NetworkCore;

import android.annotation.SuppressLint;
import android.content.Context;

import com.wellato.sdkcommons.CommonUtility.KNYCommonConstants;
import com.wellato.sdkcommons.Exceptions.NetworkException;
import com.wellato.sdkcommons.Logger.KNYLoggerUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends the request of a KNYHttpServiceParameters with HttpURLConnection and stores the response,
 * whatever its status, or the NetworkException of the failure back into it.
 */
final class KNYHttpConnectionUtil {

    /**
     * Blocks until the whole response body has been read or a failure has been caught.
     */
    static void invokeHttpConnection(Context context, KNYHttpServiceParameters serviceParameters) {
        KNYHttpRequest request = serviceParameters.getRequest();
        HttpURLConnection connection = null;
        // Tells a timeout while connecting from one while waiting for the response.
        boolean connected = false;
        try {
            // openConnection only creates the connection object, and no traffic happens until
            // connect. The URL was already checked for syntax by the KNYHttpRequest constructor.
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // The same value bounds connecting and each wait for data, in milliseconds; for
            // example, 30000 allows 30 s to connect and then up to 30 s between reads.
            int timeout = serviceParameters.getConnectionTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (connection instanceof HttpsURLConnection && serviceParameters.canTrustAllCertificates()) {
                trustAllCertificates((HttpsURLConnection) connection);
            }
            // The method and the headers below must be set before connect, because
            // HttpURLConnection rejects these changes once connected; the enum names are the HTTP
            // verbs themselves.
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            // Without a body, doOutput stays false and no output stream is opened.
            connection.setDoOutput(body != null);
            connection.connect();
            // From here on, a SocketTimeoutException counts as a read timeout rather than a
            // connect timeout.
            connected = true;
            if (body != null) {
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body);
                outputStream.close();
            }
            int statusCode = connection.getResponseCode();
            // For a status of 400 or above, getInputStream throws, so the error stream is read
            // instead; it may be null, which readFully turns into an empty body. A 404 therefore
            // becomes a response with status 404, not an exception.
            InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            serviceParameters.setResponse(new KNYHttpResponse(statusCode, connection.getHeaderFields(),
                    readFully(inputStream)));
        } catch (SocketTimeoutException e) {
            // A timeout before connect gives 2034 with the connection timeout message; after
            // connect it gives 2030 with the socket timeout message.
            fail(serviceParameters, connected ? 2030 : 2034, connected
                    ? KNYNetworkErrorMessages.EM_NW_SOCKET_TIMEOUT : KNYNetworkErrorMessages.EM_NW_CONNECTION_TIMEOUT, e);
        } catch (UnknownHostException e) {
            // Each of these catches handles a subclass of IOException, so it must come before the
            // IOException catch, or that catch would take them with the generic message. Host and
            // connect failures share 2034.
            fail(serviceParameters, 2034, KNYNetworkErrorMessages.EM_NW_CANNOT_RESOLVE_HOST, e);
        } catch (ConnectException e) {
            fail(serviceParameters, 2034, KNYNetworkErrorMessages.EM_NW_CANNOT_CONNECT_TO_HOST, e);
        } catch (SSLException | GeneralSecurityException e) {
            fail(serviceParameters, 2030, KNYNetworkErrorMessages.EM_NW_SECURITY_ERROR, e);
        } catch (IOException e) {
            fail(serviceParameters, 2030, KNYNetworkErrorMessages.EM_NW_GENERIC_NETWORK_ERROR, e);
        } finally {
            // Null only when the URL or openConnection threw before a connection object existed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void fail(KNYHttpServiceParameters serviceParameters, int errorCode, String message, Exception cause) {
        // The error is logged with the cause's text, and the same text is placed in the exception
        // message as its details.
        KNYLoggerUtility.getSharedInstance().logError(message + " " + cause.toString());
        serviceParameters.setException(new NetworkException(errorCode, "SDKCommonsDomain",
                String.format(KNYCommonConstants.ERR_MESSAGE_WITH_DETAILS_FORMAT, message, cause.getMessage()), cause));
    }

    /**
     * An error status may come without a body, in which case the stream is null and the body empty.
     */
    private static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // If a read fails partway, the IOException propagates before close, and it reaches the
        // generic IOException catch in invokeHttpConnection.
        if (inputStream != null) {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            inputStream.close();
        }
        return bytes.toByteArray();
    }

    /**
     * Used only where the options allow all certificates: any certificate and host name is accepted.
     */
    @SuppressLint({"TrustAllX509TrustManager", "BadHostnameVerifier"})
    private static void trustAllCertificates(HttpsURLConnection connection) throws GeneralSecurityException {
        TrustManager[] trustAllManagers = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustAllManagers, null);
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        });
    }
}
