package info.selmevia.usageanalyzer;

import com.android.billingclient.api.ProductDetails;

/**
 * Fields for one billing product. purchased and pending start false, and productDetails starts
 * null until it is filled in.
 */
public class ProductInfo {
    String productId;
    String title;
    String price;
    String description;
    String currencyCode;
    String formattedPrice;
    boolean purchased = false;
    boolean pending = false;
    ProductDetails productDetails = null;
}
