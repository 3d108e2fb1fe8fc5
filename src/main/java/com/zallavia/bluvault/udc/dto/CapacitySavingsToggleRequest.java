/*
 * Holds two request values, a product type string and a nullable Boolean toggle, as a mutable bean
 * filled through its setters and read through its getters; neither field is checked or given a
 * default.
 */
package com.zallavia.bluvault.udc.dto;

public class CapacitySavingsToggleRequest {

    private String productType;
    private Boolean toggleCapacitySavings;

    // getters & setters

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public Boolean getToggleCapacitySavings() {
        return toggleCapacitySavings;
    }

    public void setToggleCapacitySavings(Boolean toggleCapacitySavings) {
        this.toggleCapacitySavings = toggleCapacitySavings;
    }
}
