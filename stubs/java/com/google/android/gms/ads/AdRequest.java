// Plain stand-in for the ad service's request (an ad service is not rebuilt): builds an empty request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
