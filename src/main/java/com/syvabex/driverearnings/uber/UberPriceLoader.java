/*
 * Fetches one Uber product with its price details on a background thread through
 * UberApi.fetchProduct, using a server token read from string resources.
 */
package com.syvabex.driverearnings.uber;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.syvabex.driverearnings.R;

public class UberPriceLoader extends AsyncTaskLoader<UberProduct> {

    private String url;
    private String serverToken;

    public UberPriceLoader(Context context, String url) {
        super(context);
        this.url = url;
        serverToken = context.getString(R.string.uber_server_token);
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a new fetch; no earlier result is kept.
        forceLoad();
    }

    @Override
    public UberProduct loadInBackground() {
        if (url == null) {
            return null;
        } else {
            return UberApi.fetchProduct(url, serverToken);
        }
    }
}
