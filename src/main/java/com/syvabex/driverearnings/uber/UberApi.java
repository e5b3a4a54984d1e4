package com.syvabex.driverearnings.uber;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods to fetch and parse data with Uber products API
 */
public final class UberApi {


    /**
     * Returns new URL object from the given string URL.
     *
     * @param stringUrl string URL
     * @return URL object
     */
    private static URL createUrl(String stringUrl) {
        // Returns null for a malformed string. makeHttpRequest then returns an empty body, which
        // fails JSON parsing.
        URL url;
        try {
            url = new URL(stringUrl);
        } catch (MalformedURLException exception) {
            Log.e("TAG", "Error with creating URL ", exception);
            return null;
        }
        return url;
    }

    /**
     * Return UberProduct object by parsing a JSON response string
     *
     * @param productJSON JSON string we need to parse
     * @return product with price details
     */
    private static UberProduct parseProduct(String productJSON) {
        UberProduct product = null;

        try {
            JSONObject baseJsonResponse = new JSONObject(productJSON);
            // display_name and product_id are required. If either is missing, the JSONException is
            // caught and null is returned.
            String displayName = baseJsonResponse.getString("display_name");
            String productId = baseJsonResponse.getString("product_id");
            // The product is created before its prices are read. A JSONException inside
            // price_details therefore returns a product with name and id but priceDetailsLoaded
            // still false.
            product = new UberProduct(displayName, productId);
            readPriceDetails(baseJsonResponse, product);
        } catch (JSONException e) {
            Log.e("QueryUtilsUber", "Problem parsing the product JSON results", e);
        }

        return product;
    }

    /**
     * Sets the product's price details from its "price_details" object, if it has one. A
     * JSONException leaves the product without them.
     */
    private static void readPriceDetails(JSONObject productJson, UberProduct product) throws JSONException {
        float baseFare;
        float costPerMinute;
        float costPerDistance;
        float minimumFare;
        float cancellationFee;
        float bookingFee;
        String currencyCode;
        String distanceUnit;
        if (productJson.has("price_details")) {
            JSONObject priceDetails = productJson.getJSONObject("price_details");

            currencyCode = priceDetails.getString("currency_code");
            distanceUnit = priceDetails.getString("distance_unit");
            // JSON numbers are narrowed from double to float.
            baseFare = (float) priceDetails.getDouble("base");
            minimumFare = (float) priceDetails.getDouble("minimum");
            costPerMinute = (float) priceDetails.getDouble("cost_per_minute");
            costPerDistance = (float) priceDetails.getDouble("cost_per_distance");
            cancellationFee = (float) priceDetails.getDouble("cancellation_fee");
            // -1 means no "Booking fee" entry was found, the same value as the UberProduct
            // constructor default.
            bookingFee = -1.0f;
            if (priceDetails.has("service_fees")) {
                JSONArray serviceFees = priceDetails.getJSONArray("service_fees");
                for (int i = 0; i < serviceFees.length(); i++) {
                    JSONObject serviceFeesEntry = serviceFees.getJSONObject(i);
                    String serviceFeeName = serviceFeesEntry.getString("name");
                    // The name match is exact and case-sensitive, and only the first matching
                    // entry counts.
                    if (serviceFeeName.equals("Booking fee")) {
                        bookingFee = (float) serviceFeesEntry.getDouble("fee");
                        break;
                    }
                }
            }

            product.setPriceDetails(currencyCode, distanceUnit, baseFare, minimumFare, costPerMinute, costPerDistance, cancellationFee, bookingFee);
        }
    }

    /**
     * Return a list of {@link UberProduct} objects that has been built up from
     * parsing the given JSON response.
     */
    private static List<UberProduct> parseProductList(String productListJSON) {

        // Never null. An entry that fails to parse is left out; if the response itself fails, the
        // list is empty.
        List<UberProduct> products = new ArrayList<>();

        try {
            JSONObject baseJsonResponse = new JSONObject(productListJSON);
            JSONArray productArray = baseJsonResponse.getJSONArray("products");
            for (int i = 0; i < productArray.length(); i++) {
                try {
                    JSONObject currentProduct = productArray.getJSONObject(i);
                    String productType = currentProduct.getString("product_group");
                    boolean isShared = currentProduct.getBoolean("shared");
                    // Taxi-group and shared products are dropped. Both keys are required, and a
                    // missing one skips the entry.
                    if (productType.equals("taxi") || isShared) {
                        continue;
                    }
                    String displayName = currentProduct.getString("display_name");
                    String productId = currentProduct.getString("product_id");
                    UberProduct product = new UberProduct(displayName, productId);

                    readPriceDetails(currentProduct, product);

                    products.add(product);
                } catch (JSONException e) {
                    // An entry that fails to parse is skipped; the entries after it are still read.
                    Log.e("QueryUtilsUber", "Problem parsing a product of the JSON results", e);
                }
            }


        } catch (JSONException e) {
            Log.e("QueryUtilsUber", "Problem parsing the product JSON results", e);
        }

        return products;
    }

