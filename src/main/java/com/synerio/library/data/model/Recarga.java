/*
 * Recarga holds one top-up record. It mixes server-side values (currency, hours, promotion, extra
 * hours, value, creation date) with the app's own data (id, number, name, result, retail price,
 * coupon). With only the implicit constructor, every field starts null until its setter is called.
 * isNauta() applies Order's "@" rule to the number field.
 */
package com.synerio.library.data.model;

import java.util.Date;

public class Recarga {

    /**
     * Moneda
     */
    private String currency;

    /**
     * horas de conexión en nauta
     */
    private Float horas;

    /**
     * Descripcion de la promoción
     */
    private String promotion;

    /**
     * Cantidad de horas extras si se recarga durante la promoción
     */
    private Integer promotion_extra;

    /**
     * Valor
     */
    private Float value;

    /**
     * Fecha de creación
     */
    private Date creation_date;

    // Datos propios

    /**
     * ID
     */
    private String tid;

    /**
     * Número celular que recarga
     */
    private String number;

    /**
     * Nombre de la persona que recibe la recarga
     */
    private  String name;

    /**
     * Resultado
     */
    private String result;

    /**
     * Precio al cliente
     */
    private Float retail_price;

    /**
     * Cupon
     */
    private String cupon;

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * This is boxed and null until set, so unboxing it to a float without a check throws
     * NullPointerException.
     */
    public Float getHoras() {
        return horas;
    }

    public void setHoras(Float horas) {
        this.horas = horas;
    }

    public String getPromotion() {
        return promotion;
    }

    public void setPromotion(String promotion) {
        this.promotion = promotion;
    }

    /**
     * The count of extra hours is an Integer and stays null when no promotion data has been set.
     */
    public Integer getPromotion_extra() {
        return promotion_extra;
    }

    public void setPromotion_extra(Integer promotion_extra) {
        this.promotion_extra = promotion_extra;
    }

    /**
     * This is also boxed, and it is separate from retail_price, which holds the price charged to
     * the client.
     */
    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    /**
     * This returns the stored Date object itself, so changing it through the caller alters this
     * record.
     */
    public Date getCreation_date() {
        return creation_date;
    }

    /**
     * The caller's Date reference is kept rather than copied, and later changes to it show here.
     */
    public void setCreation_date(Date creation_date) {
        this.creation_date = creation_date;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * This is a Float, while Price keeps retail_price as a primitive double, so converting between
     * them needs a null check.
     */
    public Float getRetail_price() {
        return retail_price;
    }

    public void setRetail_price(Float retail_price) {
        this.retail_price = retail_price;
    }

    public String getCupon() {
        return cupon;
    }

    public void setCupon(String cupon) {
        this.cupon = cupon;
    }

    public Boolean isNauta(){
        // It is true when number contains "@" anywhere and false when number is null.
        return (number != null && number.indexOf("@") != -1);
    }

    @Override
    public String toString() {
        // creation_date is printed through Date.toString, and null fields print as "null".
        return "Recarga{" +
                "tid='" + tid + '\'' +
                ", horas=" + horas +
                ", promotion=" + promotion +
                ", promotion_extra=" + promotion_extra +
                ", value=" + value +
                ", currency=" + currency +
                ", creation_date=" + creation_date +
                ", number='" + number + '\'' +
                ", is_nauta='" + isNauta() + '\'' +
                ", name='" + name + '\'' +
                ", cupon='" + cupon + '\'' +
                ", result=" + result +
                ", retail_price=" + retail_price +
                '}';
    }
}
