package com.syvabex.driverearnings.uber;

import android.content.Context;

import com.syvabex.driverearnings.R;

public class UberPriceLoader extends b.p.b.a_2<UberProduct> {

    private String url;
    private String serverToken;

    public UberPriceLoader(Context context, String url) {
        super(context);
        this.url = url;
        serverToken = context.getString(R.string.uber_server_token);
    }

    @Override
    protected void s() {
        h();
    }

    @Override
    public UberProduct G() {
        // A null url skips the request and gives null, the same result as a failed fetch or parse.
        if (url == null) {
            return null;
        } else {
            return UberApi.fetchProduct(url, serverToken);
        }
    }
}
