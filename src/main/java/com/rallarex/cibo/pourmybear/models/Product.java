/*
 * One shop product, with its quantity as text. MySingleton.getAmount fills a list of these from
 * productJSON with Gson, so each field name is the JSON key it is read from. Serializable lets a
 * Product travel in an Intent extra or a Bundle.
 */
package com.rallarex.cibo.pourmybear.models;

import java.io.Serializable;

/** A product of the shop; the bag holds these with their quantity. */
public class Product implements Serializable {

    private String id;
    private String code;
    private String name;
    private String details;
    private String price;
    private String quantity;
    private String product_details;
    private String tax_rate;
    private String image;
    private String purchase_unit;
    private String sale_unit;
    private String unit;
    private String tax_method;

    public String getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    /**
     * getAmount parses price with Float.valueOf, so decimal text such as "2.50" is accepted.
     */
    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    /**
     * Quantity is the only field with a setter, so it is the only one that can change after
     * filling. getAmount parses it with Integer.valueOf, so it is expected as whole-number text
     * such as "3".
     */
    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getProduct_details() {
        return product_details;
    }

    public String getTax_rate() {
        return tax_rate;
    }

    public String getImage() {
        return image;
    }

    public String getPurchase_unit() {
        return purchase_unit;
    }

    public String getSale_unit() {
        return sale_unit;
    }

    public String getUnit() {
        return unit;
    }

    public String getTax_method() {
        return tax_method;
    }
}
