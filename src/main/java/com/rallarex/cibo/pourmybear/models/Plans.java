/*
 * Read-only holder of one plan; every value, amounts included, is a String, so callers parse
 * whatever they compute with.
 */
package com.rallarex.cibo.pourmybear.models;

/** A subscription plan as the plan list sends it. */
public class Plans {

    /**
     * There are no setters, so a Plans built with new keeps every field null and each getter
     * returns null.
     */
    private String id;
    private String plan_name;
    private String tenure;
    private String amount;
    private String unit_val;
    private String unit;
    private String currency;
    private String duration;
    private String duration_type;
    private String extra_cost;
    private String created;

    public String getId() {
        return id;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public String getTenure() {
        return tenure;
    }

    public String getAmount() {
        return amount;
    }

    public String getUnit_val() {
        return unit_val;
    }

    public String getUnit() {
        return unit;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDuration() {
        return duration;
    }

    public String getDuration_type() {
        return duration_type;
    }

    public String getExtra_cost() {
        return extra_cost;
    }

    public String getCreated() {
        return created;
    }
}
