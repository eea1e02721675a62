/*
 * Read-only view of one saved card; every field is a String, including the expiry month and year.
 */
package com.rallarex.cibo.pourmybear.models;

/** A saved card as the card list sends it. */
public class CardData {

    /**
     * With no setters and no constructor arguments, these stay null unless something fills them by
     * reflection, as a JSON mapper does by matching field names to keys.
     */
    private String card_no;
    private String exp_mon;
    private String exp_year;
    private String kalixa_userid;
    private String token_key;
    private String payment_method_id;
    private String token_id;

    public String getCard_no() {
        return card_no;
    }

    public String getExp_mon() {
        return exp_mon;
    }

    public String getExp_year() {
        return exp_year;
    }

    public String getKalixa_userid() {
        return kalixa_userid;
    }

    public String getToken_key() {
        return token_key;
    }

    public String getPayment_method_id() {
        return payment_method_id;
    }

    public String getToken_id() {
        return token_id;
    }
}
