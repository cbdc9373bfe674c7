/*
 * Builds the service interface implementation for one data center and API key, attaching an
 * interceptor that authenticates every request.
 */
package com.meltetec.android.chimpbot2.model.api;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class MailChimpWebServiceHelper {
    public static MailChimpWebService createMailChimpWebService(
            String dataCenter, String apikey) {
        // The meltetec.endpoint system property, when set, points every data center at
        // <endpoint>/<dc>/3.0/ instead.
        String endpoint = System.getProperty("meltetec.endpoint");
        String baseUri = String.format(endpoint == null ? MailChimpWebService.BASE_URI_FORMAT
                : endpoint + "/%s/3.0/", dataCenter);
        RestAdapter.Builder adapterBuilder = new RestAdapter.Builder()
                .setEndpoint(baseUri)
                .setRequestInterceptor(
                        new MailChimpRequestIntercepter(apikey));
        RestAdapter adapter = adapterBuilder.build();

        return adapter.create(MailChimpWebService.class);
    }

    private static class MailChimpRequestIntercepter
            implements RequestInterceptor {
        private String mApikey;

        public MailChimpRequestIntercepter(String apikey) {
            mApikey = apikey;
        }

        @Override
        public void intercept(RequestFacade request) {
            // Runs before each request, so every call carries "apikey " followed by the key given
            // to the factory.
            request.addHeader("Authorization", "apikey " + mApikey);
        }
    }
}
