package com.synerio.library.data.services;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.synerio.library.app.App;

/**
 * Servicio con atributos básicos para propagación posterior
 */
public abstract class BaseService {

    /**
     * Shared by every service, so init must run once before any subclass is built.
     */
    protected static Context mContext;
    protected RequestQueue mRequestQueue;

    /**
     * Inicialización con contexto
     * @param context
     */
    public static void init(Context context){
        mContext = context;
    }

    /**
     * Permite que los objetos extendidos a partir de BaseService usen todos la misma instancia del Context.
     *
     * @throws java.lang.UnsupportedOperationException Si no se pudo inicializar correctamente la app.
     */
    protected BaseService() {
        if (mContext == null)
            throw new UnsupportedOperationException("Context is null. Try BaseService.init(context) to initilize this instace");
        // Each service instance creates its own Volley queue rather than sharing one.
        this.mRequestQueue = Volley.newRequestQueue(mContext);
    }

    public App getApp() {
        // The cast holds only if the application class is App.
        return (App) mContext.getApplicationContext();
    }

    public void stop() {
        // Cancels only requests tagged with the subclass's class name; requests with any other tag
        // keep running.
        mRequestQueue.cancelAll(this.getClass().getName());
    }

}
