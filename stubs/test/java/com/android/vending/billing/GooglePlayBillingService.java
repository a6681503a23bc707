// Stand-in for Google Play's billing service: it sells the products it is given and answers unpaid; only a test's
// own call to markPaid marks a product paid.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public class GooglePlayBillingService extends IInAppBillingService.Stub
{
    private static final int PAGE_SIZE = 2;

    private final List<String> m_Products;///< Products that the store sells.
    private final List<String> m_Paid = new ArrayList<>();///< Products that were paid for.

    public GooglePlayBillingService(String... products)
    {
        m_Products = Arrays.asList(products);
    }

    public void register()
    {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", getClass().getName()), this);
    }

    public synchronized void markPaid(String productId)
    {
        m_Paid.add(productId);
    }

    public synchronized Intent purchaseScreenResult(String productId)
    {
        Intent result = new Intent();
        result.putExtra("RESPONSE_CODE", 0);
        result.putExtra("INAPP_PURCHASE_DATA", purchaseData(productId));
        return result;
    }

    private String purchaseData(String productId)
    {
        // Purchase data has no order id, purchase token or signature, and purchaseState is 1 for a
        // product not marked paid.
        return String.format("{\"productId\": \"%s\", \"purchaseState\": %d}", productId,
                m_Paid.contains(productId) ? 0 : 1);
    }

    private static Bundle response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        // Only API version 3 with type inapp is supported here, answering 3 otherwise; the real
        // service also supports later versions and subscriptions.
        return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<>();
        // Each entry holds only productId and type, without the price, title and description the
        // real service gives.
        for(String productId : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if(m_Products.contains(productId))
                details.add(String.format("{\"productId\": \"%s\", \"type\": \"%s\"}", productId, type));

        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload)
    {
        if(m_Paid.contains(sku))
            return response(7);
        if(!m_Products.contains(sku))
            return response(4);

        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE");
        purchaseScreen.putExtra("productId", sku);

        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        int start = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
        int end = Math.min(start + PAGE_SIZE, m_Paid.size());

        ArrayList<String> items = new ArrayList<>(m_Paid.subList(start, end));
        ArrayList<String> data = new ArrayList<>();
        for(String productId : items)
            data.add(purchaseData(productId));

        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        if(end < m_Paid.size())
            bundle.putString("INAPP_CONTINUATION_TOKEN", Integer.toString(end));
        return bundle;
    }
}
