package com.synerio.library.data.model;

/**
 * One operator of the product list: its display name and the code that names its logo drawable.
 */
public class Operator {

    private String name;
    private String code;

    /**
     * Both values are stored as given; neither is checked for null.
     */
    public Operator(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Each field is quoted, so an empty name or code shows as ''.
        return "Operator{" +
                "name='" + name + '\'' +
                ", code='" + code + '\'' +
                '}';
    }
}
