package notification;

import com.google.firebase.inject.Provider;

/**
 * A provider that is installed once, later, by BatteryTask (kind 0): a is the value that waits
 * for it, b the provider, {@link x_2#a} until one is installed.
 */
public final class y_2 {
    public Object a;
    public Provider<?> b = x_2.a;
}
