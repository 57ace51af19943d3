package com.zentetix.miacore.attendances;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.attendances.data.AttendanceData;
import com.zentetix.miacore.attendances.data.ServiceInfo;
import com.zentetix.miacore.attendances.errors.AttendancesServiceBadCredentialsError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceInvalidDataError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNetworkUnreachableError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNotFoundError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceUnauthorizedError;
import com.zentetix.miacore.attendances.listeners.RegistrationPushListener;
import com.zentetix.miacore.attendances.listeners.ServiceStartedListener;
import com.zentetix.miacore.attendances.listeners.StateChangedListener;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event attendances: reads events and tickets from the attendances API, and registers attendances
 * (e.g. a ticket scanned at the entrance).
 *
 * Reads (call) keep a copy of each answer on the device and, when the server cannot be reached,
 * answer from it; a search text (AttendanceData.query) filters the "data" rows of the answer.
 * Registrations (push) go out in order through the endpoint, method and headers set by the
 * registrar; one that cannot be sent waits on the device and is sent again later, so a gate keeps
 * working offline. Errors reach the callers as the errors.* types. Listeners are told on the main
 * thread.
 */
public class MIAAttendancesService {

    private static final String PREFERENCES = "mia_attendances";
    private static final String KEY_PENDING = "pending";
    private static final String CACHE_PREFIX = "cache_";
    private static final long RETRY_DELAY_MS = 30000;

    private static MIAAttendancesService instance;

    private final SharedPreferences preferences;
    private final RequestQueue requestQueue;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private String endpoint;
    private Method method = Method.GET;
    private JSONObject headers = new JSONObject();

