/*
 * User keeps profile data in public fields and reads and writes itself as JSON with Gson.
 * postData() builds a form map with only the non-empty text fields and renames Name to
 * "firstname". Latitude and longitude are always included. toJson and fromJson catch failures, log
 * them and fall back to "{}" or a new empty User.
 */
package com.synerio.library.data.model;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class User {

    public String Mobile;
    /**
     * Sms is part of the JSON and toString, but postData never sends it.
     */
    public int Sms;
    public String Name;
    public String Surname;
    public String Address;
    public String Country;
    public double Latitude;
    public double Longitude;
    public String Email;

    @Override
    public String toString() {
        return "User{" +
                "Mobile='" + Mobile + '\'' +
                ", Sms='" + Sms + '\'' +
                ", Name='" + Name + '\'' +
                ", Surname='" + Surname + '\'' +
                ", Address='" + Address + '\'' +
                ", Country='" + Country + '\'' +
                ", Latitude=" + Latitude +
                ", Longitude=" + Longitude +
                ", Email='" + Email + '\'' +
                '}';
    }

    public Map<String,String> postData() {
        Map<String,String> obj = new HashMap<>();
        if (!TextUtils.isEmpty(Email))
            obj.put("email", Email);

        if (!TextUtils.isEmpty(Name))
            obj.put("firstname", Name);

        if (!TextUtils.isEmpty(Surname))
            obj.put("surname", Surname);

        if (!TextUtils.isEmpty(Address))
            obj.put("address", Address);

        if (!TextUtils.isEmpty(Mobile))
            obj.put("mobile", Mobile);

        if (!TextUtils.isEmpty(Country))
            obj.put("country", Country);

        // The coordinates are always sent, as "0.0" when never set, because primitive doubles
        // cannot be empty.
        obj.put("latitude", "" + Latitude);
        obj.put("longitude", "" + Longitude);

        return obj;
    }

    public String toJson(){
        try {
            // Any serialization failure is logged and "{}" is returned instead.
            return new Gson().toJson(this);
        } catch (Exception e) {
            Log.e("CANDELA", "Error: "+e.getMessage(), e);
        }
        return "{}";
    }

    public static User fromJson(String json) {
        try {
            // A null or empty json skips parsing, and a parse failure is caught, so both cases end
            // with a new User.
            if (!TextUtils.isEmpty(json))
                return new GsonBuilder().create().fromJson(json, new TypeToken<User>() {
                }.getType());
        } catch (Exception e) {
            Log.e("CANDELA", "Error: "+e.getMessage(), e);
        }
        return new User();
    }

    public String getFullName(){
        // The result is null unless both Name and Surname are non-empty; for example, "A" and "B"
        // give "A B".
        return (TextUtils.isEmpty(Name) || TextUtils.isEmpty(Surname)) ? null:Name + " " + Surname;
    }
}
