/*
 * Immutable result of a recharge check: whether recharging is allowed, and the lowest and highest
 * amount, stored exactly as given to the constructor.
 */
package it.sad.sii.mypass.model;

/**
 * Whether a contract may be recharged, and the bounds of the amount.
 */
public class CanRecharge {
	final private boolean allowed;
	final private double min;
	final private double max;

	public CanRecharge(boolean allowed, double min, double max) {
		this.allowed = allowed;
		this.min = min;
		this.max = max;
	}

	public boolean isAllowed() {
		return allowed;
	}

	public double getMin() {
		return min;
	}

	public double getMax() {
		return max;
	}
}
