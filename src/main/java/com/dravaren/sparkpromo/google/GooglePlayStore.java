/*
 * Bridges the Android in-app billing service (API version 3, "inapp" items) to native code. It
 * binds to the Play Store billing service and forwards readiness changes. Purchases, restores and
 * product-detail queries run on background AsyncTasks, and their outcomes are reported through
 * native notify methods. Each kind of operation tracks its pending request in a token field, which
 * is set when the task starts and cleared by the matching success or failure handler. Purchase
 * results arrive through onActivityResult, which the host activity must forward. Owned products
 * are recorded in private shared preferences, with keys and values encrypted by Blowfish.
 */
package com.dravaren.sparkpromo.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.dravaren.sparkpromo.IStoreEventListener;
import com.dravaren.sparkpromo.kernel.Security;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayStore implements IStoreEventListener
{
    private final String SIGNATURE_ALGORITHM    = "SHA1withRSA";
    private final String CRYPT_ALGORITM         = "Blowfish";
    private final String PREFERENCES_KEY        = "GOOGLE_PLAY_STORE_PREFERENCES";
    private final String TAG                    = "GooglePlayStore";

    /**
     * Billing API version passed to every service call here: isBillingSupported, getBuyIntent,
     * getPurchases and getSkuDetails.
     */
    private final int    IAP_API                = 3;
    private final String IAP_TYPE               = "inapp";
    /**
     * Request code given to startIntentSenderForResult; onActivityResult ignores results carrying
     * any other code.
     */
    private final int    IAP_PURCHASE_REQUEST_CODE = 4201;

    /**
     * Response codes as read from the billing service's RESPONSE_CODE field. Code 2 has no
     * constant, so resultToString logs it as an unknown code.
     */
    private final int RESULT_OK                 = 0;
    private final int RESULT_USER_CANCELED      = 1;
    private final int RESULT_BILLING_UNAVAILABLE = 3;
    private final int RESULT_ITEM_UNAVAILABLE   = 4;
    private final int RESULT_DEVELOPER_ERROR    = 5;
    private final int RESULT_ERROR              = 6;
    private final int RESULT_ITEM_ALREADY_OWNED = 7;
    private final int RESULT_ITEM_NOT_OWNED     = 8;

    private final Activity m_Activity;///< Activity the store is working on.
    private final String m_Key;///< Key used to encrypt the locally stored purchase states.

    private IInAppBillingService m_Service = null;///< Used to access Google Play Store.
    private ServiceConnection m_ServiceConnection = null;///< Connection with Google Play Store service.
    private boolean m_IsFirstRun    = true;///< True until the service has become ready for the first time.
    private String m_PurchaseToken  = null;///< Holds the product ID for purchase in progress.
    private Object m_RestoreToken   = null;///< Holds restore token when in progress.
    private Object m_QueryToken     = null;///< Holds query token when in progress.

    // Notifications passed to native code.

    private native void notifyServiceReady();
    private native void notifyServiceNotReady();
    private native void notifyServiceNotSupported(int code, String message);
    /**
     * Purchase callbacks pass the product id as both the token and the product id, since purchase
     * uses the id itself as its token.
     */
    private native void notifyPurchaseSucceeded(Object token, String productId);
    private native void notifyPurchaseRestored(Object token, String productId);
    private native void notifyPurchaseFailed(Object token, String productId, int code, String message);
    private native void notifyPurchaseCancelled(Object token, String productId);
    /**
     * Called once for each owned SKU during a restore, before notifyRestoreSucceeded or
     * notifyRestoreFailed ends it.
     */
    private native void notifyRestoreProduct(Object token, String productId);
    private native void notifyRestoreFailed(Object token, int code, String message);
    private native void notifyRestoreSucceeded(Object token);
    private native void notifyQuerySucceeded(Object token, String[] details);
    private native void notifyQueryFailed(Object token, int code, String message);

    /**
     * Derives the encryption key, creates the service connection and binds to the billing service.
     * Readiness is reported later through onServiceConnected, while a failed bind reports
     * not-supported from within the constructor.
     */
    public GooglePlayStore(Activity activity)
    {
        m_Activity = activity;
        // The key comes from Security.getUniqueDeviceId with a fixed identifier as its second
        // argument. Changing either argument makes earlier stored entries unreadable, so
        // isPurchased then returns false for every product.
        m_Key = Security.getUniqueDeviceId(activity, "{BAC0DEB9-4FAF-49E1-BDC6-FB99B9361EF4}");

        m_ServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Converts the binder to the AIDL interface. A non-null m_Service is the test that
                // purchase, restoreProducts and getProductDetails use to decide whether requests
                // may start.
                m_Service = IInAppBillingService.Stub.asInterface(service);

                try
                {
                    // Asks whether API 3 supports "inapp" items for this package. Only 0 counts as
                    // ready; any other code is passed to native code along with the reason text.
                    int response = m_Service.isBillingSupported(IAP_API, m_Activity.getPackageName(), IAP_TYPE);

                    if(response == RESULT_OK)
                        handleServiceReady();
                    else
                        handleServiceNotSupported(response, "Billing verion or type is not supported.");
                }
                catch(RemoteException e)
                {
                    handleServiceNotSupported(RESULT_ITEM_ALREADY_OWNED, "Failed to invoke 'isBillingSupported'.");
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Native code is told before the reference is cleared. After this, new requests
                // fail with "Billing service is not ready." until onServiceConnected runs again.
                handleServiceNotReady();
                m_Service = null;
            }
        };

        // Setting the package makes the intent explicit, so it targets only the Play Store app's
        // billing service.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // BIND_AUTO_CREATE starts the service if it is not running. When the bind returns false,
        // no connection callback will follow, so the not-supported notice is the only readiness
        // signal.
        boolean result = m_Activity.bindService(serviceIntent, m_ServiceConnection, Context.BIND_AUTO_CREATE);
        if(!result)
            handleServiceNotSupported(RESULT_BILLING_UNAVAILABLE, "Failed to bind to IAP service.");
    }

    /**
     * Unbinds only while m_Service is set, that is, between onServiceConnected and
     * onServiceDisconnected.
     */
    @Override
    public void destroy()
    {
        if(m_Service != null)
            m_Activity.unbindService(m_ServiceConnection);
    }

    /**
     * The host activity must forward its results here. Only the purchase flow launched with
     * request code 4201 is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == IAP_PURCHASE_REQUEST_CODE)
            handlePurchaseResult(resultCode, data);
    }

    /**
     * m_IsFirstRun only changes the log text, telling the first connection apart from a
     * reconnection.
     */
    private void handleServiceReady()
    {
        if(m_IsFirstRun)
            Log.d(TAG, "Service ready.");
        else
            Log.d(TAG, "Service connected restored.");

        m_IsFirstRun = false;
        notifyServiceReady();
    }

    private void handleServiceNotReady()
    {
        Log.d(TAG, "Service connection lost.");
        notifyServiceNotReady();
    }

    private void handleServiceNotSupported(int response, String reason)
    {
        Log.d(TAG, "Service not ready.");
        notifyServiceNotSupported(response, reason);
    }

    /**
     * Both the product id and the flag are encrypted, so the preference key is the Base64
     * ciphertext of the id. isPurchased can find the entry only because encrypting the same id
     * with the same key gives the same text each time. Any failure is printed and nothing is
     * stored.
     */
    private synchronized void setIsPurchased(String productId, boolean value)
    {
        try
        {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(encryptText(productId), encryptText(Boolean.toString(value)));
            editor.apply();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no entry, when decryption throws, or when the decrypted text is
     * not "true" (compared case-insensitively). For example, after a purchase of "gold", the entry
     * keyed by the encrypted "gold" decrypts to "true", so the result is true.
     */
    public synchronized boolean isPurchased(String productId)
    {
        boolean result = false;

        try
        {
            SharedPreferences preferences = getPreferences();
            String text = preferences.getString(encryptText(productId), null);
            if(text != null)
                result = Boolean.parseBoolean(decryptText(text));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the product id as the request token. The request is refused when the service is not
     * connected or another purchase is pending. Otherwise m_PurchaseToken claims the slot under
     * the object lock before the background task asks for a buy intent.
     */
    public synchronized Object purchase(String productId)
    {
        if(m_Service == null)
        {
            final String s = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Calls native code directly rather than handlePurchaseFailed, so
                    // m_PurchaseToken is not cleared on this refusal path.
                    notifyPurchaseFailed(s, s, RESULT_ERROR, "Billing service is not ready.");
                }
            });
        }
        else if(m_PurchaseToken != null)
        {
            final String s = productId;
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Here too the pending purchase's m_PurchaseToken is left untouched, and the
                    // earlier purchase can still complete.
                    notifyPurchaseFailed(s, s, RESULT_ERROR, "Purchase already in progress.");
                }
            });
        }
        else
        {
            // Every handler that ends a purchase (succeeded, restored, cancelled or failed) clears
            // this field again.
            m_PurchaseToken = productId;
            final String s = productId;
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        // Passes null as the developer payload. A response of 0 carries a
                        // BUY_INTENT; 7 means the item is already owned, which is reported as
                        // restored rather than failed.
                        Bundle bundle = m_Service.getBuyIntent(IAP_API, m_Activity.getPackageName(), s, IAP_TYPE, null);
                        int response = bundle.getInt("RESPONSE_CODE");

                        if(response == RESULT_OK)
                        {
                            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
                            // Launches the Play purchase screen. Its outcome comes back through
                            // onActivityResult with request code 4201, and m_PurchaseToken stays
                            // set until handlePurchaseResult resolves it.
                            m_Activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    IAP_PURCHASE_REQUEST_CODE,
                                    new Intent(),
                                    0,
                                    0,
                                    0);
                        }
                        else if(response == RESULT_ITEM_ALREADY_OWNED)
                            handlePurchaseRestored(m_PurchaseToken, s);
                        else
                            handlePurchaseFailed(m_PurchaseToken, s, response, "Failed to get buy intent.");
                    }
                    catch(IntentSender.SendIntentException e)
                    {
                        handlePurchaseFailed(m_PurchaseToken, s, RESULT_ERROR, e.getMessage());
                    }
                    catch(RemoteException e)
                    {
                        handlePurchaseFailed(m_PurchaseToken, s, RESULT_ERROR, e.getMessage());
                    }
                    return null;
                }
            };
            task.execute();
            productId = (String)m_PurchaseToken;
        }
        return productId;
    }

    /**
     * Activity.RESULT_OK only means the purchase screen closed normally; the store's RESPONSE_CODE
     * extra decides the outcome. When that extra is absent, it defaults to the activity code -1,
     * which is nonzero and so is reported as a failure logged as "Unknown result code -1.".
     */
    private synchronized void handlePurchaseResult(int code, Intent data)
    {
        if(code == Activity.RESULT_OK)
        {
            int response = data.getIntExtra("RESPONSE_CODE", code);
            if(response == RESULT_OK)
            {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                try
                {
                    // The returned productId must match the pending id. purchaseState 0 means
                    // bought, 1 cancelled and 2 refunded; any other value is reported as an
                    // unknown state.
                    JSONObject jo           = new JSONObject(purchaseData);
                    final String sku        = jo.getString("productId");
                    final int    state      = jo.getInt("purchaseState");

                    if(!m_PurchaseToken.equals(sku))
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Store response does not match to the request made.");
                    else if(state == 0)
                        handlePurchaseSucceeded(m_PurchaseToken, m_PurchaseToken);
                    else if(1 == state)
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ITEM_NOT_OWNED, "Purchase was cancelled");
                    else if(2 == state)
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ITEM_NOT_OWNED, "Purchase was refunded.");
                    else
                        handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ITEM_NOT_OWNED, "Unknown product state.");
                }
                catch(JSONException e)
                {
                    handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Failed to parse purchase data.");
                }
                catch(Exception e)
                {
                    String message = e.getMessage();
                    if(message == null)
                        message = e.getClass().getName() + " exception was thrown.";
                    handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, message);
                }
            }
            else
                handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, response, "Failed to purchase product.");
        }
        else if(code == Activity.RESULT_CANCELED)
            handlePurchaseCancelled(m_PurchaseToken, m_PurchaseToken);
        else
            handlePurchaseFailed(m_PurchaseToken, m_PurchaseToken, RESULT_ERROR, "Unknown activity response.");
    }

    /**
     * Records ownership before clearing the slot and notifying, so isPurchased already returns
     * true while native code handles the callback.
     */
    private synchronized void handlePurchaseSucceeded(Object token, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase succeded.", productId));
        setIsPurchased(productId, true);
        m_PurchaseToken = null;
        notifyPurchaseSucceeded(token, productId);
    }

    /**
     * Reached when getBuyIntent reports the item as already owned. Local ownership is recorded
     * just as for a success.
     */
    private synchronized void handlePurchaseRestored(Object token, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase restored.", productId));
        setIsPurchased(productId, true);
        m_PurchaseToken = null;
        notifyPurchaseRestored(token, productId);
    }

    /**
     * Clears the slot but leaves any stored ownership flag as it was.
     */
    private synchronized void handlePurchaseCancelled(Object token, String productId)
    {
        Log.i(TAG, String.format("%s: Purchase cancelled.", productId));
        m_PurchaseToken = null;
        notifyPurchaseCancelled(token, productId);
    }

    /**
     * Leaves stored ownership as it was and frees the slot for the next purchase.
     */
    private synchronized void handlePurchaseFailed(Object token, String productId, int code, String message)
    {
        Log.e(TAG, String.format("%s: Purchase failed with code '%s'. Reason: %s",
                productId, resultToString(code), message));

        m_PurchaseToken = null;
        notifyPurchaseFailed(token, productId, code, message);
    }

    /**
     * A fresh Object serves as the token, so separate restore requests can be told apart. The
     * restore runs only when the service is connected and m_RestoreToken is unset.
     */
    public Object restoreProducts()
    {
        Object token = new Object();
        if(m_Service == null)
        {
            final Object o = token;
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleRestoreFailed(o, RESULT_ERROR, "Billing service is not ready.");
                }
            });
        }
        else if(m_RestoreToken != null)
        {
            final Object o = token;
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleRestoreFailed(o, RESULT_ERROR, "Restore already in progress.");
                }
            });
        }
        else
        {
            m_RestoreToken = token;

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    String continuationToken = null;
                    try
                    {
                        Bundle bundle;
                        // Pages through owned items. Each call may return
                        // INAPP_CONTINUATION_TOKEN, which is passed to the next call; a null or
                        // empty token ends the loop. With two pages, getPurchases runs twice,
                        // first with a null token and then with the returned one.
                        do
                        {
                            bundle = m_Service.getPurchases(IAP_API, m_Activity.getPackageName(), IAP_TYPE, continuationToken);
                            int response = bundle.getInt("RESPONSE_CODE");
                            if(response != RESULT_OK)
                            {
                                // A non-OK page ends the whole restore. Products reported from
                                // earlier pages stay marked as owned.
                                handleRestoreFailed(m_RestoreToken, response, "Failed to get purchases.");
                                return null;
                            }

                            ArrayList<String> skus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            ArrayList<String> signedData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                            // The item and data lists are read as parallel lists, so index i gives
                            // the SKU of the i-th purchase. Each SKU is marked owned and reported
                            // on its own.
                            for(int i = 0; i < signedData.size(); ++i)
                            {
                                String sku = skus.get(i);
                                handleRestoreProduct(m_RestoreToken, sku);
                            }

                            // Continue with the next page of purchases while the store provides a token.
                            continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");
                        } while(continuationToken != null && !continuationToken.isEmpty());

                        // Reached once, after the last page has been processed.
                        handleRestoreSucceeded(m_RestoreToken);
                    }
                    catch(RemoteException e)
                    {
                        handleRestoreFailed(m_RestoreToken, RESULT_ERROR, e.getMessage());
                    }
                    return null;
                }
            };
            task.execute();
            token = m_RestoreToken;
        }
        return token;
    }

    /**
     * Marks each restored product as owned. Entries for products the store no longer returns are
     * not cleared.
     */
    private synchronized void handleRestoreProduct(Object token, String productId)
    {
        Log.i(TAG, String.format("Product restored: %s", productId));
        setIsPurchased(productId, true);
        notifyRestoreProduct(token, productId);
    }

    private synchronized void handleRestoreSucceeded(Object token)
    {
        Log.i(TAG, String.format("Restore succeded."));
        m_RestoreToken = null;
        notifyRestoreSucceeded(token);
    }

    private synchronized void handleRestoreFailed(Object token, int code, String message)
    {
        Log.e(TAG, String.format("Restore failed with code '%s'. Reason: %s", resultToString(code), message));

        m_RestoreToken = null;
        notifyRestoreFailed(token, code, message);
    }

    /**
     * Follows the same token and refusal pattern as restoreProducts, under the object lock. The
     * requested ids are sent in one getSkuDetails call.
     */
    public synchronized Object getProductDetails(final String[] productIds)
    {
        Object token = new Object();
        if(m_Service == null)
        {
            final Object o = token;
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleQueryFailed(o, RESULT_ERROR, "Billing service is not ready.");
                }
            });
        }
        else if(m_QueryToken != null)
        {
            final Object o = token;
            m_Activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    handleQueryFailed(o, RESULT_ERROR, "Query already in progress.");
                }
            });
        }
        else
        {
            m_QueryToken = token;

            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        Bundle querySkus = new Bundle();
                        // Copies the array into an ArrayList because putStringArrayList takes an
                        // ArrayList.
                        ArrayList<String> skus = new ArrayList<>(Arrays.asList(productIds));
                        querySkus.putStringArrayList("ITEM_ID_LIST", skus);

                        Bundle bundle = m_Service.getSkuDetails(IAP_API, m_Activity.getPackageName(), IAP_TYPE, querySkus);
                        int response = bundle.getInt("RESPONSE_CODE");

                        if(response == RESULT_OK)
                        {
                            // The detail strings are passed to native code unparsed, in the order
                            // the store returned them.
                            ArrayList<String> result = bundle.getStringArrayList("DETAILS_LIST");
                            String[] details = result.toArray(new String[result.size()]);

                            handleQuerySucceeded(m_QueryToken, details);
                        }
                        else
                            handleQueryFailed(m_QueryToken, response, "Failed to query product details.");
                    }
                    catch(RemoteException e)
                    {
                        handleQueryFailed(m_QueryToken, RESULT_ERROR, e.getMessage());
                    }

                    return null;
                }
            };
            task.execute();

            token = m_QueryToken;
        }
        return token;
    }

    private synchronized void handleQuerySucceeded(Object token, String[] details)
    {
        Log.i(TAG, String.format("Query succeded."));
        m_QueryToken = null;
        notifyQuerySucceeded(token, details);
    }

    private synchronized void handleQueryFailed(Object token, int code, String message)
    {
        Log.e(TAG, String.format("Query failed with code '%s'. Reason: %s", resultToString(code), message));
        m_QueryToken = null;
        notifyQueryFailed(token, code, message);
    }

    /**
     * Opens the private preference file named by PREFERENCES_KEY. Every stored purchase entry
     * lives in this one file.
     */
    private SharedPreferences getPreferences()
    {
        return m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE );
    }

    /**
     * Used only for log messages. Unlisted codes such as 2 or -1 are formatted as "Unknown result
     * code N.".
     */
    private String resultToString(int result)
    {
        String result_string = "";
        switch(result)
        {
            case RESULT_OK:
                result_string = "RESULT_OK";
                break;

            case RESULT_USER_CANCELED:
                result_string = "RESULT_USER_CANCELED";
                break;

            case RESULT_BILLING_UNAVAILABLE:
                result_string = "RESULT_BILLING_UNAVAILABLE";
                break;

            case RESULT_ITEM_UNAVAILABLE:
                result_string = "RESULT_ITEM_UNAVAILABLE";
                break;

            case RESULT_DEVELOPER_ERROR:
                result_string = "RESULT_DEVELOPER_ERROR";
                break;

            case RESULT_ERROR:
                result_string = "RESULT_ERROR";
                break;

            case RESULT_ITEM_ALREADY_OWNED:
                result_string = "RESULT_ITEM_ALREADY_OWNED";
                break;

            case RESULT_ITEM_NOT_OWNED:
                result_string = "RESULT_ITEM_NOT_OWNED";
                break;

            default:
                result_string = String.format("Unknown result code %d.", result);
                break;
        }

        return result_string;
    }

    /**
     * Uses the bytes of m_Key and of the value in the platform default charset. Cipher.getInstance
     * with only the algorithm name takes the provider's default mode and padding. The result is
     * Base64-encoded without line breaks, so it can serve as a preference key.
     */
    private String encryptText(String value) throws GeneralSecurityException
    {
        SecretKey secret_key = new SecretKeySpec(m_Key.getBytes(), CRYPT_ALGORITM);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM);
        cipher.init(Cipher.ENCRYPT_MODE, secret_key);
        byte[] encryptedBytes = cipher.doFinal(value.getBytes());

        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
    }

    /**
     * Reverses encryptText. A wrong key or corrupted text makes doFinal or the Base64 decoding
     * throw, and isPurchased catches this and returns false.
     */
    private String decryptText(String b64value) throws GeneralSecurityException
    {
        SecretKey secret_key = new SecretKeySpec(m_Key.getBytes(), CRYPT_ALGORITM);
        Cipher cipher = Cipher.getInstance(CRYPT_ALGORITM);
        cipher.init(Cipher.DECRYPT_MODE, secret_key);

        byte[] decryptedBytes = cipher.doFinal(Base64.decode(b64value, Base64.NO_WRAP));
        return new String(decryptedBytes);
    }
}
