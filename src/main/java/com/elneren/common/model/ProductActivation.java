/*
 * Plain holder for product-activation data: days left until expiry, whether to tell the user about
 * it, a web-shop URI and a business name. It has no logic; the values are stored and returned
 * exactly as set.
 */
package com.elneren.common.model;

public class ProductActivation {

    /**
     * Plain int, so it may be zero or negative; nothing here limits it.
     */
    private int daysTillExpiry;

    private boolean informAboutExpiry;

    private String webShopURI;

    private String businessName;

    public int getDaysTillExpiry() {
        return daysTillExpiry;
    }

    public void setDaysTillExpiry(int daysTillExpiry) {
        this.daysTillExpiry = daysTillExpiry;
    }

    public boolean isInformAboutExpiry() {
        return informAboutExpiry;
    }

    public void setInformAboutExpiry(boolean informAboutExpiry) {
        this.informAboutExpiry = informAboutExpiry;
    }

    public String getWebShopURI() {
        return webShopURI;
    }

    public void setWebShopURI(String webShopURI) {
        this.webShopURI = webShopURI;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }
}
