package EvleRio;

/**
 * Callback for AbstractScreen events.
 */
public interface ScreenCallback {
	/**
	 * The result is the value passed to dismiss, such as RESULT_OK.
	 */
	void onScreenResult(AbstractScreen s, int result);
}
