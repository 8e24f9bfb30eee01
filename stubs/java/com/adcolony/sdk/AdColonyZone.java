/*
 * Stand-in for the AdColony ad SDK: the zone an unfilled request names.
 */
package com.adcolony.sdk;

public class AdColonyZone {
}
