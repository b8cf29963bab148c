package notification;

import com.google.firebase.inject.Provider;

/**
 * Holds {@link #a}, the provider a {@link y_2} has before one is installed.
 */
public final class x_2 {
    public static final Provider<Object> a = () -> null;

    private x_2() {
    }
}
