// Stand-in for Google Play Billing 3.x (not served; 4.x dropped Purchase.getSku): one product of the in-memory catalogue. The formatted price is computed from the micros and currency.
package com.android.billingclient.api;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.Locale;

public final class SkuDetails {

    private final String sku;
    private final String type;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    SkuDetails(String sku, String type, long priceAmountMicros, String priceCurrencyCode) {
        this.sku = sku;
        this.type = type;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    String getSku() {
        return sku;
    }

    /** For example "₩1,100" or "$4.99". */
    public String getPrice() {
        // Unlike the Billing library, which returns the store's localized price, this formats the
        // micros with the US symbol, e.g. 4990000 USD gives "$4.99".
        Currency currency = Currency.getInstance(priceCurrencyCode);
        int digits = Math.max(currency.getDefaultFractionDigits(), 0);
        BigDecimal amount = BigDecimal.valueOf(priceAmountMicros).movePointLeft(6).setScale(digits, RoundingMode.HALF_UP);
        DecimalFormat format = new DecimalFormat(digits == 0 ? "#,##0" : "#,##0." + "0".repeat(digits));
        return currency.getSymbol(Locale.US) + format.format(amount);
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        // Real titles come from the store listing; here the title is built from the sku and the
        // price.
        return sku + " (" + getPrice() + ")";
    }

    public String getDescription() {
        return "In-app product " + sku;
    }

    public String getType() {
        return type;
    }
}
