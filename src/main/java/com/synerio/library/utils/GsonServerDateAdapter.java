/*
 * Converts the server's date strings into Date values during Gson deserialization; text that
 * doesn't match the pattern fails the whole read as a JsonParseException.
 */
package com.synerio.library.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the server's dates, written as "yyyy-MM-dd HH:mm:ss".
 */
public class GsonServerDateAdapter implements JsonDeserializer<Date> {

    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        try {
            // A fresh formatter per call, as SimpleDateFormat isn't thread-safe; Locale.US fixes
            // how digits are parsed, while the device's default time zone applies.
            return new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(json.getAsString());
        } catch (ParseException e) {
            throw new JsonParseException(e);
        }
    }
}
