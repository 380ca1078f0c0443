// Stand-in for the ads SDK's AdRequest, which the registry does not serve: it requests nothing.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        /**
         * The agent is ignored here; the ads SDK's builder keeps it.
         */
        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
