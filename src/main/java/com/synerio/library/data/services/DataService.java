/*
 * Wraps each server endpoint the app uses in one Volley POST request, and every method follows the
 * same path. It builds a URL from a base constant, attaches client headers and form fields,
 * enqueues the request and later turns the string reply into a callback. Replies are parsed with
 * Gson into maps, lists or model objects. An HTTP or network failure becomes a
 * DataServiceException carrying the status and body. A reply that will not parse, or whose success
 * callback throws, becomes one carrying the parse code, and several list and seller calls first
 * scan the raw text for a quoted error key. BaseService.init must run before getInstance, because
 * the singleton will not be handed out without a context.
 */
package com.synerio.library.data.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerio.library.app.App;
import com.synerio.library.data.model.Order;
import com.synerio.library.data.model.Price;
import com.synerio.library.data.model.Promocion;
import com.synerio.library.data.model.Recarga;
import com.synerio.library.data.model.Reseller;
import com.synerio.library.data.model.User;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.Constants;
import com.synerio.library.utils.DigestUtils;
import com.synerio.library.utils.GsonServerDateAdapter;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton client that holds no per-request state of its own. Each method builds a fresh request,
 * configures it and enqueues it on the queue inherited from BaseService. Methods return nothing;
 * results arrive later through the listener interfaces declared below. Every request gets the same
 * tag, the class name, so they can be cancelled as a group.
 */
public class DataService extends BaseService {

    //Shared instance
    private static DataService mInstance = null;
    /**
     * Private, so getInstance is the only way to obtain an instance and the single instance rule
     * holds.
     */
    private DataService(){}
    /**
     * Returns the shared instance and creates it on the first successful call. Being synchronized,
     * two threads calling at once cannot both see null and build two instances.
     */
    public static synchronized DataService getInstance(){
        // The context check runs first on every call, so no instance is handed out while
        // BaseService has no context, even on calls after the first.
        if(mContext == null) {
            throw new UnsupportedOperationException("Context is null. Try BaseService.init(context) to initilize this instace");
        }
        // Creation is deferred to here, after the context check, so the constructor never runs
        // without a context.
        if(mInstance == null){
            mInstance = new DataService();
        }
        return mInstance;
    }

    //CallBack Interfaces
    public interface ListListener<T> {
        void onSuccess(List<T> response);
    }
    /**
     * Success callback for calls whose reply is a JSON object. Where the method parses into an
     * Object-valued map, Gson turns JSON numbers into Doubles, so {"code":1} yields 1.0. Where it
     * parses into a String-valued map, the same reply yields the text 1.
     */
    public interface MapListener {
        void onSuccess(Map<String, Object> response);
    }
    /**
     * Success callback for yes or no calls. result is the verdict and error carries the server's
     * error text when the reply has one, otherwise null.
     */
    public interface BooleanListener {
        void onSuccess(boolean result, String error);
    }

    //Error Callback and Error Class
    public interface ErrorListener {
        void onError(DataServiceException error);
    }
    /**
     * Failure handed to ErrorListener. For transport errors code holds the HTTP status, or 0 when
     * no response arrived, as on a timeout. For parse and business errors it holds one of the two
     * constants below, and because a real HTTP status is at least 100 the two ranges never
     * collide. As a non-static inner class, it can only be constructed through a DataService
     * instance.
     */
    public class DataServiceException extends Exception{

        /**
         * Set when the reply text could not be turned into the expected type, and also when the
         * caller's success callback threw while the reply was being handled.
         */
        public static final int ERROR_CANNOT_PARSE_RESONSE = 1;
        /**
         * Set only by the error-key scan, when the reply's error value has been lifted into the
         * message.
         */
        public static final int BUSINESS_ERROR = 2;

        /**
         * Stays 0 when one of the two constructors without a code is used.
         */
        public int code = 0;

        /**
         * The constructor every callback in this class uses. message is either the parser's
         * message or the raw error body, and cause keeps the original exception for isTimeout.
         */
        public DataServiceException(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }

        /**
         * Leaves code at 0, so neither isBusinessError nor a status check will match.
         */
        public DataServiceException(String message) {
            super(message);
        }

        public DataServiceException(String message, Throwable cause) {
            super(message, cause);
        }

        /**
         * True when Volley stopped waiting for the server. Such a failure has no network response,
         * so the exception built from it has code 0 and an empty message.
         */
        public boolean isTimeout(){
            return getCause() instanceof TimeoutError;
        }

