package com.synerio.library.app;

import com.android.volley.RequestQueue;
import com.google.firebase.auth.FirebaseAuth;
import com.synerio.library.data.services.DataService;
import com.synerio.library.utils.ClientUtils;

import java.lang.reflect.Field;

/**
 * The app for tests: each test starts like a new process, so the statics a previous test left in
 * the same sandbox (the context ClientUtils keeps, DataService's queue, a signed-in user) are
 * dropped before App starts.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        try {
            set(ClientUtils.class, null, "mContext", null);
            Field instance = DataService.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            DataService old = (DataService) instance.get(null);
            if (old != null) {
                Field queue = DataService.class.getSuperclass().getDeclaredField("mRequestQueue");
                queue.setAccessible(true);
                ((RequestQueue) queue.get(old)).stop();
            }
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        FirebaseAuth.getInstance().signOut();
        super.onCreate();
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
