package com.google.android.gms.ads;

/**
 * STAND-IN for the Google Mobile Ads request: the builder takes test devices and the request
 * carries nothing, since no ad is fetched.
 */
public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
