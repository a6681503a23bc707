// Stand-in for the game engine's native side: records each notification that GooglePlayStore sends to it.
package com.dravaren.game;

import com.dravaren.sparkpromo.google.GooglePlayStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayStore.class)
public class ShadowGooglePlayStore {
	public static final List<List<Object>> NOTIFICATIONS = Collections.synchronizedList(new ArrayList<List<Object>>());

	private static void record(Object... notification) {
		NOTIFICATIONS.add(Arrays.asList(notification));
	}

	@Implementation
	protected void notifyServiceReady() {
		record("ServiceReady");
	}

	@Implementation
	protected void notifyServiceNotReady() {
		record("ServiceNotReady");
	}

	@Implementation
	protected void notifyServiceNotSupported(int code, String message) {
		record("ServiceNotSupported", code, message);
	}

	@Implementation
	protected void notifyPurchaseSucceeded(Object token, String productId) {
		record("PurchaseSucceeded", token, productId);
	}

	@Implementation
	protected void notifyPurchaseRestored(Object token, String productId) {
		record("PurchaseRestored", token, productId);
	}

	@Implementation
	protected void notifyPurchaseFailed(Object token, String productId, int code, String message) {
		record("PurchaseFailed", token, productId, code, message);
	}

	@Implementation
	protected void notifyPurchaseCancelled(Object token, String productId) {
		record("PurchaseCancelled", token, productId);
	}

	@Implementation
	protected void notifyRestoreProduct(Object token, String productId) {
		record("RestoreProduct", token, productId);
	}

	@Implementation
	protected void notifyRestoreFailed(Object token, int code, String message) {
		record("RestoreFailed", token, code, message);
	}

	@Implementation
	protected void notifyRestoreSucceeded(Object token) {
		record("RestoreSucceeded", token);
	}

	@Implementation
	protected void notifyQuerySucceeded(Object token, String[] details) {
		record("QuerySucceeded", token, Arrays.asList(details));
	}

	@Implementation
	protected void notifyQueryFailed(Object token, int code, String message) {
		record("QueryFailed", token, code, message);
	}
}
