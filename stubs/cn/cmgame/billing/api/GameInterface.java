// Stand-in for the China Mobile game billing SDK, not the real SDK: it bills nothing, so every
// doBilling answers code 2 (failed) with a reason, and getActivateFlag answers false unless a test's
// own setActivateFlag call has marked that billing index as activated; nothing else sets it.
package cn.cmgame.billing.api;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class GameInterface {
	private static final Set<String> activated = new HashSet<String>();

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

	public static boolean getActivateFlag(String billingIndex) {
		return activated.contains(billingIndex);
	}

	public static void setActivateFlag(String billingIndex, boolean flag) {
		if (flag)
			activated.add(billingIndex);
		else
			activated.remove(billingIndex);
	}

	/** There is no exit screen to ask on, so the exit goes ahead. */
	public static void exit(Activity activity, GameExitCallback callback) {
		callback.onConfirmExit();
	}
}
