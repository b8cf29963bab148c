/*
 * Plain mutable holder with public fields and no locking; callers read and replace pending and
 * provider directly.
 */
package notification;

import com.google.firebase.inject.Provider;

/**
 * A provider that is installed once, later, by BatteryTask (kind 0): pending is the value that
 * waits for it, provider the provider, {@link #EMPTY_PROVIDER} until one is installed.
 */
public final class ProviderHolder {
    /**
     * Its get always returns null.
     */
    public static final Provider<Object> EMPTY_PROVIDER = () -> null;

    public Object pending;
    public Provider<?> provider = EMPTY_PROVIDER;
}
