package com.rallarex.cibo.pourmybear.models;

/** One ordered item as My orders lists it. */
public class Orders {

    private String product_name;
    private String quantity;
    private String date;

    public String getProduct_name() {
        return product_name;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getDate() {
        return date;
    }
}
