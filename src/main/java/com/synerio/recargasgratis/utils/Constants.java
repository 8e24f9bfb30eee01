package com.synerio.recargasgratis.utils;

/**
 * Shared string constants; static final fields, so never instantiated for use.
 */
public class Constants {

    // Tag for log messages
    public final static String LOG_TAG = "CANDELA";

    // Names of companies
    public final static String CUBACEL = "Cubacel";
    public final static String NAUTA = "Nauta";
}
