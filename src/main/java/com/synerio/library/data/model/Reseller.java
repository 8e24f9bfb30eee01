/*
 * Reseller maps a reseller record; the class comment shows its numbers arriving as quoted text.
 * Here balance and wholesale_price are doubles, while active and recharges are Integers that
 * default to 0. isActive() treats only 1 as active. postData() sends back just id, balance and
 * active as strings.
 */
package com.synerio.library.data.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Mapeo para los revendedores
 *
 * mobile_client_id": "5",
 * "balance": "70.0000",
 * "wholesale_price": "0.5400",
 * "seller_name": "...",
 * "id": "6",
 * "active": "1",
 * "recharges": "1"
 *
 */
public class Reseller {

    private String mobile_client_id;
    private double balance;
    private double wholesale_price;
    private String seller_name;
    private String id;
    /**
     * The 0 defaults make a reseller built with the no-arg constructor inactive, and isActive can
     * unbox active without a null.
     */
    private Integer active = 0;
    private Integer recharges = 0;

    public Reseller(){}

    public Reseller(String mobile_client_id, double balance, double wholesale_price, String seller_name, String id, Integer active, Integer recharges) {
        this.mobile_client_id = mobile_client_id;
        this.balance = balance;
        this.wholesale_price = wholesale_price;
        this.seller_name = seller_name;
        this.id = id;
        // A null passed here for active makes a later isActive throw NullPointerException when it
        // unboxes.
        this.active = active;
        this.recharges = recharges;
    }

    public boolean isActive(){
        // active is unboxed and compared with 1, so 0, 2 or any other value counts as inactive.
        return 1 == active;
    }

    @Override
    public String toString() {
        return "Reseller{" +
                "mobile_client_id='" + mobile_client_id + '\'' +
                ", balance=" + balance +
                ", wholesale_price=" + wholesale_price +
                ", seller_name='" + seller_name + '\'' +
                ", id='" + id + '\'' +
                ", active=" + active +
                ", recharges=" + recharges +
                '}';
    }

    public String getMobile_client_id() {
        return mobile_client_id;
    }

    public void setMobile_client_id(String mobile_client_id) {
        this.mobile_client_id = mobile_client_id;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getWholesale_price() {
        return wholesale_price;
    }

    public void setWholesale_price(double wholesale_price) {
        this.wholesale_price = wholesale_price;
    }

    public String getSeller_name() {
        return seller_name;
    }

    public void setSeller_name(String seller_name) {
        this.seller_name = seller_name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public Integer getRecharges() {
        return recharges;
    }

    public void setRecharges(Integer recharges) {
        this.recharges = recharges;
    }

    public Map<String, String> postData() {
        Map<String, String> obj = new HashMap<>();
        // The id is parsed to an int and turned back into text, so "06" is sent as "6". A null id
        // becomes "null", and that or any other non-numeric id throws NumberFormatException.
        obj.put("id", "" + Integer.parseInt(""+this.id));
        // The double is written in Java's default form, so 70 becomes "70.0".
        obj.put("balance", "" + this.balance);
        obj.put("active", "" + this.active);
        return obj;
    }
}
