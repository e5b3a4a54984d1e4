/*
 * Fetches the list of Uber products on a background thread through UberApi.fetchProducts, using a
 * server token read from string resources at construction.
 */
package com.syvabex.driverearnings.uber;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.syvabex.driverearnings.R;

import java.util.List;

public class UberProductLoader extends AsyncTaskLoader<List<UberProduct>> {

    private String url;
    private String serverToken;

    public UberProductLoader(Context context, String url) {
        super(context);
        this.url = url;
        serverToken = context.getString(R.string.uber_server_token);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public List<UberProduct> loadInBackground() {
        if (url == null) {
            // A null URL yields null rather than an empty list, and sends no request.
            return null;
        } else {
            return UberApi.fetchProducts(url, serverToken);
        }
    }
}