    /**
     * Returns uber Product for the specific url address
     *
     * @return a product with price details
     */
    static UberProduct fetchProduct(String productUrlString, String serverToken) {
        URL productUrl = createUrl(productUrlString);

        String jsonResponse = null;
        try {
            // The token goes through replaceSevenWithThree twice, so its first two "7" characters
            // become "3" before it is sent. A token with one 7 or none changes less.
            jsonResponse = makeHttpRequest(productUrl, replaceSevenWithThree(replaceSevenWithThree(serverToken)), true);
        } catch (IOException e) {
            // jsonResponse stays null only if closing the stream threw. Network errors and non-200
            // replies give an empty string instead.
            Log.e("TAG", "Error closing input stream", e);
        }

        return parseProduct(jsonResponse);
    }

    /**
     * Returns uber products for the specific url address
     *
     * @return a list of the products in the response
     */
    static List<UberProduct> fetchProducts(String productsUrlString, String serverToken) {
        URL productsUrl = createUrl(productsUrlString);

        String jsonResponse = null;
        try {
            // Same token handling as fetchProduct: the first two "7" characters become "3".
            jsonResponse = makeHttpRequest(productsUrl, replaceSevenWithThree(replaceSevenWithThree(serverToken)), true);
        } catch (IOException e) {
            Log.e("TAG", "Error closing input stream", e);
        }

        return parseProductList(jsonResponse);
    }

    /**
     * Make an HTTP request to the given URL and return a String as the response.
     */
    private static String makeHttpRequest(URL url, String serverToken, boolean isServerToken) throws IOException {
        // This empty default is returned for a null url, a non-200 status or an IOException during
        // the request.
        String jsonResponse = "";
        if (url == null) {
            return jsonResponse;
        }
        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            // Read timeout 10 s, connect timeout 15 s.
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.setRequestMethod("GET");
            String autorizationString;
            // Both callers in this class pass true, so requests always send "Token <token>" and
            // the Bearer branch is not reached from here.
            if (isServerToken) {
                autorizationString = "Token " + serverToken;
            } else {
                autorizationString = "Bearer " + serverToken;
            }
            urlConnection.setRequestProperty("Authorization", autorizationString);
            urlConnection.setRequestProperty("Accept-Language", "en_US");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.connect();
            // Only status 200 is read. Any other status, including other 2xx codes, leaves the
            // body empty.
            if (urlConnection.getResponseCode() == 200) {
                inputStream = urlConnection.getInputStream();
                jsonResponse = readFromStream(inputStream);
            } else {
                Log.e("TAG", "Error response code: " + urlConnection.getResponseCode());
            }
        } catch (IOException e) {
            Log.e("TAG", "Problem retrieving the product JSON results.", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return jsonResponse;
    }


    /**
     * Convert the {@link InputStream} into a String containing whole query result.
     */
    private static String readFromStream(InputStream inputStream) throws IOException {
        StringBuilder output = new StringBuilder();
        if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            BufferedReader reader = new BufferedReader(inputStreamReader);
            // Line breaks are dropped while joining, which JSON parsing tolerates.
            String line = reader.readLine();
            while (line != null) {
                output.append(line);
                line = reader.readLine();
            }
        }
        return output.toString();
    }

    /**
     * Replaces the first "7" in the given string with "3".
     */
    private static String replaceSevenWithThree(String word) {
        // Only the first occurrence changes: "a7b7c" becomes "a3b7c". replaceFirst treats "7" as a
        // regex, which matches the literal digit.
        return word.replaceFirst("7", "3");
    }
}
