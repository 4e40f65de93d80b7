/*
 * Stand-in for the ad service's request. The ad service is not part of this project and is not
 * rebuilt: a request here is built as the screens build it, and nothing sends it.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
