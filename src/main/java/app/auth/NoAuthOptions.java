/*
 * API options with no state. After the identity shortcut, equals accepts only NoAuthOptions
 * instances, and its outcome does not depend on which instance is passed. hashCode hashes a fixed
 * nine-slot array of FALSE and null values, so every instance yields the same hash code.
 */
package app.auth;

import androidx.annotation.RecentlyNonNull;

import java.util.Arrays;
import java.util.Objects;

import api.Api;
import common.ObjectUtils;

/**
 * Options without any value set; all instances are equal.
 */
public final class NoAuthOptions implements Api.ApiOptions {
	/**
	 * Default options.
	 */
	@RecentlyNonNull
	public static final NoAuthOptions DEFAULT = new NoAuthOptions();

	@Override
	public final int hashCode() {
		// The slots never vary, so the result is the same across calls and instances.
		Object[] values = new Object[9];
		Boolean falseValue = Boolean.FALSE;
		values[0] = falseValue;
		values[1] = falseValue;
		values[2] = null;
		values[3] = falseValue;
		values[4] = falseValue;
		values[5] = null;
		values[6] = null;
		values[7] = null;
		values[8] = null;
		return Arrays.hashCode(values);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof NoAuthOptions)) {
			return false;
		}
		Objects.requireNonNull((NoAuthOptions) obj);

		// Every comparison uses the same two literal arguments, so nothing here depends on obj.
		return ObjectUtils.equal(null, null)
				&& ObjectUtils.equal(null, null)
				&& ObjectUtils.equal(null, null)
				&& ObjectUtils.equal(null, null)
				&& ObjectUtils.equal(null, null);
	}

}
