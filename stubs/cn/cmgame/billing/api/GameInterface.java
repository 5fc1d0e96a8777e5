// Stand-in for the China Mobile game billing SDK, not the real SDK: it bills nothing, so every
// doBilling answers code 2 (failed) with a reason.
package cn.cmgame.billing.api;

import android.app.Activity;

public class GameInterface {
	public interface IPayCallback {
		void onResult(int resultCode, String billingIndex, Object reason);
	}

	public interface GameExitCallback {
		void onConfirmExit();

		void onCancelExit();
	}

	public static void initializeApp(Activity activity) {
	}

	public static void doBilling(Activity activity, boolean useSms, boolean isRepeated, String billingIndex,
			String cpParam, IPayCallback callback) {
		callback.onResult(2, billingIndex, "stand-in: not paid");
	}

	/** There is no exit screen to ask on, so the exit goes ahead. */
	public static void exit(Activity activity, GameExitCallback callback) {
		callback.onConfirmExit();
	}
}
