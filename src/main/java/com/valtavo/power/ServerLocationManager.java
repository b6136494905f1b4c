package com.valtavo.power;

/**
 * Holds the server location types that the server lists hand to their host.
 */
public class ServerLocationManager {

    /**
     * A picked server: its name, protocol, country, flag URL and the provider's own data as JSON.
     */
    public static class ServerLocation {
        public String locationName;
        public int protocol;
        public String countryCode;
        public String serverImgURL;
        public String extras;

        public ServerLocation withLocationName(String locationName) {
            this.locationName = locationName;
            return this;
        }

        public ServerLocation withProtocol(int protocol) {
            this.protocol = protocol;
            return this;
        }

        public ServerLocation withCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public ServerLocation withServerImgURL(String serverImgURL) {
            this.serverImgURL = serverImgURL;
            return this;
        }

        public ServerLocation withExtras(String extras) {
            this.extras = extras;
            return this;
        }
    }
}
