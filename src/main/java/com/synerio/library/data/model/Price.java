/*
 * Price describes one priced top-up option for an operator and can turn it into a map for posting.
 * The constructor makes id equal to top_up_value, but the two have separate setters and can
 * diverge afterwards. postData() sends six fields and leaves out id. retail_price stays a number
 * in it, which is why the map holds Object values.
 */
package com.synerio.library.data.model;

import java.util.HashMap;
import java.util.Map;

public class Price {

    /**
     * ID API
     */
    private String id;

    /**
     * IDV - Valor
     */
    private String top_up_value;
    /**
     * This is the operator code; postData sends it under "operator_code", but toString leaves it
     * out.
     */
    private String operator_code;

    /**
     * Precio
     */
    private double retail_price;

    /**
     * Descripción del valor
     */
    private String top_up_value_description;

    /**
     * Operadora
     */
    private String operator_name;

    /**
     * Moneda en la que serán recibidos los saldos
     */
    private String received;

    public Price(String top_up_value, double retail_price, String top_up_value_description, String operator_name, String operator_code, String received) {
        this.top_up_value = top_up_value;
        // id starts as a copy of the top-up value reference, so setId or setTop_up_value later
        // changes only one of them.
        this.id = top_up_value;
        this.retail_price = retail_price;
        this.top_up_value_description = top_up_value_description;
        this.operator_name = operator_name;
        this.operator_code = operator_code;
        this.received = received;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOperator_code() {
        return operator_code;
    }

    public void setOperator_code(String operator_code) {
        this.operator_code = operator_code;
    }

    public String getTop_up_value() {
        return top_up_value;
    }

    public void setTop_up_value(String top_up_value) {
        this.top_up_value = top_up_value;
    }

    public double getRetail_price() {
        return retail_price;
    }

    public void setRetail_price(double retail_price) {
        this.retail_price = retail_price;
    }

    public String getTop_up_value_description() {
        return top_up_value_description;
    }

    public void setTop_up_value_description(String top_up_value_description) {
        this.top_up_value_description = top_up_value_description;
    }

    public String getOperator_name() {
        return operator_name;
    }

    public void setOperator_name(String operator_name) {
        this.operator_name = operator_name;
    }

    public String getReceived() {
        return received;
    }

    public void setReceived(String received) {
        this.received = received;
    }

    @Override
    public String toString() {
        // This text includes neither id nor operator_code.
        return "Price{" +
                "top_up_value='" + top_up_value + '\'' +
                ", retail_price=" + retail_price +
                ", top_up_value_description=" + top_up_value_description +
                ", operator_name='" + operator_name + '\'' +
                ", received='" + received + '\'' +
                '}';
    }

    public Map<String,Object> postData() {
        Map<String,Object> obj = new HashMap<>();
        // Null fields are stored as null values, since HashMap accepts them, rather than being
        // skipped as in Order.postData.
        obj.put("top_up_value", top_up_value);
        obj.put("top_up_value_description", top_up_value_description);
        obj.put("operator_name", operator_name);
        obj.put("operator_code", operator_code);
        obj.put("received", received);
        // The double is autoboxed to a Double and not converted to text like the other values.
        obj.put("retail_price", retail_price);
        return obj;
    }
}
