/*
 * Order gathers one top-up request and flattens it into a string map for posting. The constructor
 * sets session from the current time in milliseconds and takes operator from the
 * "identifier_for_vendor" entry of ClientUtils.clientInfo(). Setters fill in the rest, and
 * postData() merges the client info with the order's own keys. A mobile containing "@" counts as
 * the isNauta() case, and postData derives "mobile_" differently for it.
 */
package com.synerio.library.data.model;

import android.util.Log;

import com.synerio.library.R;
import com.synerio.library.app.App;
import com.synerio.library.utils.ClientUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Order implements Serializable {

    /**
     * IDV
     */
    private String operator;

    /**
     * Nombre
     */
    private String name;

    /**
     * Telefono
     */
    private String mobile;

    /**
     * Cupon
     */
    private String cupon;

    /**
     * IDX (marca de tiempo de creación)
     */
    private String session;

    /**
     * Valor recarga
     */
    private Integer top_up_value = 0;

    /**
     * is_promo - True/False
     */
    private boolean free;

    public Order() {
        // Session is the creation time in milliseconds as decimal text, so a clock value of 12345
        // becomes "12345".
        session = "" + System.currentTimeMillis();
        operator = ClientUtils.clientInfo().get("identifier_for_vendor");
    }

    public Map<String, String> postData() {
        Map<String, String> obj = new HashMap<>();
        // Client info goes in first, so the order's own keys put afterwards overwrite any entry of
        // the same name.
        obj.putAll(ClientUtils.clientInfo());
        obj.put("operator", operator);
        obj.put("wearewatchingyou", session);
        obj.put("is_mobile", "1");
        // The boolean is sent as "1" or "0", not as true or false.
        obj.put("is_promo", free ? "1":"0");
        // String concatenation turns the default 0 into "0" and a null set through setTop_up_value
        // into "null".
        obj.put("top_up_value", "" + top_up_value);
        if (name != null)
            obj.put("name", name);
        // A null, empty or whitespace-only mobile leaves out both "mobile" and "mobile_".
        if (mobile != null && mobile.trim().length() > 0) {
            obj.put("mobile", mobile.trim());
            if (isNauta()) {
                // For the "@" case, "mobile_" keeps only the text before the first "@", so "abc@x"
                // gives "abc".
                obj.put("mobile_", mobile.trim().substring(0, mobile.trim().indexOf("@")));
            } else {
                try {
                    // Se quita el prefijo del número
                    obj.put("mobile_", mobile.trim().substring(App.getApp().getString(R.string.prefix).length(), mobile.trim().length()));
                } catch (Exception ex) {
                    // The failure is only logged, and the map is still returned without "mobile_".
                    Log.e("CANDELA", "Error", ex);
                }
            }
        }
        if (cupon != null)
            obj.put("cupon", cupon);
        return obj;
    }

    public Boolean isNauta(){
        // It is true when "@" appears anywhere in the untrimmed mobile and false when mobile is
        // null, and the result is boxed.
        return (mobile != null && mobile.indexOf("@") != -1);
    }

    /**
     * Sets is_promo property
     * @param free
     */
    public void setFree(boolean free) {
        this.free = free;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getCupon() {
        return cupon;
    }

    public void setCupon(String cupon) {
        this.cupon = cupon;
    }

    public Integer getTop_up_value() {
        return top_up_value;
    }

    public void setTop_up_value(Integer top_up_value) {
        this.top_up_value = top_up_value;
    }

    @Override
    public String toString() {
        // is_nauta is computed through isNauta() at call time rather than read from a field.
        return "Order{" +
                "session='" + session + '\'' +
                ", operator='" + operator + '\'' +
                ", name='" + name + '\'' +
                ", mobile='" + mobile + '\'' +
                ", cupon='" + cupon + '\'' +
                ", is_nauta='" + isNauta() + '\'' +
                ", is_promo='" + free + '\'' +
                ", top_up_value=" + top_up_value +
                '}';
    }
}
