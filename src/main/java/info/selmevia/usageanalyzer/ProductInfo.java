/*
 * Plain holder for one billing product: its texts, price strings, type, purchased and pending
 * flags, and the ProductDetails it came from.
 */
package info.selmevia.usageanalyzer;

import com.android.billingclient.api.ProductDetails;

public class ProductInfo {
    String title;
    String description;
    String productId;
    String price;
    String formattedPrice;
    String productType;
    boolean purchased = false;
    boolean pending = false;
    ProductDetails productDetails = null;
}
