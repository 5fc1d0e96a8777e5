// Stand-in for the China Telecom game payment SDK's listener, not the real SDK: the listener its calls answer through.
package cn.egame.terminal.paysdk;

public interface EgamePayListener {
	void paySuccess(String alias);

	void payFailed(String alias, int error);

	void payCancel(String alias);
}
