package com.rallarex.cibo.pourmybear.models;

/** A plan category as the category list sends it. */
public class PlanCategory {

    private String id;
    private String category;

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }
}
