// Stand-in for Play Billing (not served here): product details made up from the product id.
package com.android.billingclient.api;

import java.text.NumberFormat;

public class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails offerDetails;

    /**
     * Title, description and price are invented; the price runs 0.99 to 4.99 by id hash, where
     * Play Billing returns the listed values.
     */
    ProductDetails(String productId, String productType, String appName) {
        this.productId = productId;
        this.productType = productType;
        this.title = productId + " (" + appName + ")";
        this.offerDetails = new OneTimePurchaseOfferDetails(
                NumberFormat.getCurrencyInstance().format(0.99 + Math.floorMod(productId.hashCode(), 5)));
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return "Item " + productId;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offerDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
