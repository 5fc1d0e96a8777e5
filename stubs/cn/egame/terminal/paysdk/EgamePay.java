// Stand-in for the China Telecom game payment SDK, not the real SDK: every pay answers
// payFailed with error -1, so nothing is paid.
package cn.egame.terminal.paysdk;

import android.content.Context;

public class EgamePay {
	public static void pay(Context context, String alias, EgamePayListener listener) {
		listener.payFailed(alias, -1);
	}
}
