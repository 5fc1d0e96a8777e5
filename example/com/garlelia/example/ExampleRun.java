package com.garlelia.example;

import android.app.Application;

import com.garlelia.CkItemInfo;
import com.garlelia.payment.PaymentSdkType;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example's start: runs GameActivity under Robolectric on a China Mobile SIM, with the
 * backend stand-in handing out the MM plugin, and prints what the game gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DeviceHost.prepare(app, "46000", PaymentSdkType.MM_TYPE);
		final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		DeviceHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.getItems() != null;
			}
		});
		System.out.println("channel id: " + game.getChannelId());
		for (CkItemInfo item : game.getItems())
			System.out.println("item: " + item.getItemCode() + " " + item.getItemName() + ", "
					+ item.getItemPrice() + " fen, x" + item.getItemNumber());
		game.buy(game.getItems().get(0).getItemCode());
		DeviceHost.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return game.getLastResult() != null;
			}
		});
		System.out.println("payment result: " + game.getLastResult());
		DeviceHost.backend.stop();
	}
}
