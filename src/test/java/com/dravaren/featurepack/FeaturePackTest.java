/*
 * Robolectric tests of the game's store. They drive GameActivity against a fake billing service
 * and check the store's notifications as recorded in ShadowGooglePlayStore.NOTIFICATIONS. setUp
 * empties that record and diverts AsyncTask work into m_Tasks, so background store work runs only
 * when a test calls runTasks, after it has set the fake's state. Each test registers a fake,
 * starts the game and calls the store through FeaturePack's instance. It then compares the
 * recorded notifications in order, each one a list of a name and its values.
 */
package com.dravaren.featurepack;

import static com.dravaren.game.ShadowGooglePlayStore.NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.GooglePlayBillingService;
import com.dravaren.game.GameActivity;
import com.dravaren.sparkpromo.google.GooglePlayStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FeaturePackTest {
	/**
	 * Billing fake offering these three product ids; the tests use "unknown" as an id outside
	 * them, and markPaid makes the fake report a product as owned.
	 */
	private final GooglePlayBillingService m_Billing = new GooglePlayBillingService("coins", "premium", "level_pack");
	/**
	 * Background work held here instead of run, so each test chooses when it happens.
	 */
	private final List<Runnable>           m_Tasks   = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		NOTIFICATIONS.clear();
		// Every AsyncTask the store starts is only queued here; without this its purchase, restore
		// and query work would run outside the test's control of timing.
		ShadowPausedAsyncTask.overrideExecutor(m_Tasks::add);
	}

	private void runTasks() {
		// Takes from the front and rechecks emptiness on each pass, so tasks run in the order they
		// were started and any task queued by a running one also runs before this returns.
		while (!m_Tasks.isEmpty()) {
			m_Tasks.remove(0).run();
		}
	}

	private static List<Object> notification(Object... items) {
		return Arrays.asList(items);
	}

	private static List<Object> last() {
		// Newest notification; throws when nothing has been recorded.
		return NOTIFICATIONS.get(NOTIFICATIONS.size() - 1);
	}

	private static ActivityController<GameActivity> startGame() {
		// setup takes the activity through create, start and resume.
		ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
		// Idling the main looper runs the work posted during startup, such as delivering the
		// service connection, so the store has reported ready or not supported before the test
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	private static GooglePlayStore store() {
		// Looked up afresh on each call rather than held in a field.
		return FeaturePack.getInstance().getSparkPromo().getGooglePlayStore();
	}

	@Test
	public void storeReportsReadyOrNotSupported() {
		m_Billing.register();
		startGame();
		assertEquals(Arrays.asList(notification("ServiceReady")), NOTIFICATIONS);

		// A fake that answers 3 to the support query makes the next start report
		// ServiceNotSupported with that code.
		new GooglePlayBillingService() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return 3;
			}
		}.register();
		startGame();
		// With the billing bind action unbindable, the next start fails to bind. The purchase
		// after it is refused with code 6 without any queued task being run.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		startGame();
		store().purchase("coins");
		assertEquals(Arrays.asList(notification("ServiceReady"),
				notification("ServiceNotSupported", 3, "Billing verion or type is not supported."),
				notification("ServiceNotSupported", 3, "Failed to bind to IAP service."),
				notification("PurchaseFailed", "coins", "coins", 6, "Billing service is not ready.")), NOTIFICATIONS);
	}

	@Test
	public void purchaseSucceedsOnlyWhenPaidOnThePurchaseScreen() {
		m_Billing.register();
		Activity activity = startGame().get();

		store().purchase("coins");
		runTasks();
		// 4201 is the request code under which the store launches the purchase screen, so results
		// below are delivered with it.
		assertEquals(4201, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// This result arrives before the fake is marked paid, so the store reports the purchase
		// cancelled with code 8 and does not count it as owned.
		shadowOf(activity).callOnActivityResult(4201, Activity.RESULT_OK, m_Billing.purchaseScreenResult("coins"));
		assertEquals(notification("PurchaseFailed", "coins", "coins", 8, "Purchase was cancelled"), last());
		assertFalse(store().isPurchased("coins"));

		store().purchase("coins");
		runTasks();
		m_Billing.markPaid("coins");
		shadowOf(activity).callOnActivityResult(4201, Activity.RESULT_OK, m_Billing.purchaseScreenResult("coins"));
		assertEquals(notification("PurchaseSucceeded", "coins", "coins"), last());
		assertTrue(store().isPurchased("coins"));
		// A freshly built store also sees coins as owned, so ownership is not held only by the
		// instance that made the purchase.
		assertTrue(new GooglePlayStore(activity).isPurchased("coins"));
	}

	@Test
	public void purchaseRestoresOwnedProductsAndFailsOutOfTurn() {
		m_Billing.register();
		m_Billing.markPaid("premium");
		Activity activity = startGame().get();
		// Each purchase's queued work finishes before the next starts. premium, already paid, is
		// restored without a purchase screen, and unknown fails with code 4. coins opens the
		// purchase screen and stays pending, so level_pack is refused with code 6.
		for (String productId : new String[] { "premium", "unknown", "coins", "level_pack" }) {
			store().purchase(productId);
			runTasks();
		}
		m_Billing.markPaid("coins");
		// The coins result is only delivered now, which is why its success comes after
		// level_pack's failure.
		shadowOf(activity).callOnActivityResult(4201, Activity.RESULT_OK, m_Billing.purchaseScreenResult("coins"));
		assertEquals(Arrays.asList(notification("ServiceReady"),
				notification("PurchaseRestored", "premium", "premium"),
				notification("PurchaseFailed", "unknown", "unknown", 4, "Failed to get buy intent."),
				notification("PurchaseFailed", "level_pack", "level_pack", 6, "Purchase already in progress."),
				notification("PurchaseSucceeded", "coins", "coins")),
				NOTIFICATIONS);
		assertTrue(store().isPurchased("premium"));
	}

	@Test
	public void restoreReportsEachPaidProductAcrossPages() {
		m_Billing.register();
		m_Billing.markPaid("coins");
		m_Billing.markPaid("premium");
		m_Billing.markPaid("level_pack");
		startGame();
		// Removes the start's ServiceReady so that only the restore's notifications are compared.
		NOTIFICATIONS.clear();

		// The returned token tags each RestoreProduct and the closing RestoreSucceeded.
		Object token = store().restoreProducts();
		runTasks();
		assertEquals(Arrays.asList(notification("RestoreProduct", token, "coins"),
				notification("RestoreProduct", token, "premium"),
				notification("RestoreProduct", token, "level_pack"),
				notification("RestoreSucceeded", token)), NOTIFICATIONS);
		assertTrue(store().isPurchased("level_pack"));
	}

	@Test
	public void productDetailsReportSoldProductsOrFailure() {
		m_Billing.register();
		startGame();
		// Only coins comes back, as one JSON string in the QuerySucceeded list; unknown is left
		// out without failing the query.
		Object token = store().getProductDetails(new String[] { "coins", "unknown" });
		runTasks();
		assertEquals(notification("QuerySucceeded", token,
				Arrays.asList("{\"productId\": \"coins\", \"type\": \"inapp\"}")), last());

		// A fake answering every detail query with RESPONSE_CODE 6 makes the query fail with that
		// code and its message.
		new GooglePlayBillingService() {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				Bundle bundle = new Bundle();
				bundle.putInt("RESPONSE_CODE", 6);
				return bundle;
			}
		}.register();
		startGame();
		token = store().getProductDetails(new String[] { "coins" });
		runTasks();
		assertEquals(notification("QueryFailed", token, 6, "Failed to query product details."), last());
	}

	@Test
	public void destroyingTheActivityUnbindsTheStore() {
		m_Billing.register();
		// Taking the activity through pause, stop and destroy must unbind exactly one service
		// connection and clear FeaturePack's instance.
		startGame().pause().stop().destroy();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		assertNull(FeaturePack.getInstance());
	}
}