    private final ServiceInfo info = new ServiceInfo();
    private final List<StateChangedListener> stateListeners = new ArrayList<>();
    private final List<Pending> pending = new ArrayList<>();
    private boolean sending = false;

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            sendNext();
        }
    };

    private static class Pending {
        final JSONObject attendance;
        RegistrationPushListener listener;

        Pending(JSONObject attendance, RegistrationPushListener listener) {
            this.attendance = attendance;
            this.listener = listener;
        }
    }

    private MIAAttendancesService(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.requestQueue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "mia_attendances_volley"), 1024 * 1024), new BasicNetwork(new HurlStack()));
        this.requestQueue.start();
        loadPending();
    }

    public static synchronized boolean isServiceRunning() {
        return instance != null;
    }

    /**
     * null until startService has run.
     */
    public static synchronized MIAAttendancesService getService() {
        return instance;
    }

    /**
     * Starts the service once for the process; registrations left from an earlier run are sent as
     * soon as an endpoint is set. The listener, which may be null, is told at once.
     */
    public static void startService(Context context, ServiceStartedListener listener) {
        boolean started;
        synchronized (MIAAttendancesService.class) {
            try {
                if (instance == null) {
                    instance = new MIAAttendancesService(context.getApplicationContext());
                }
                started = true;
            } catch (Exception e) {
                e.printStackTrace();
                started = false;
            }
        }
        if (listener != null) {
            if (started) {
                listener.onStartSuccess();
            } else {
                listener.onStartError();
            }
        }
    }

    /**
     * The URL registrations are sent to.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        sendNext();
    }

    /**
     * The HTTP method of registrations, by name in any case; an unknown name keeps the current one.
     */
    public void setMethod(String name) {
        if (name == null) {
            return;
        }
        for (Method m : Method.values()) {
            if (m.name().equalsIgnoreCase(name.trim())) {
                this.method = m;
            }
        }
    }

    /**
     * The headers of registrations (resolved by the caller). New headers let a sync refused for
     * its credentials start again.
     */
    public void setHeaders(JSONObject headers) {
        this.headers = headers != null ? headers : new JSONObject();
        if (info.getState() == ServiceInfo.State.FATAL) {
            setState(ServiceInfo.State.IDLE);
        }
        sendNext();
    }

    /**
     * The listener is told the current state at once, then each change.
     */
    public void addStateListener(final StateChangedListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (stateListeners) {
            if (!stateListeners.contains(listener)) {
                stateListeners.add(listener);
            }
        }
        final ServiceInfo.State state = info.getState();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onChanged(state);
            }
        });
    }

    public void removeStateListener(StateChangedListener listener) {
        synchronized (stateListeners) {
            stateListeners.remove(listener);
        }
    }

    /**
     * Registers an attendance (a JSON object, its text, or a map). It is sent after those waiting.
     * The listener hears onPushedCorrectly once the server accepted it, or once it is kept on the
     * device because the server cannot be reached; onPushedWithError when it is not JSON, when the
     * server refuses it, or when the server refuses the credentials.
     */
    public void push(Object attendance, RegistrationPushListener listener) {
        JSONObject data = toJSONObject(attendance);
        if (data == null) {
            if (listener != null) {
                listener.onPushedWithError();
            }
            return;
        }
        synchronized (pending) {
            pending.add(new Pending(data, listener));
            savePending();
        }
        sendNext();
    }

    /**
     * Reads from the attendances API. The response gets the {code, headers, body} answer (its
     * "data" rows filtered by data's query), or, when the server cannot be reached, the stored copy
     * of the same resource; otherwise an errors.* error (null for an unexpected failure).
     */
    public void call(final AttendanceData data, Method method, String encoding, String url, Object headers, Object body, Object query, final Response response) {
        if (method == null || url == null) {
            if (response != null) {
                response.onError(new AttendancesServiceInvalidDataError("no method or url for " + url));
            }
            return;
        }
        requestQueue.add(new Request(method.getValue(), encoding, url, null, headers, body, query, new Response() {
            @Override
            public void onSuccess(Object object) {
                if (data != null && object != null) {
                    preferences.edit().putString(CACHE_PREFIX + data.getCacheKey(), object.toString()).apply();
                }
                if (response != null) {
                    response.onSuccess(filter(object, data));
                }
            }

            @Override
            public void onError(Object error) {
                Object decoded = decodeError(error);
                if ((decoded == null || decoded instanceof AttendancesServiceNetworkUnreachableError) && data != null) {
                    String cached = preferences.getString(CACHE_PREFIX + data.getCacheKey(), null);
                    if (cached != null) {
                        try {
                            if (response != null) {
                                response.onSuccess(filter(new JSONObject(cached), data));
                            }
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (response != null) {
                    response.onError(decoded);
                }
            }
        }));
    }

    /**
     * Sends the first waiting registration, unless one is on its way, none waits, or sending is
     * blocked (no endpoint, refused credentials).
     */
    private void sendNext() {
        final Pending next;
        synchronized (pending) {
            if (sending) {
                return;
            }
            if (pending.isEmpty()) {
                setState(ServiceInfo.State.IDLE);
                return;
            }
            if (endpoint == null || endpoint.length() == 0) {
                setState(ServiceInfo.State.STOPPED);
                return;
            }
            if (info.getState() == ServiceInfo.State.FATAL) {
                return;
            }
            sending = true;
            next = pending.get(0);
        }
        mainHandler.removeCallbacks(retry);
        setState(ServiceInfo.State.RUNNING);
        boolean asQuery = method == Method.GET || method == Method.DELETE || method == Method.HEAD;
        requestQueue.add(new Request(method.getValue(), null, endpoint, null, headers,
                asQuery ? null : next.attendance, asQuery ? next.attendance : null, new Response() {
            @Override
            public void onSuccess(Object data) {
                done(next, true, true);
                sendNext();
            }

            @Override
            public void onError(Object error) {
                Object decoded = decodeError(error);
                if (decoded == null || decoded instanceof AttendancesServiceNetworkUnreachableError
                        || (decoded instanceof JSONObject && ((JSONObject) decoded).optInt("code", 0) >= 500)) {
                    // kept for later: the registration is safe on the device
                    tell(next, true);
                    synchronized (pending) {
                        sending = false;
                    }
                    setState(ServiceInfo.State.PAUSED);
                    mainHandler.postDelayed(retry, RETRY_DELAY_MS);
                } else if (decoded instanceof AttendancesServiceUnauthorizedError || decoded instanceof AttendancesServiceBadCredentialsError) {
                    tell(next, false);
                    synchronized (pending) {
                        sending = false;
                    }
                    setState(ServiceInfo.State.FATAL);
                } else {
                    // refused by the server: sending it again would not change the answer
                    done(next, true, false);
                    sendNext();
                }
            }
        }));
    }

    private void done(Pending item, boolean remove, boolean accepted) {
        synchronized (pending) {
            if (remove) {
                pending.remove(item);
                savePending();
            }
            sending = false;
        }
        tell(item, accepted);
    }

    /**
     * Each registration's listener hears one outcome only.
     */
    private void tell(Pending item, boolean accepted) {
        RegistrationPushListener listener = item.listener;
        item.listener = null;
        if (listener == null) {
            return;
        }
        if (accepted) {
            listener.onPushedCorrectly();
        } else {
            listener.onPushedWithError();
        }
    }

    private void setState(final ServiceInfo.State state) {
        synchronized (pending) {
            info.setPending(pending.size());
        }
        if (info.getState() == state) {
            return;
        }
        info.setState(state);
        Logger.onChannel(Channel.DEBUG, "# ATTENDANCES SYNC : " + state + " (" + info.getPending() + " waiting)");
        final List<StateChangedListener> listeners;
        synchronized (stateListeners) {
            listeners = new ArrayList<>(stateListeners);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StateChangedListener listener : listeners) {
                    listener.onChanged(state);
                }
            }
        });
    }

    /**
     * The error types of the answer's HTTP code; the answer itself for another code, null for a
     * failure without an answer other than a missing connection.
     */
    static Object decodeError(Object error) {
        if (error instanceof NoConnectionError) {
            return new AttendancesServiceNetworkUnreachableError(String.valueOf(((NoConnectionError) error).getMessage()));
        }
        if (error instanceof JSONObject) {
            int code = ((JSONObject) error).optInt("code", 0);
            String message = "HTTP " + code;
            switch (code) {
                case 400:
                case 409:
                case 422:
                    return new AttendancesServiceInvalidDataError(message);
                case 401:
                    return new AttendancesServiceUnauthorizedError(message);
                case 403:
                    return new AttendancesServiceBadCredentialsError(message);
                case 404:
                    return new AttendancesServiceNotFoundError(message);
                default:
                    return error;
            }
        }
        return null;
    }

    /**
     * With a query, a copy of the answer whose body "data" rows are only those with a value that
     * contains the query (any case); otherwise the answer itself.
     */
    static Object filter(Object answer, AttendanceData data) {
        if (data == null || data.getQuery() == null || data.getQuery().trim().length() == 0 || !(answer instanceof JSONObject)) {
            return answer;
        }
        try {
            JSONObject copy = new JSONObject(answer.toString());
            JSONObject body = copy.optJSONObject("body");
            JSONArray rows = body != null ? body.optJSONArray("data") : null;
            if (rows == null) {
                return copy;
            }
            String query = data.getQuery().trim().toLowerCase(Locale.ROOT);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                if (contains(rows.opt(i), query)) {
                    kept.put(rows.opt(i));
                }
            }
            body.put("data", kept);
            return copy;
        } catch (Exception e) {
            e.printStackTrace();
            return answer;
        }
    }

    private static boolean contains(Object value, String query) {
        if (value instanceof JSONObject) {
            Iterator<String> keys = ((JSONObject) value).keys();
            while (keys.hasNext()) {
                if (contains(((JSONObject) value).opt(keys.next()), query)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                if (contains(((JSONArray) value).opt(i), query)) {
                    return true;
                }
            }
            return false;
        }
        return value != null && value != JSONObject.NULL && value.toString().toLowerCase(Locale.ROOT).contains(query);
    }

    private static JSONObject toJSONObject(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map) value);
        }
        if (value instanceof String) {
            try {
                return new JSONObject((String) value);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    private void loadPending() {
        try {
            JSONArray stored = new JSONArray(preferences.getString(KEY_PENDING, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject attendance = stored.optJSONObject(i);
                if (attendance != null) {
                    pending.add(new Pending(attendance, null));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void savePending() {
        JSONArray stored = new JSONArray();
        for (Pending item : pending) {
            stored.put(item.attendance);
        }
        preferences.edit().putString(KEY_PENDING, stored.toString()).apply();
    }
}
