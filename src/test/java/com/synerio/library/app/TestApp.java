package com.synerio.library.app;

import com.android.volley.RequestQueue;
import com.google.firebase.auth.FirebaseAuth;
import com.synerio.library.data.services.BaseService;
import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The app for tests: each test starts like a new process, so the statics a previous test left in
 * the same sandbox (the context ClientUtils keeps, DataService and its queue, butterknife's
 * click debounce, a signed-in user) are dropped before App starts.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            DataService old = (DataService) field(DataService.class, "mInstance").get(null);
            // Stop the previous test's Volley queue before dropping the instance; clearing only
            // the reference would leave its dispatcher threads running against the new app.
            if (old != null) ((RequestQueue) field(BaseService.class, "mRequestQueue").get(old)).stop();
            field(DataService.class, "mInstance").set(null, null);
            field(ClientUtils.class, "mContext").set(null, null);
            // A click in the previous test can leave butterknife's static debounce switched off,
            // which would swallow this test's first click.
            field(DebouncingOnClickListener.class, "enabled").set(null, true);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails every test here rather than letting stale state leak in.
            throw new IllegalStateException(e);
        }
        // Sign out before App starts, so it never starts with the previous test's user.
        FirebaseAuth.getInstance().signOut();
        super.onCreate();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
