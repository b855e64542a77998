package com.melderio.yingxia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.volley.RequestQueue;
import com.melderio.yingxia.callback.ApiCallback;
import com.melderio.yingxia.config.AuthStorage;
import com.melderio.yingxia.service.LogoutCleaner;
import com.melderio.yingxia.service.YXPushIntentService;
import com.melderio.yingxia.service.api.UserApi;
import com.melderio.yingxia.util.DigestUtils;
import com.melderio.yingxia.util.VolleyManager;

import server.ReplacementServer;

/**
 * Base of the app's tests: the replacement server on a free port, reached through the JVM's proxy setting as
 * the app's hosts are; helpers to let the main looper run while the app waits on the network, and to follow
 * the activity that a screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ReplacementServer server;

    @Before
    public void startServer() throws ReflectiveOperationException {
        // A new process has a new request queue: no request of an earlier test is left in it
        Field queue = VolleyManager.class.getDeclaredField("instance");
        queue.setAccessible(true);
        if (queue.get(null) != null) {
            ((VolleyManager) queue.get(null)).getRequestQueue().stop();
            queue.set(null, null);
        }
        server = ReplacementServer.start(0);
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        LogoutCleaner.performLogoutCleanup(RuntimeEnvironment.getApplication());
        server.stop();
    }

    public static final String PASSWORD = "secret123";

    /**
     * Registers a user through the app's own UserApi calls (SMS code read from the server) and logs in as it,
     * leaving the stored user and token as the Login screen does. Returns its uid.
     */
    protected long loginAs(String phone, String name) {
        Context c = RuntimeEnvironment.getApplication();
        String secret = DigestUtils.sha1(PASSWORD + phone);
        LogoutCleaner.performLogoutCleanup(c);
        if (server.smsCode(phone) == null) {
            call(cb -> UserApi.registerUser(c, values("phone", phone), cb));
            call(cb -> UserApi.createUser(c, values("phone", phone, "name", name, "secret", secret,
                    "verify_code", server.smsCode(phone)), cb));
        }
        call(cb -> UserApi.loginUser(c, values("phone", phone, "secret", secret), cb));
        return Long.parseLong(AuthStorage.getUid(c));
    }

    /** Makes a request through one of the app's services and waits for its answer; fails on an error. */
    public static Object call(Consumer<ApiCallback> request) {
        Object[] result = new Object[1];
        String[] error = new String[1];
        boolean[] done = new boolean[1];
        request.accept(new ApiCallback() {
            @Override
            public void onSuccess(Object r) {
                result[0] = r;
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
                error[0] = code + " " + message;
                done[0] = true;
            }

            @Override
            public void onFailure(String message) {
                error[0] = message;
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
        if (error[0] != null) {
            fail(error[0]);
        }
        return result[0];
    }

    public static ContentValues values(Object... keyValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) {
            v.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return v;
    }

    /**
     * Runs the main looper until the condition holds (the app's network answers arrive on it), and the services
     * started on it as Android would (the push stand-in starts YXPushIntentService for each push it is handed).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Robolectric.buildIntentService(YXPushIntentService.class, s).create().startCommand(0, 1);
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app has no request in flight and every answer is delivered. */
    public static void waitForNetwork() {
        try {
            Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
            current.setAccessible(true);
            Set<?> requests = (Set<?>) current.get(
                    VolleyManager.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue());
            waitFor(() -> {
                synchronized (requests) {
                    return requests.isEmpty();
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent of the activity that the app started last, waiting for it. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the activity the app started next. */
    public static <T extends Activity> T follow() {
        return open(nextStarted());
    }

    public static <T extends Activity> T open(Class<T> type) {
        return open(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The texts a person sees on a screen, in order. */
    public static String visibleTexts(View v) {
        StringBuilder out = new StringBuilder();
        collect(v, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0) {
                t = ((TextView) v).getHint();
            }
            if (t != null && t.length() > 0) {
                out.append(t).append(" | ");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    protected static <T extends View> T view(Activity a, int id) {
        T v = a.findViewById(id);
        assertNotNull(v);
        return v;
    }
}
