package testsupport;

import java.lang.reflect.Field;

/** Each test is a new process for the app: a singleton kept from an earlier test is dropped. */
public final class Singletons {

    private Singletons() {
    }

    /** Clears the static field {@code instance} of {@code type}. */
    public static void forget(Class<?> type) throws ReflectiveOperationException {
        Field instance = type.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
