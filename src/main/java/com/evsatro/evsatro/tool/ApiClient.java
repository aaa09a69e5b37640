/*
 * Builds OkHttp requests from a header map and an optional Apache StringEntity, sends them
 * synchronously through the shared static client, and wraps the response text in a
 * StringHttpEntity. buildRequest makes a GET when there is no entity and a POST with a JSON or
 * form body when there is one. get and executeRequest each log the request, execute it, read the
 * whole body and pass it to checkResponse, which logs the status and turns 401 into a
 * PasswordException. Other failures are mapped to NetworkException by exception type, except
 * SSLException, which goes to App.Companion.onOperationFailed and leaves the method returning
 * null.
 */
package com.evsatro.evsatro.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Build;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.errors.PasswordException;
import com.evsatro.cloudikelog.Logger;
import com.telkomsigma.mobilecloudbisnis.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApiClient {

    /**
     * Shared by get and executeRequest but never assigned in this class, so it has to be set
     * before the first request or newCall throws NullPointerException.
     */
    public static OkHttpClient client;
    /**
     * buildRequest does not read this field; its local userAgent, taken from
     * CommonUtils.getUserAgent, shadows it.
     */
    public static final String userAgent = "Android " + Build.VERSION.RELEASE + " (" + Build.MODEL + ")";
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * headers must be non-null because its key set is iterated. A null entity gives a GET with no
     * body; any other entity gives a POST whose content is read fully as UTF-8.
     */
    public static Request buildRequest(String url, Map<String, String> headers, StringEntity entity) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        Headers.Builder headersBuilder = new Headers.Builder();
        // The User-Agent is added before the caller's headers, and Headers.Builder.add appends, so
        // a caller's own User-Agent key produces a second value rather than replacing this one.
        final String userAgent = CommonUtils.getUserAgent();
        if (userAgent != null && !userAgent.isEmpty()) {
            headersBuilder.add("User-Agent", userAgent);
        }
        for (String key : headers.keySet()) {
            // Entries with a null value are skipped instead of being sent as empty headers.
            if (headers.get(key) != null) {
                headersBuilder.add(key, headers.get(key));
            }
        }

        // The entity's Content-Type and Content-Encoding are copied only when both the header name
        // and value are non-empty.
        if (entity != null) {
            Header contentTypeHeader = entity.getContentType();
            if (contentTypeHeader != null) {
                String name = contentTypeHeader.getName();
                String value = contentTypeHeader.getValue();
                if (name != null && !name.isEmpty()) {
                    if (value != null && !value.isEmpty()) {
                        headersBuilder.add(name, value);
                    }
                }
            }

            Header contentEncodingHeader = entity.getContentEncoding();
            if (contentEncodingHeader != null) {
                String name = contentEncodingHeader.getName();
                String value = contentEncodingHeader.getValue();
                if (name != null && !name.isEmpty()) {
                    if (value != null && !value.isEmpty()) {
                        headersBuilder.add(name, value);
                    }
                }
            }

            String body = IOUtils.toString(entity.getContent(), "UTF-8");
            RequestBody requestBody;

            // Only the exact value "application/json" selects a JSON body; "application/json;
            // charset=utf-8" or the form content type from postForm falls into the form branch.
            if (contentTypeHeader != null
                    && contentTypeHeader.getValue() != null
                    && contentTypeHeader.getValue().equals("application/json")) {
                requestBody = RequestBody.create(jsonMediaType, body);
            } else {
                // Form body: split the URL-encoded "name=value&..." pairs and canonicalize each part
                FormBody.Builder form = new FormBody.Builder();
                // Worked case: "a=1&b=&c" gives parts "a=1", "b=", "c". "b=".split("=") is just
                // ["b"] because Java drops trailing empty strings, so only a=1 is kept; "t=x=y"
                // keeps t=x. addEncoded keeps any existing percent-encoding as it is.
                String[] parts = body.split("&");
                for (String part : parts) {
                    String[] nameAndValue = part.split("=");
                    if (nameAndValue.length > 1) {
                        if (!nameAndValue[0].isEmpty() && !nameAndValue[1].isEmpty()) {
                            form.addEncoded(nameAndValue[0], nameAndValue[1]);
                        }
                    }
                }
                requestBody = form.build();
            }
            builder.method("POST", requestBody);
        } else {
            builder.method("GET", null);
        }

        // The headers gathered in headersBuilder replace the request builder's headers. Any header
        // added after this point would not reach the request.
        builder.headers(headersBuilder.build());
        return builder.build();
    }

    /**
     * Runs a GET through buildRequest with a null entity, so headers must be non-null. A 401
     * escapes as PasswordException because it is not caught here.
     */
    @SuppressWarnings("ConstantConditions")
    public static StringHttpEntity get(String url, Map<String, String> headers) throws NetworkException, PasswordException {
        try {
            Request request = buildRequest(url, headers, null);
            logRequest(headers, request);
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            // string() reads the body to the end, so content holds the full response text, or null
            // if there is no body.
            String content = responseBody != null ? responseBody.string() : null;
            checkResponse(content, response);

            return new StringHttpEntity(content);
        } catch (ParseException e) {
            throw new NetworkException("Web parse error", e);
        } catch (IllegalStateException e) {
            throw new NetworkException("Network is not available", e);
        } catch (ClientProtocolException e) {
            throw new NetworkException("Protocol error", e);
        } catch (UnknownHostException e) {
            throw new NetworkException("Unknown host", e);
        } catch (SSLException e) {
            // The SSL failure is reported, not rethrown, so control reaches the final return and
            // callers receive null.
            App.Companion.onOperationFailed(e, "get", null, true);
        } catch (IOException e) {
            throw new NetworkException("Network error", e);
        }
        return null;
    }

    /**
     * Logs one line per response, for example "RESPONSE> status:500 <body text>" for an error with
     * a body, or "RESPONSE> status:200 | type:<content type>" otherwise.
     */
    public static void checkResponse(String content, Response response) throws PasswordException {
        StringBuilder message = new StringBuilder();

        message.append("RESPONSE> ");
        message.append("status:").append(response.code());

        if (response.code() != 200 && content != null && !content.isEmpty()) {
            message.append(" ").append(content);
        } else if (response.body() != null && response.body().contentType() != null) {
            message.append(" | type:").append(response.body().contentType().toString());
        }

        AppLog.logInfo("CLOUD_API", message.toString());

        // Only 401 throws; every other status, including 4xx and 5xx, returns normally and its
        // content reaches the caller.
        if (response.code() == 401) {
            throw new PasswordException(KUtilsKt.getFormattedString(R.string.l_notification_invalidLoginOrPassword));
        }
    }

    /**
     * On Android Q and later a network counts only if it has cellular, Wi-Fi or Ethernet
     * transport; earlier versions use NetworkInfo.isConnected. Any exception, such as a missing
     * permission, yields false.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) App.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network nw = cm.getActiveNetwork();
                NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);
                return actNw != null && (
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || actNw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            } else {
                NetworkInfo nwInfo = cm.getActiveNetworkInfo();
                return nwInfo != null && nwInfo.isConnected();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Logs method and URL at debug level plus only the key set of headers, for example "POST:
     * <url> HEADERS: [Authorization]".
     */
    public static void logRequest(Map<String, String> headers, Request request) {
        StringBuilder message = new StringBuilder();
        message.append(request.method()).append(": ").append(request.url());
        if (headers != null && headers.size() > 0) {
            // Only header names are logged so credentials never reach the log
            message.append(" HEADERS: ").append(headers.keySet().toString());
        }
        Logger.main().d("CLOUD_API", message.toString());
    }

    @SuppressWarnings("deprecation")
    public static StringHttpEntity postForm(Map<String, String> headers, String url, String data) throws NetworkException, IOException, PasswordException {
        try {
            StringEntity entity = null;
            if (data != null) {
                entity = new StringEntity(data, "UTF-8");
                entity.setContentType(URLEncodedUtils.CONTENT_TYPE);
            }
            Request request = buildRequest(url, headers, entity);
            // IOException from reading the entity in buildRequest is not caught here and
            // propagates, as the signature declares.
            return executeRequest(headers, request);
        } catch (UnsupportedEncodingException e) {
            throw new NetworkException("Unsupported string encoding", e);
        } catch (IllegalStateException e) {
            throw new NetworkException("Network error", e);
        }
    }

    @SuppressWarnings("ConstantConditions")
    public static StringHttpEntity executeRequest(Map<String, String> headers, Request request) throws NetworkException, PasswordException {
        try {
            logRequest(headers, request);
            Response response = client.newCall(request).execute();
            ResponseBody responseBody = response.body();
            String content = responseBody != null ? responseBody.string() : null;
            checkResponse(content, response);
            return new StringHttpEntity(content);
        } catch (ParseException e) {
            throw new NetworkException("Web parse error", e);
        } catch (IllegalStateException e) {
            throw new NetworkException("Network is not available", e);
        } catch (ClientProtocolException e) {
            throw new NetworkException("Protocol error", e);
        } catch (UnknownHostException e) {
            throw new NetworkException("Unknown host", e);
        } catch (SSLException e) {
            App.Companion.onOperationFailed(e, "post", null, true);
        } catch (IOException e) {
            throw new NetworkException("Network error", e);
        }
        return null;
    }

}
