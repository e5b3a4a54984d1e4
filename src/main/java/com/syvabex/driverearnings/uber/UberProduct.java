/*
 * Holds one Uber product's display name and id, plus price details that start unset.
 * setPriceDetails fills those details in as a group, called either while the API response is
 * parsed or through copyFrom another product. isPriceDetailsLoaded tells the two states apart.
 */
package com.syvabex.driverearnings.uber;

/**
 * Uber product class
 */
public class UberProduct {

    private String displayName;
    private String productId;
    private float fareEstimate;
    private boolean priceDetailsLoaded;
    private String currencyCode;
    private String distanceUnit;
    private float baseFare;
    private float minimumFare;
    private float costPerMinute;
    private float costPerDistance;
    private float cancellationFee;
    /**
     * Stays -1 when the response's service fees include no entry named Booking fee.
     */
    private float bookingFee;


    public UberProduct(String productDisplayName, String productId) {
        displayName = productDisplayName;
        this.productId = productId;
        priceDetailsLoaded = false;
        currencyCode = "";
        distanceUnit = "";
        // Both start at -1, where the other rates start at the field default 0; readPriceDetails
        // also uses -1 for a missing booking fee.
        fareEstimate = -1.0f;
        bookingFee = -1.0f;
    }


    public float getBaseFare() {
        return baseFare;
    }

    public float getBookingFee() {
        return bookingFee;
    }

    public float getCancellationFee() {
        return cancellationFee;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public float getMinimumFare() {
        return minimumFare;
    }

    public String getDisplayName() {
        return displayName;
    }

    public float getCostPerDistance() {
        return costPerDistance;
    }

    public float getCostPerMinute() {
        return costPerMinute;
    }

    public String getProductId() {
        return productId;
    }

    public float getFareEstimate() {
        return fareEstimate;
    }

    public boolean isPriceDetailsLoaded() {
        return priceDetailsLoaded;
    }

    /**
     * Copies only the price details, not the name, id or fare estimate. It marks this product
     * loaded even when the source never had details, in which case it takes the source's defaults.
     */
    public void copyFrom(UberProduct otherProduct) {
        setPriceDetails(otherProduct.getCurrencyCode(), otherProduct.getDistanceUnit(), otherProduct.getBaseFare(), otherProduct.getMinimumFare(), otherProduct.getCostPerMinute(), otherProduct.getCostPerDistance(), otherProduct.getCancellationFee(), otherProduct.getBookingFee());
    }

    void setPriceDetails(String currencyCode, String distanceUnit, float baseFare, float minimumFare, float costPerMinute, float costPerDistance, float cancellationFee, float bookingFee) {
        priceDetailsLoaded = true;
        this.currencyCode = currencyCode;
        // Any unit other than exactly km is stored as mi, so mile becomes mi; a null unit throws
        // NullPointerException here.
        if (distanceUnit.equals("km")) {
            this.distanceUnit = distanceUnit;
        } else {
            this.distanceUnit = "mi";
        }
        this.baseFare = baseFare;
        this.minimumFare = minimumFare;
        this.costPerMinute = costPerMinute;
        this.costPerDistance = costPerDistance;
        this.cancellationFee = cancellationFee;
        this.bookingFee = bookingFee;
    }
}