        /**
         * Only the error-key scan produces this code; HTTP failures and parse failures never do.
         */
        public boolean isBusinessError(){
            return code == BUSINESS_ERROR;
        }
    }

    /**
     * Fire-and-forget report that a notification was dismissed. The caller's map is posted with no
     * client info added, and the outcome is only logged, never reported back to the caller.
     */
    public void notificationDismissed(final Map<String, String> params){
        String url = Constants.kRDC_S + "client_notif_dismiss.php";
        // The success listener only logs. Volley delivers it on the main thread with the body
        // already decoded to a string.
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Dismissed action Response: "+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // status and data stay 0 and empty unless the server actually answered; a timeout
                // or a lost connection leaves networkResponse null.
                int status = 0; String data = "";
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // The body bytes are decoded with the platform's default charset, which is
                    // UTF-8 on Android.
                    data = new String(error.networkResponse.data);
                    status = error.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + error.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Dismissed completed error "+status+" response: "+data,error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers come from ClientUtils and are built when Volley sends the request, not
                // when this method runs.
                Map<String, String> params = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams()
            {
                // The caller's map is copied when Volley builds the body, so the entries sent are
                // those present at send time, not at call time.
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(params);
                return postParams;
            }
        };
        // Tagging with the class name lets a single cancelAll on the queue drop every pending
        // request from this service.
        jsonObjRequest.setTag(getClass().getName());
        // The timeout comes from Constants, while the retry count and backoff multiplier are
        // Volley's defaults. A timed-out POST may therefore be sent again, with a longer wait each
        // time.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Enqueued immediately; from here on the outcome is known only through the listeners, or
        // the log for calls that take none.
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Same shape as notificationDismissed but against the read endpoint. The caller's map goes out
     * unchanged and both outcomes are only logged.
     */
    public void notificationReaded(final Map<String, String> params){
        String url = Constants.kRDC_S + "client_notif_read.php";
        // No result is parsed; the body is logged at debug level and dropped.
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Read action Response: "+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int status = 0; String data = "";
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    data = new String(error.networkResponse.data);
                    status = error.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + error.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Read completed error "+status+" response: "+data,error);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams()
            {
                // Keys the caller adds to its map before the request is dispatched are still
                // included, since the copy is made at send time.
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(params);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Sends a question on behalf of the current user together with client info, the user's name
     * and email, and, when they are positive, the user's coordinates. The reply object is parsed
     * into a map and handed to success; a parse failure or an HTTP failure goes to error.
     */
    public void feedback(final String question, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_feedback.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Feedback Response: "+response);
                try {
                    // Gson maps the body into a String-to-Object map. The Date adapter only
                    // affects fields declared as Date, so map values stay strings, Doubles,
                    // booleans, lists or nested maps. An empty body makes Gson return null, which
                    // is passed to success as is.
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Feedback completed: " + result);
                    // onSuccess runs inside the try, so an exception thrown by the caller's own
                    // code lands in the catch below and is reported as a parse failure.
                    success.onSuccess(result);
                } catch (Exception e) {
                    // Any exception type ends up here, whether a syntax error or a mismatch
                    // between the reply and the expected type.
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Feedback error "+status+" response: "+data,err);
                // The HTTP status becomes the exception's code and the raw body becomes its
                // message. For example, a 503 with the body busy gives code 503, message busy,
                // isTimeout false and isBusinessError false.
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+params);
                return params;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                // clientInfo is added first, so name, email, question and is_mobile overwrite any
                // keys of the same name it returns.
                postParams.putAll(ClientUtils.clientInfo());
                // The current user is read when Volley builds the body on its network thread, not
                // when feedback is called, so getCurrentUser must return a user at that moment.
                postParams.put("name", App.getApp().getCurrentUser().Name);
                postParams.put("email", App.getApp().getCurrentUser().Email);
                postParams.put("question", question);
                postParams.put("is_mobile", "1");
                // Coordinates are sent only when greater than zero. A latitude of 0, or a negative
                // one such as -23.1, leaves the key out of the body.
                if(App.getApp().getCurrentUser().Latitude > 0) postParams.put("latitude", "" + App.getApp().getCurrentUser().Latitude);
                if(App.getApp().getCurrentUser().Longitude > 0) postParams.put("longitude", "" + App.getApp().getCurrentUser().Longitude);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Generic game call: the endpoint is picked from the action entry of params, and the whole map
     * is posted, action included. The reply object reaches success as a map, with no error-key
     * scan.
     */
    public void gameAction(final Map<String, String> params, final MapListener success, final ErrorListener error){
        // Example: action spin posts to game_spin.php with action=spin also in the body. A missing
        // action concatenates as the text null, giving game_null.php.
        String url = Constants.kRDC_S + "game_"+params.get("action")+".php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Game action Response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Game action completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Game action completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                // Only the caller's entries are sent; unlike most calls here, no client info is
                // merged in.
                postParams.putAll(params);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Loads the user's promotions as Promocion objects. The request carries no form fields at all,
     * only the client headers, and the reply is checked for a business error before it is parsed.
     */
    public void loadPromos(final ListListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_mispromociones.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Promos response: "+response);
                try {
                    // This is a plain substring test on the raw text, so a key spelled exactly
                    // "error" anywhere routes here, even inside one element of a list. The body is
                    // then parsed as an object; if it was really an array, JSONObject throws and
                    // the catch reports a parse failure instead of a business error.
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        // The error value is turned into text with toString whatever its JSON
                        // type, and an exception is built only to carry that text as message and
                        // cause.
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        // The TypeToken keeps the generic element type, so Gson builds Promocion
                        // objects and reads their Date fields through the server date adapter.
                        List<Promocion> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<List<Promocion>>() {
                        }.getType());
                        Log.d("CANDELA", "Promos completed: " + result);
                        // success is raw, so this List of Promocion reaches the caller without a
                        // type check.
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    // Reached for malformed JSON, an error value that JSONObject cannot find, or
                    // an exception thrown by the success callback.
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Promos completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Fetches the price table as a map. Like loadPromos it posts no form fields, only headers, and
     * scans for a business error before parsing.
     */
    public void requestPrices(final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_prices.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Prices response: "+response);
                try {
                    // A reply such as {"error":"closed"} goes to error with code BUSINESS_ERROR
                    // and message closed; any other object goes to success.
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Log.d("CANDELA", "Prices completed: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Prices completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Looks up products for a name and a mobile number. The reply array becomes a list of
     * String-to-Object maps, passed through the raw ListListener after the error-key scan.
     */
    public void requestProducts(final String name, final String mobile, final ListListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_products.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Products response: "+response);
                try {
                    // An array reply containing an element with an error key fails in the
                    // JSONObject step and is reported as a parse failure, not as a business error.
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        // Each element becomes its own HashMap, and numeric fields arrive as
                        // Doubles; a price of 10, for instance, becomes 10.0.
                        List<Map<String, Object>> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<List<HashMap<String, Object>>>() {
                        }.getType());
                        Log.d("CANDELA", "Products completed: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Products completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<String, String>();
                // clientInfo goes in first, then mobile and name, so the caller's two values win
                // over any keys of the same name.
                postParams.putAll(ClientUtils.clientInfo());
                postParams.put("mobile", mobile);
                postParams.put("name", name);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Asks for the client's progress with only client info in the body. There is no error-key
     * scan, so a reply carrying an error key reaches success as an ordinary map and the caller
     * must check for it.
     */
    public void requestProgress(final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_progress.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Progress response: "+response);
                try {
                    // Parsed with the date adapter registered, but as a plain map no value is
                    // turned into a Date.
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Progress completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Products completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Reports joining a promotion, with a visited flag and c=1. It shares its endpoint with
     * joinPromo; the two differ only in these extra fields. Neither client info nor the date
     * adapter is used, and the reply map goes to success.
     */
    public void promoJoined(final String identifier, final boolean visited, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_promo_join.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Promo joined Response: "+response);
                try {
                    // A plain Gson instance; the reply is read as an untyped map, so no Date
                    // handling is needed.
                    Map<String, Object> result = new GsonBuilder().create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Joined completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Promo joined validation error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                // Only these three fields make up the body; the client is identified solely
                // through the headers.
                postParams.put("promo", identifier);
                postParams.put("c","1");
                // Booleans are sent as 1 or 0, the same encoding used for every flag this class
                // posts.
                postParams.put("visited",visited ? "1" : "0");
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Joins a promotion by posting only its identifier, without the c and visited fields that
     * promoJoined adds. An error key in the reply is not treated specially and reaches success.
     */
    public void joinPromo(final String identifier, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_promo_join.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Join Response: "+response);
                try {
                    // The parse is identical to promoJoined, so both callers receive the same kind
                    // of map.
                    Map<String, Object> result = new GsonBuilder().create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Join completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Recharge validation error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.put("promo", identifier);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Checks a mobile number against the second base URL, the only call here not built on kRDC_S.
     * The reply is plain text rather than JSON, and its verdict goes to success.
     */
    public void validateRecharge(final Order order, final BooleanListener success, final ErrorListener error){
        String url = Constants.kRDC_S2 + "cubacel-cuba-comprobar-celular";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw body is logged before it is judged, which helps when the text differs
                // from what the check below expects.
                Log.d("CANDELA", "Recharge validation response: "+response);
                try {
                    // Validation passes only if the body is "OK", around white space; "NOT OK"
                    // fails. The error argument of the callback is always null on this path.
                    boolean validated = "OK".equals(response.trim());
                    Log.d("CANDELA", "Recharge validated: " + validated);
                    success.onSuccess(validated,null);
                } catch (Exception e) {
                    // Nothing is parsed on this path, so the catch mainly receives an exception
                    // thrown by the success callback.
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Recharge validation error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                // Besides client info, only the order's mobile is sent, read at send time.
                postParams.put("m", order.getMobile());
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Attaches a payment method to a recharge identified by id. Only id and payment_method are
     * posted, with no client info, and the reply is parsed without the date adapter.
     */
    public void validatePayment(final String id, final String paymentId, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_recharge_payment.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Payment response: "+response);
                try {
                    // An error key is not scanned for, so a rejected payment that still returns
                    // valid JSON arrives at success.
                    Map<String, Object> result = new GsonBuilder().create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Payment completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Payment completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                // The two fields are the whole body, and a null argument is put into the map as
                // null.
                postParams.put("id", id);
                postParams.put("payment_method", paymentId);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Uploads extra details for an order as multipart form data: the text fields from getParams
     * and, when the path names a non-empty file, a card image. It sends the same session header
     * and cookie as requestRecharge, but takes the session directly rather than from an order.
     */
    public void validateMoreInfo(final String session, final String id, final String titular, final String email,
                                 final String code, final String imagePath, final MapListener success, final ErrorListener error){
        // The boundary is fixed once per call and shared by getBodyContentType and getBody, so the
        // header and the delimiters in the body match; the millisecond clock makes it differ from
        // call to call.
        final String boundary = "recargadobleacuba-" + System.currentTimeMillis();

        String url = Constants.kRDC_S + "client_moreinfo.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "More info response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "MoreInfo completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "MoreInfo completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public String getBodyContentType() {
                // Replaces Volley's form-urlencoded content type and must name exactly the
                // boundary the builder writes, or the server cannot split the parts.
                return "multipart/form-data; boundary=" + boundary;
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                // The session goes both into a custom header and into the cookie named by
                // Constants.kRDC_CK. For a session abc, the header value is abc and the cookie
                // reads cookieaccept=yes followed by kRDC_CK's name set to abc.
                h.put("X-Recargadobleacuba-Timestamp", session);
                h.put("Referer", "https://www.topup-app.example");
                h.put("Cookie", "cookieaccept=yes; "+ Constants.kRDC_CK+"="+session);
                // Only header names are logged; the values carry the session
                Log.d("CANDELA", "Header: "+h.keySet());
                return h;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                // A new builder each time Volley asks for the body, so a resend carries each part
                // once.
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setBoundary(boundary);
                // A null path, a missing file and an empty file all skip the image and only log;
                // the text fields are still sent.
                if(imagePath != null) {
                    File f = new File(imagePath);
                    // The length check excludes zero-byte files, so an image that was created but
                    // never written is not uploaded.
                    if (f.exists() && f.length() > 0) {
                        String filename = f.getName();
                        // FileBody reads the file when the entity is written below, so the file
                        // must still exist then, not only at the exists check.
                        FileBody fileBody = new FileBody(f);
                        // The name card_image is used both for the file part and for a text part
                        // holding the bare file name, so the server receives two parts with that
                        // name.
                        builder.addPart("card_image", fileBody);
                        builder.addTextBody("card_image", filename);
                    }else{
                        Log.d("CANDELA", "File "+ imagePath +" does not exist or length is 0");
                    }
                }else{
                    Log.d("CANDELA", "Card image not found");
                }

                // Because getBody is overridden, Volley no longer encodes the params itself, so
                // they are fetched here and each entry becomes a text part.
                Map<String, String> params = getParams();
                if (params != null && params.size() > 0) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        builder.addTextBody(entry.getKey(), entry.getValue());
                    }
                }

                // The whole entity, image included, is buffered in memory because Volley sends the
                // body as one byte array.
                ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
                try {
                    // An IOException while writing is only logged; the bytes written up to that
                    // point are still returned and sent.
                    builder.build().writeTo(baoStream);
                } catch (IOException e) {
                    Log.e("CANDELA", e.getMessage(), e);
                }
                // An empty array is possible if writing failed at once, and the request then goes
                // out with no parts.
                return baoStream.toByteArray();
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("id", id);
                postParams.put("titular", titular);
                postParams.put("email", email);
                // code is optional: a null or empty value leaves it out, while id, titular and
                // email are always present as keys.
                if(!TextUtils.isEmpty(code)) postParams.put("code", code);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Creates a new recharge order. The body is client info overlaid with the order's own fields,
     * and the session header and cookie come from the order at send time. The reply is parsed as a
     * String-valued map.
     */
    public void requestRecharge(final Order order, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_recharge_new.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Recharge response: "+response);
                try {
                    // Reading into String values means a numeric field such as an id of 42 arrives
                    // as the text 42. A nested object or array makes Gson throw, and the call then
                    // reports a parse failure.
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    Log.d("CANDELA", "Recharge completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Recharge completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                // getSession is called once for the header and once for the cookie, so both carry
                // the order's session as it is when the request is sent.
                h.put("X-Recargadobleacuba-Timestamp", order.getSession());
                h.put("Referer", "https://www.topup-app.example");
                h.put("Cookie", "cookieaccept=yes; "+Constants.kRDC_CK+"="+order.getSession());
                // Only header names are logged; the values carry the session
                Log.d("CANDELA", "Header: "+h.keySet());
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                // order.postData goes second, so any key it shares with clientInfo takes the
                // order's value.
                postParams.putAll(order.postData());
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Asks the server to send a code to an email address. The reply is read into a String map, and
     * success gets true only when code equals the text 1, along with the error text if present.
     */
    public void requestEmailValidation(final String email, final BooleanListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_email_code_request.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Email code request response: "+response);
                try {
                    // A String map is needed for the comparison below; with Object values a
                    // numeric 1 would become 1.0 and never match.
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    Log.d("CANDELA", "Email completed: " + result);
                    // Example: {"code":1} gives true with a null error, and
                    // {"code":0,"error":"bad"} gives false and bad. A reply without code is simply
                    // false, but an empty body gives a null map, so containsKey throws and the
                    // parse-failure path runs.
                    success.onSuccess((result.containsKey("code") && "1".equals(result.get("code").toString())), (result.containsKey("error") ? result.get("error").toString() : null) );
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Recharge completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                postParams.put("email", email);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Checks the code the user received for an email; success gets true only when the success key
     * equals the text 1.
     */
    public void validateEmail(final String email, final String code, final BooleanListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_email_code_validation.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Email code validation response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    Log.d("CANDELA", "Email completed: " + result);
                    // Decoded like requestEmailValidation but keyed on success. {"success":"1"} or
                    // {"success":1} gives true, while {"success":true} reads as the text true and
                    // gives false.
                    success.onSuccess((result.containsKey("success") && "1".equals(result.get("success").toString())), (result.containsKey("error") ? result.get("error").toString() : null) );
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Recharge completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                postParams.put("code", code);
                postParams.put("email", email);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Registers a user. The body is built in three layers, so a key from credentials beats the
     * same key in user.postData, which in turn beats clientInfo. The reply is a String map.
     */
    public void register(final User user, final Map credentials, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_register.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Register response: "+response);
                try {
                    // A String-valued map, so nested objects in the reply cause a parse failure
                    // rather than reaching success.
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    Log.d("CANDELA", "Register completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Recharge completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                // The user's fields are read at send time, so changes made to the user after
                // calling register but before dispatch are included.
                postParams.putAll(user.postData());
                // credentials is a raw Map and its entries are copied without a type check; it
                // goes last, so any key it holds replaces the earlier ones.
                postParams.putAll(credentials);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Records one ad impression with only client info in the body. It is fire-and-forget: the
     * reply and any failure are only logged.
     */
    public void impression(){
        String url = Constants.kRDC_S + "client_share_ad_impression.php";
        StringRequest post = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "AD impression response: "+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "AD impression error "+status+" response: "+data,err);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();
                // Client info alone identifies the impression; no ad or placement field is sent.
                postParams.putAll(ClientUtils.clientInfo());
                return postParams;
            }
        };
        post.setTag(getClass().getName());
        post.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(post);
    }

    /**
     * Posts the caller's map unchanged to the code status endpoint and only logs the outcome. Like
     * the notification calls, it adds no client info.
     */
    public void activationStatus(final Map<String, String> params){
        String url = Constants.kRDC_S + "client_code_status.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Code status response: "+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Code status error "+status+" response: "+data,err);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                // Copied at send time like the other pass-through calls, so the caller's map must
                // not be cleared before dispatch.
                postParams.putAll(params);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Reports whether the shared video was visited and whether it was tied to a promotion. The
     * reply is parsed as a String map and passed to success.
     */
    public void videoVisited(final boolean isPromo, boolean visited, final MapListener success, final ErrorListener error){
        // visited is encoded once, up front, and logged before the request is even queued, so the
        // log line appears even if the request later fails.
        final String visitedString = visited ? "1" : "0";
        Log.d("CANDELA", "Share vi completed. Visited="+visitedString);
        String url = Constants.kRDC_S + "client_share_video.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Share AD response: "+response);
                try {
                    // Because values are read as strings, a boolean field in the reply arrives as
                    // the text true or false.
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                    Log.d("CANDELA", "AD completed: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "AD completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                postParams.put("visited",visitedString);
                // is_promo uses the same 1 or 0 encoding, so the server receives both flags in one
                // form.
                postParams.put("is_promo", isPromo ? "1" : "0");
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Fetches the ranking for one game. Only the game identifier is posted, without client info,
     * and the reply goes to success as an Object map.
     */
    public void gameRanking(final String identifier, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "game_ranking.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Ranking Response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Ranking received: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Request game share error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                // The parameter name is game, not identifier, matching the field requestGameShare
                // also sends.
                postParams.put("game", identifier);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Asks the server to prepare a share of a game of the given type. The body carries type, game
     * and a share address embedding an MD5 of the device's vendor identifier, and no other client
     * info.
     */
    public void requestGameShare(final String identifier, final String type, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "game_share_request.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Request share "+type+" Response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Request share "+type+" received: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Request game share error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                // The hash is taken of the identifier_for_vendor entry of clientInfo and placed in
                // the address as c, next to p=fb.
                String c = DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"));
                // This local url is only a body field and is separate from the endpoint the
                // request itself is sent to.
                String url = "https://www.topup-app.example/app.php?p=fb&c="+c;
                Map<String, String> postParams = new HashMap<>();
                postParams.put("type", type);
                postParams.put("url", url);
                postParams.put("game", identifier);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Requests an ad video to share. The body holds the full client info plus type ad, the
     * promotion flag and a share address built from the hashed vendor identifier and the app
     * value.
     */
    public void requestVideo(final boolean isPromo, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_share_request.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response request video: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Request video: " + result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Request video error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                // clientInfo is read three times, for the hash, for the app value and for the
                // body, so all three must reflect the same client.
                String c = DigestUtils.md5(ClientUtils.clientInfo().get("identifier_for_vendor"));
                String a = ClientUtils.clientInfo().get("app");
                // The address carries p=ad, the hash as c and the app value as a; if app is
                // missing, the concatenation writes the text null.
                String url = "https://www.topup-app.example/app.php?p=ad&c="+c+"&a="+a;
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                postParams.put("type", "ad");
                // type and is_promo are put after clientInfo, so they override any same-named keys
                // it returns.
                postParams.put("is_promo",isPromo ? "1" : "0");
                postParams.put("url", url);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Loads the user's recharge history as Recarga objects, after an error-key scan; the body is
     * only client info. The listener is typed here, unlike in loadPromos.
     */
    public void loadRecharges(final ListListener<Recarga> success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_misrecargas.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response recharges: "+response);
                try {
                    // A JSON array reply normally contains no key named error; if one element
                    // does, the JSONObject step fails and a parse failure is reported.
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        // The Date adapter is in effect here because Recarga is a typed model, so
                        // its Date fields are converted.
                        List<Recarga> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<List<Recarga>>() {
                        }.getType());
                        Log.d("CANDELA", "Recargas: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Seller operation 3: fetches a named seller's price list. The reply is an object whose prices
     * array is pulled out and parsed into Price objects.
     */
    public void loadPricesSeller(final String seller, final ListListener<Price> success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Prices response: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        // Unlike the other list calls, this reply is expected to be an object, so
                        // JSONObject is built on every successful path.
                        JSONObject res = new JSONObject(response);
                        // getJSONArray throws when prices is missing or is not an array, which
                        // leads to the parse-failure path; an empty array gives an empty list.
                        JSONArray promoArray = res.getJSONArray("prices");
                        // Dates here use a fixed pattern with milliseconds and a numeric zone
                        // instead of the server date adapter, and the array is turned back into
                        // text so Gson can read it.
                        List<Price> result = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create().fromJson(promoArray.toString(), new TypeToken<ArrayList<Price>>() {}.getType());
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Prices completed error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> postParams = new HashMap<>();
                postParams.putAll(ClientUtils.clientInfo());
                // op chooses the operation at the seller endpoint; this class sends 1 to 6 from
                // its seller methods.
                postParams.put("op", "3");
                postParams.put("name", seller);
                return postParams;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Seller operation 1: lists recharges that match the caller's filters and parses them as
     * Recarga objects after the error-key scan.
     */
    public void loadRechargesSeller(final Map<String, String> filters, final ListListener<Recarga> success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response recharges: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        // The reply must be a top-level array here; an object without an error key
                        // makes Gson throw and a parse failure is reported.
                        List<Recarga> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<List<Recarga>>() {
                        }.getType());
                        Log.d("CANDELA", "Recargas: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                // filters goes in after op, so a filter named op replaces the 1 and sends a
                // different operation; filters holding op 5, for example, send op=5.
                params.put("op", "1");
                params.putAll(filters);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Seller operation 6: posts the reseller's fields to change its balance. The reply map goes to
     * success unless the error-key scan matches.
     */
    public void changeResellerBalance(final Reseller reseller, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response seller balance: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Log.d("CANDELA", "Seller balance: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                // The reseller's fields override clientInfo on shared keys and are read when the
                // body is built.
                params.putAll(reseller.postData());
                // op is put last, so it stays 6 even if reseller.postData contains an op key.
                params.put("op", "6");
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Seller operation 5: fetches seller information with only client info and op in the body; the
     * seller is identified by what the headers and client info carry.
     */
    public void loadSellerInfo(final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response seller info: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Log.d("CANDELA", "Seller info: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                // No name field is sent, unlike operations 3 and 4.
                params.put("op", "5");
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Seller operation 2 without credentials: sends the transaction id of an existing Recarga.
     * confirmRechargeSeller sends the same op and tid with a password and code added.
     */
    public void requestRechargeSeller(final Recarga recharge, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response recharges: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Log.d("CANDELA", "request seller: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                // getTid is read at send time; a null tid is put into the map as null.
                params.put("tid", recharge.getTid());
                params.put("op", "2");
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Seller operation 4 for a named seller, with the price's id sent as top_up_value.
     * confirmOrderSeller sends the same three fields plus password, code and numbers.
     */
    public void requestOrderSeller(final String seller, final Price price, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response order seller: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Log.d("CANDELA", "request seller: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                // Only the price's id is sent, never its amount, so the server looks up the value
                // itself.
                params.put("top_up_value", price.getId());
                params.put("op", "4");
                params.put("name", seller);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Completes a seller order: op 4 with the price, the seller name, the password and code, and
     * the numbers string passed through exactly as given. A business error in the reply goes to
     * error with the server's message.
     */
    public void confirmOrderSeller(final String seller, final String code, final String password, final Price price, final String numbers, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response order seller: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Log.d("CANDELA", "request seller: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                params.put("top_up_value", price.getId());
                params.put("op", "4");
                params.put("name", seller);
                // The password travels as an ordinary form field in the body, next to the code.
                params.put("password", password);
                params.put("code", code);
                // numbers is not split or checked here; whatever separator the caller used reaches
                // the server unchanged.
                params.put("numbers", numbers);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Seller operation 2 with credentials for the recharge's transaction id; reply handling is the
     * same as in the other seller calls.
     */
    public void confirmRechargeSeller(final String code, final String password, final Recarga recharge, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "seller.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response recharges: "+response);
                try {
                    if(response.indexOf("\"error\"") != -1){
                        JSONObject res = new JSONObject(response);
                        Exception e = new Exception(res.get("error").toString());
                        Log.e("CANDELA", "Business error: " + response, e);
                        error.onError(new DataServiceException(DataServiceException.BUSINESS_ERROR, e.getMessage(), e));
                    }else{
                        Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        Log.d("CANDELA", "confirm seller: " + result);
                        success.onSuccess(result);
                    }
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                params.put("tid", recharge.getTid());
                params.put("op", "2");
                // These two fields are the only difference from requestRechargeSeller's body.
                params.put("password", password);
                params.put("code", code);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Updates the client's display name and language. The language is read from shared preferences
     * at send time rather than passed in.
     */
    public void updateSettings(final String name, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_update.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response update settings: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Found update settings: "+result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                params.put("name", name);
                // The preferences file is named after the app entry of clientInfo and is read
                // through the context set on BaseService.
                SharedPreferences prefs = BaseService.mContext.getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE);
                // If no language was stored, es is sent.
                String language = prefs.getString("language", "es");
                params.put("language", language);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Asks the server to send a verification code to a mobile number. Client info and mobile are
     * posted, and the reply map goes to success as is, with no error-key scan.
     */
    public void requestCode(final String mobile, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_code_request.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "request code Response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Found request code: "+result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                // mobile is put after clientInfo, so it wins over any mobile key that clientInfo
                // returns.
                params.put("mobile", mobile);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Checks a code received for a mobile number; this overload sends mobile and code next to
     * client info.
     */
    public void validateCode(final String mobile, final String code, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_code_validation.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Found validate code: "+result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                params.put("mobile", mobile);
                // The reply map goes to success unchanged, so deciding whether validation passed
                // is left to the caller.
                params.put("code", code);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Same endpoint and reply handling as the other validateCode, but the code or other fields
     * come from a credentials map.
     */
    public void validateCode(final String mobile, final Map<String, String> credentials, final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_code_validation.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST,url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response: "+response);
                try {
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Found validate code: "+result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Validate code error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                // credentials is merged before mobile, so the mobile argument wins over a mobile
                // key in credentials, while other credential keys override clientInfo.
                params.putAll(credentials);
                params.put("mobile", mobile);
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }

    /**
     * Registers the push token with the server alongside client info. It is fire-and-forget, and
     * the outcome is only logged.
     */
    public void uploadToken(final String token){
        String url = Constants.kRDC_S + "client_push.php";
        StringRequest post = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Response upload token: "+response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                // Unlike the other silent calls, only the error's string form is logged, not the
                // status or body.
                Log.d("CANDELA", "Error upload token: "+err);
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = ClientUtils.clientHeaders();
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                params.put("push_token", token);
                return params;
            }
        };
        post.setTag(getClass().getName());
        post.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(post);
    }

    /**
     * First contact with the server: posts client info and hands the reply map to success. It is
     * the only request in this class whose headers do not come from ClientUtils.clientHeaders.
     */
    public void initClient(final MapListener success, final ErrorListener error){
        String url = Constants.kRDC_S + "client_init.php";
        StringRequest jsonObjRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("CANDELA", "Init response: "+response);
                try {
                    // The type is the Map interface rather than HashMap, so Gson picks its own map
                    // implementation, holding the same kinds of values as elsewhere.
                    Map<String, Object> result = new GsonBuilder().registerTypeAdapter(Date.class, new GsonServerDateAdapter()).create().fromJson(response, new TypeToken<Map<String, Object>>() {
                    }.getType());
                    Log.d("CANDELA", "Found init: "+result);
                    success.onSuccess(result);
                } catch (Exception e) {
                    Log.e("CANDELA", "Cannot parse response: " + response, e);
                    error.onError(new DataServiceException(DataServiceException.ERROR_CANNOT_PARSE_RESONSE, e.getMessage(), e));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                int status = 0; String data = "";
                if (err.networkResponse != null && err.networkResponse.data != null) {
                    data = new String(err.networkResponse.data);
                    status = err.networkResponse.statusCode;
                    Log.e("CANDELA", "Error Response Code: " + err.networkResponse.statusCode);
                }
                Log.e("CANDELA", "Init error "+status+" response: "+data,err);
                error.onError(new DataServiceException(status, data, err));
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // A fresh map with only a timestamp header; none of the client headers the other
                // calls send are included.
                Map<String, String> h = new HashMap<>();
                // The current time in milliseconds, generated each time Volley asks for headers.
                h.put("X-Recargadobleacuba-Timestamp", ""+System.currentTimeMillis());
                Log.d("CANDELA", "Header: "+h);
                return h;
            }
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> params = new HashMap<>();
                params.putAll(ClientUtils.clientInfo());
                return params;
            }
        };
        jsonObjRequest.setTag(getClass().getName());
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(Constants.DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        mRequestQueue.add(jsonObjRequest);
    }
}
