/*
 * Sends requests to a cloud storage and account service over HTTP and returns the response body as
 * a stream or as parsed JSON. Each endpoint is a COMMAND constant that holds its resolved path,
 * HTTP method and API version. requestJson wraps requestStream, and requestStream calls
 * performRequest, which builds the URL from ApiEndpoints.baseUrl and sends the call with the
 * shared authToken in the Mountbit-Auth header. For V2 commands, a 202 answer starts a polling
 * loop through getAsyncTaskResult, which follows 303 redirects and throws
 * AsyncTaskProcessedException while the task is still running. Status codes and response headers
 * are read back from the header map handed to the ApiClient calls.
 */
package com.evsatro.evsatro.work;

import com.evsatro.evsatro.App;
import com.evsatro.evsatro.tool.AnswerException;
import com.evsatro.evsatro.tool.ApiClient;
import com.evsatro.evsatro.tool.AppLog;
import com.evsatro.evsatro.tool.ClientException;
import com.evsatro.evsatro.tool.CommonUtils;
import com.evsatro.evsatro.tool.HttpException;
import com.evsatro.evsatro.tool.NetworkDisabledException;
import com.evsatro.evsatro.tool.NetworkException;
import com.evsatro.evsatro.tool.ResponseErrorException;
import com.evsatro.evsatro.tool.StringHttpEntity;
import com.evsatro.evsatro.tool.errors.AsyncTaskProcessedException;
import com.evsatro.evsatro.tool.errors.PasswordException;
import runtime.AppRuntime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudApi extends ApiClient {
    /**
     * Constants built with two arguments default to POST. A %s or %1$s/%2$s in a path is a format
     * slot that performRequest resolves with String.format.
     */
    public enum COMMAND {
        GET_VALUE("/api/{apiVersion}/accounts/get_value/", METHOD.GET, API_VERSION.V2),
        VALUE("/api/{apiVersion}/accounts/set_value/", API_VERSION.V2),

        DEVICES_REGISTER("/billing-api/0/devices/register/", API_VERSION.V1),
        ACCOUNTS_APPROVE("/api/{apiVersion}/accounts/approve/", METHOD.GET, API_VERSION.V2),
        ALBUMS_CREATE("/api/{apiVersion}/albums/create/", API_VERSION.V2),
        ALBUMS_ALBUM_ID_MAKE_PUBLIC("/api/{apiVersion}/albums/%s/make_public/", API_VERSION.V2),
        ALBUMS_ALBUM_ID_ADD_FILES("/api/{apiVersion}/albums/%s/add_files/", API_VERSION.V2),
        GET_ALBUMS_ALBUM_ID("/api/{apiVersion}/albums/%s/", METHOD.GET, API_VERSION.V2),
        GET_ALBUMS_ALBUM_ID_FILE_HASH("/api/{apiVersion}/albums/%1$s/%2$s/", METHOD.GET, API_VERSION.V2),
        GET_ALBUMS_ALBUM_ID_FILE_HASH_INFO("/api/{apiVersion}/albums/%1$s/%2$s/info/", METHOD.GET, API_VERSION.V2),
        DATETIME("/{apiVersion}/datetime/", METHOD.GET, API_VERSION.V2),
        MULTIPART_INIT("/{apiVersion}/cl_ch_initiate_multipart_upload/", API_VERSION.V2),
        RENEW("/0/renew/", API_VERSION.V1),
        GET_URL("/{apiVersion}/getter/", API_VERSION.V2),
        MULTIPART_SIGN("/{apiVersion}/upload_part_sign/", API_VERSION.V2),
        MULTIPART_DONE("/{apiVersion}/complete_multipart_upload_sign/", API_VERSION.V2),
        MULTIPART_ABORT("/{apiVersion}/abort_multipart_upload/", API_VERSION.V2),
        MULTIPART_LIST("/{apiVersion}/list_parts/", API_VERSION.V2),
        GET_PREVIEW("/{apiVersion}/cl_ch_get_preview/", API_VERSION.V2),
        PUBLISH("/{apiVersion}/cl_ch_publish_files/", API_VERSION.V2),
        GET_SHARES_COLLABORATORS("/api/{apiVersion}/shares/collaborators/", METHOD.GET, API_VERSION.V2),
        SHARES_ADD("/api/{apiVersion}/shares/add/", API_VERSION.V2),

        RECOVER_PASSWORD("/api/{apiVersion}/accounts/recover_lost_password/", API_VERSION.V2),
        REGISTER("/api/{apiVersion}/accounts/create/", API_VERSION.V2),
        LOGIN("/api/{apiVersion}/accounts/login/", API_VERSION.V2),
        OAUTH_URL("/api/{apiVersion}/accounts/oauth_url/", API_VERSION.V2),
        GOOGLE_OAUTH_URL("/api/{apiVersion}/accounts/google_url/", API_VERSION.V2),
        SSO_OAUTH_URL("/api/{apiVersion}/sso/tickets/", API_VERSION.V2),
        ACCEPT_OFFER("/api/{apiVersion}/accounts/accept_offer/", API_VERSION.V2),
        DECLINE_OFFER("/api/{apiVersion}/accounts/decline_offer/", API_VERSION.V2),
        OAUTH_CONFIRM("/api/{apiVersion}/accounts/oauth_confirm/", API_VERSION.V2),
        GOOGLE_OAUTH_CONFIRM("/api/{apiVersion}/accounts/google_confirm/", API_VERSION.V2),
        FACEBOOK_OAUTH_CONFIRM("/api/{apiVersion}/accounts/facebook_confirm/", API_VERSION.V2),
        LOGOUT("/api/{apiVersion}/accounts/logout/", API_VERSION.V2),
        GET_ACCOUNT("/api/{apiVersion}/accounts/get/", METHOD.GET, API_VERSION.V2),
        GET_NOTICES("/billing-api/1/notices/", METHOD.GET, API_VERSION.V1),
        NOTICES_ENABLE("/billing-api/1/notices/enable/", API_VERSION.V1),
        NOTICES_DISABLE("/billing-api/1/notices/disable/", API_VERSION.V1),
        CHANGE_ACCOUNT("/api/{apiVersion}/accounts/change_profile/", API_VERSION.V2),
        GENERATE_LOGIN_KEY("/api/{apiVersion}/accounts/generate_login_key/", API_VERSION.V2),
        LOGIN_BY_KEY("/api/{apiVersion}/accounts/login_by_key/", API_VERSION.V2),
        ADD_EMAIL("/api/{apiVersion}/accounts/add_email/", API_VERSION.V2),
        ADD_PHONE("/api/{apiVersion}/accounts/add_phone/", API_VERSION.V2),

        LIST_CHANNEL("/api/{apiVersion}/metadata/", METHOD.GET, API_VERSION.V2),
        POST_URL("/api/{apiVersion}/files/create/", API_VERSION.V2),
        LOADED("/api/{apiVersion}/files/confirm/", API_VERSION.V2),
        DOWNLOAD_EXTRA("/api/{apiVersion}/files/download_extra/", METHOD.GET, API_VERSION.V2),
        DOWNLOAD_FILE("/api/{apiVersion}/files/get/", METHOD.GET, API_VERSION.V2),
        REMOVE("/api/{apiVersion}/fileops/delete/", API_VERSION.V2),
        REMOVE_MULTI("/api/{apiVersion}/fileops/multi/delete/", API_VERSION.V2),
        RENAME_FILE("/api/{apiVersion}/fileops/rename/", API_VERSION.V2),
        CREATE_FOLDER("/api/{apiVersion}/fileops/folder_create/", API_VERSION.V2),
        COPY("/api/{apiVersion}/fileops/copy/", API_VERSION.V2),
        VERSION("/api/{apiVersion}/soft/get_version/", METHOD.GET, API_VERSION.V2),
        MOVE("/api/2/fileops/move/", API_VERSION.V2),


        SHARE("/api/{apiVersion}/links/create/", API_VERSION.V2),
        GET_SHARED_URL("/api/{apiVersion}/links/get/", METHOD.GET, API_VERSION.V2),
        DELETE_LINK("/api/{apiVersion}/links/delete/", API_VERSION.V2),

        SUBSCRIPTION_CONFIRM("/billing-api/0/subscriptions/confirm/", API_VERSION.V1),
        SEND_FEEDBACK("/api/{apiVersion}/accounts/feedback/", API_VERSION.V2),
        MULTIPART_CREATE_PART("/api/{apiVersion}/files/create_part/", API_VERSION.V2),
        BACKENDS("/api/v1/backends/", METHOD.GET, API_VERSION.V1),
        PROVISIONING_ALL_SUBSCRIPTIONS("/provisioning-api/0/google/subscriptions", METHOD.GET, API_VERSION.V1),
        PROVISIONING_USER_SUBSCRIPTIONS("/provisioning-api/0/users/%s/google_purchases", METHOD.GET, API_VERSION.V1),
        PROVISIONING_SUBSCRIPTION_CONFIRM("/provisioning-api/0/users/%s/google_purchases", API_VERSION.V1),
        PROVISIONING_USER_ORDERS("/provisioning-api/0/users/%s/orders/", METHOD.GET, API_VERSION.V1),
        SEARCH("/api/{apiVersion}/files/search/", METHOD.GET, API_VERSION.V2),

        PUSH_REGISTER("/api/{apiVersion}/users/%1$s/push_subscriptions/%2$s/", METHOD.PUT, API_VERSION.V2),

        FAQ_SUBSCRIPTIONS("/faq/android-client/%1$s/#c-subscriptions", METHOD.GET, API_VERSION.V2),

        TRANSFER("/api/{apiVersion}/keyvalue/android_transfer/", METHOD.GET, API_VERSION.V2),
        INDIHOME_ACCOUNT("/api/{apiVersion}/keyvalue/android_indihome_account/", METHOD.GET, API_VERSION.V2);
        /**
         * Already resolved by the constructor, so no constant keeps the {apiVersion} placeholder
         * at runtime.
         */
        public final String path;
        public final METHOD httpMethod;
        /**
         * Chooses the routing in requestStream: V2 commands go through the 202/polling path, and
         * V1 commands are sent once. It does not decide the number written into the path.
         */
        public final API_VERSION apiVersion;


        COMMAND(String path, API_VERSION apiVersion) {
            this(path, METHOD.POST, apiVersion);
        }

        COMMAND(String path, METHOD httpMethod, API_VERSION apiVersion) {
            // The number substituted is always 2, whatever apiVersion says. For example,
            // "/api/{apiVersion}/accounts/login/" becomes "/api/2/accounts/login/", while V1 paths
            // such as "/billing-api/0/devices/register/" carry no placeholder and stay unchanged.
            this.path = path.replace("{apiVersion}", Long.toString(2)).replace("{androidSubscriptions}", "android_subscriptions_v4");
            this.httpMethod = httpMethod;
            this.apiVersion = apiVersion;
        }

        @Override
        public String toString() {
            // Returns the resolved path rather than the constant name, so string concatenation or
            // logging of a command shows its URL path.
            return this.path;
        }

    }

    public enum API_VERSION {
        V1, V2
    }

    public enum METHOD {
        GET, POST, DELETE, PUT
    }

    public interface ApiEndpoints {
        /**
         * An interface constant, so it is read once when ApiEndpoints is first touched (in
         * performRequest's URL build) and never refreshed after that.
         */
        String baseUrl = AppRuntime.getBaseUrl();
        // Only present to run the runtime initialisation when this holder is first loaded.
        boolean started = start();

        static boolean start() {
            AppRuntime.init();
            return true;
        }
    }

    /**
     * Per-request options. As a non-static inner class it must be created through a CloudApi
     * instance, as requestJson does. requestStream may switch asyncEnabled on, so one object
     * should not be reused across commands of different versions.
     */
    public final class RequestFlags {
        public boolean authenticated = false;
        public boolean asyncEnabled = false;

        public RequestFlags(boolean authenticated) {
            this.authenticated = authenticated;
        }
    }

    public static CloudApi instance;
    /**
     * Stays null until a caller sets it. performRequest sends it only when flags.authenticated is
     * true, but getAsyncTaskResult sends it on every poll.
     */
    public String authToken = null;

    /**
     * Makes one poll of a server-side task at location and returns its body, or null when there is
     * no entity, no content or no Status-Code header. While the task is still running it throws
     * AsyncTaskProcessedException, and requestStream treats that as a signal to wait and poll
     * again.
     */
    public final InputStream getAsyncTaskResult(CloudApi.COMMAND command, String location, String requestId) throws NetworkException, HttpException, AsyncTaskProcessedException, PasswordException {
        InputStream inputStream = null;
        HashMap<String, String> headers = new HashMap<String, String>();
        // Every poll carries the token, even when the request that started the task was sent
        // without it.
        headers.put("Mountbit-Auth", this.authToken);

        if (!ApiClient.isNetworkAvailable()) throw new NetworkDisabledException();

        try {
            AppLog.logInfo("CloudApi", "GetAsyncTaskResult> id: " + requestId);

            StringHttpEntity entity = ApiClient.get(location, headers);
            // A null result ends requestStream's loop as a finished task, and requestStream
            // returns that null to its caller.
            if (entity == null) return null;

            if (headers.containsKey("Status-Code")) {
                // A non-numeric Status-Code value throws an unchecked NumberFormatException out of
                // this method.
                int code = Integer.valueOf(headers.get("Status-Code"));

                // Follow the redirect to the finished task's result
                if (code == 303) {
                    // Each hop gets a fresh header map and there is no limit on the number of
                    // hops, so a redirect chain is followed until it stops redirecting.
                    return getAsyncTaskResult(command, headers.get("Location"), requestId);
                }

                InputStream istream = null;
                byte[] bytes;
                ByteArrayOutputStream bufOs = new ByteArrayOutputStream();

                try {
                    istream = entity.getContent();
                } catch (IOException iex) {
                    iex.printStackTrace();
                    throw new NetworkException("IO Exception", iex);
                }

                if (istream == null) return null;

                try {
                    // The whole body is buffered in memory so it can be read twice: once to check
                    // for progress, and once more by the caller.
                    IOUtils.copy(istream, bufOs);
                    bytes = bufOs.toByteArray();

                } catch (IOException e) {
                    bytes = null;
                    e.printStackTrace();
                    throw new NetworkException("IO Exception", e);
                }

                istream = bytes != null ? new ByteArrayInputStream(bytes) : null;

                // Only 200 answers are checked for a progress report. Bodies with any other status
                // code are returned as they are.
                if (code == 200) {
                    final String answer = CommonUtils.readStream(istream);

                    if (answer != null && answer.length() > 0) {
                        try {
                            final JSONObject json = new JSONObject(answer);

                            // A progress report means the task is still running
                            if (json.has("progress") && json.has("state")) {
                                // Only JSONException is caught here, so this escapes to
                                // requestStream. For example, a body of
                                // {"progress":40,"state":"running"} triggers it, while a body with
                                // only "state" does not.
                                throw new AsyncTaskProcessedException("AsyncTask> worked. Id: " + requestId);
                            }
                        } catch (final JSONException ex) {
                            // A 200 body that is not JSON is logged and still returned to the
                            // caller as the task result.
                            AppLog.logException("CloudApi", "GetAsyncTaskResult> error: " + ex.getMessage(), ex);
                        }
                    }
                }

                // A new stream over the same bytes is needed because readStream has already
                // consumed the first one.
                inputStream = bytes != null? new ByteArrayInputStream(bytes) : null;
            }
        } catch (final HttpException ex) {
            if (command.path != null) {
                HttpException.mapHolder.getClass();
            }

            // The HttpException reaches the caller unchanged.
            throw ex;
        }

        return inputStream;
    }

    /**
     * Returns null when no stream comes back, when the body is empty, when the body is the literal
     * "OK", or after the logout described below. Any other body that is not JSON raises
     * AnswerException.
     */
    public final JSONObject requestJson(CloudApi.COMMAND command, HashMap<String, String> requestParams, boolean authenticated) throws ClientException, NetworkException, HttpException, AnswerException, ResponseErrorException {
        // With authenticated false, the first request goes without the token, although any polls
        // of a resulting task still send it.
        CloudApi.RequestFlags flags = new CloudApi.RequestFlags(authenticated);

        InputStream stream;
        JSONObject json = null;

        try {
            stream = requestStream(command, requestParams, flags);
        } catch (final PasswordException e) {
            e.printStackTrace();
            // With no stored session, the password error reaches the caller. Otherwise the
            // session was refused, so the app logs out to sign in again, and this call returns
            // null.
            if (Prefs.getToken() == null) throw e;
            App.instance.logOut();
            stream = null;
        } catch (final HttpException e) {
            e.printStackTrace();
            // HTTP errors are logged and passed on unchanged. Only password errors get the session
            // handling above.
            throw e;
        }

        if (stream != null) {
            final String answer = CommonUtils.readStream(stream);

            if (answer != null && answer.length() > 0) {
                try {
                    json = new JSONObject(answer);
                } catch (final JSONException ex) {
                    // For example, "OK" leaves json null, while "Error" becomes an AnswerException
                    // wrapping the parse failure.
                    if (!answer.equals("OK")) throw new AnswerException(ex);
                }
            }
        }

        return json;
    }

    /**
     * Returns the body of the command's response. For an asynchronous V2 task, it returns the body
     * of the finished task instead of the 202 answer. A null command or path gives null without
     * any network call.
     */
    public final InputStream requestStream(CloudApi.COMMAND command, HashMap<String, String> requestParams, CloudApi.RequestFlags flags) throws ClientException, NetworkException, HttpException, AnswerException, ResponseErrorException {
        if (command == null || command.path == null) return null;

        if (command.apiVersion == CloudApi.API_VERSION.V2) {
            // V2 commands always take the async path whatever the caller passed. V1 commands keep
            // the caller's flag, and requestJson leaves that flag false.
            flags.asyncEnabled = true;
        }

        // With null headers, performRequest creates its own map, so no Status-Code is seen here
        // and a 202 body is returned as is.
        if (!flags.asyncEnabled) return performRequest(command, requestParams, null, flags);
        else {
            final HashMap<String, String> headers = new HashMap<>();
            InputStream inputStream = performRequest(command, requestParams, headers, flags);

            // 202 Accepted: the server runs the request as a task; poll it every two seconds until done
            if (headers.containsKey("Status-Code")) if (Integer.valueOf(headers.get("Status-Code")) == 202) {
                // The request id is used only in log messages. Polling goes to the Location URL.
                final String requestId = headers.get("Mountbit-Request-Id");
                final String location = headers.get("Location");

                boolean askMore = true;

                // The loop has no attempt limit. It ends when a poll returns, or throws anything
                // other than AsyncTaskProcessedException. For example, a task that finishes after
                // 5 seconds is polled at about 2 s and 4 s (both still running) and returns on the
                // third poll at about 6 s.
                while (askMore) {
                    askMore = false;
                    try {
                        Thread.sleep(2000);
                        try {
                            inputStream = getAsyncTaskResult(command, location, requestId);
                            AppLog.logInfo("CloudApi", "AsyncTask> completed. Id: " + requestId);
                        } catch (final AsyncTaskProcessedException e) {
                            askMore = true;
                        }
                    } catch (final InterruptedException e) {
                        AppLog.logException("CloudApi", "AsyncTask> interrupted. Id: " + requestId + ". ", e);
                        // Restores the thread's interrupt flag before turning the interruption
                        // into a NetworkException.
                        Thread.currentThread().interrupt();
                        throw new NetworkException("Interrupted", e);
                    }
                }
            }
            // Without a 202 this is the first response body. After polling it is the last poll's
            // result, which may be null.
            return inputStream;
        }
    }

    /**
     * Synchronized on the instance, so calls through one CloudApi are sent one at a time. The
     * polls in getAsyncTaskResult do not go through this method and are not covered by this lock.
     */
    public final synchronized InputStream performRequest(CloudApi.COMMAND mountbitCommands, HashMap<String, String> requestParams, Map<String, String> headers, CloudApi.RequestFlags flags) throws NetworkException, ResponseErrorException {
        if (mountbitCommands == null) return null;

        String path = mountbitCommands.path;
        if (path == null) return null;

        final CloudApi.METHOD method = mountbitCommands.httpMethod;

        if (path.contains("%")) {
            path = String.format(path, (Object[])null);
        }
        if (!ApiClient.isNetworkAvailable()) throw new NetworkDisabledException();

        try {
            // The map is passed on to ApiClient, and requestStream reads Status-Code, Location and
            // Mountbit-Request-Id from the same map after this method returns.
            if (headers == null) headers = new HashMap<>();
            if (flags.authenticated) {
                headers.put("Mountbit-Auth", this.authToken);
            }

            // The same encoded string is used either as the form body or as the URL query,
            // depending on the method.
            String query = CommonUtils.buildQueryString(requestParams);
            StringHttpEntity httpEntity;
            final String url = ApiEndpoints.baseUrl + path;


            // Only POST sends a body. GET, PUT and DELETE commands all go through ApiClient.get.
            if (method == METHOD.POST) {
                httpEntity = ApiClient.postForm(headers, url, query);
            } else {
                // If buildQueryString gives "a=1", the GET goes to the URL plus "?a=1". An empty
                // or null query sends the bare URL.
                if (query != null && query.length() > 0) httpEntity = ApiClient.get(url + "?" + query, headers);
                else httpEntity = ApiClient.get(url, headers);
            }

            // A missing entity gives null, which requestStream and requestJson pass on as an empty
            // result.
            if (httpEntity == null) return null;

            return httpEntity.getContent();

        } catch (final NetworkException ex) {
            // NetworkException and its subclasses from ApiClient pass through. IO and state errors
            // are wrapped, so callers only have to handle NetworkException.
            ex.printStackTrace();
            throw ex;
        } catch (final IllegalStateException e) {
            throw new NetworkException("IO State Exception", e);
        } catch (final IOException e) {
            throw new NetworkException("IO Exception", e);
        }
    }
}
