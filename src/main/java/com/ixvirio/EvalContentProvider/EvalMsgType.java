package com.ixvirio.EvalContentProvider;

/**
 * Kinds of eval mode events, as stored by EvalProvider and broadcast in the
 * EvalModeManager.EvalUpdate "eval-msg-type" extra.
 */
public enum EvalMsgType {
	EVAL_TYPE_DECISION(0),
	EVAL_TYPE_WIFI_STATS(1),
	EVAL_TYPE_MOBILE_STATS(2),
	EVAL_TYPE_SYSTEM_CHANGE(3);

	private final int value;

	EvalMsgType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
