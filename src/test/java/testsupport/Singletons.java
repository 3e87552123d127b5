/*
 * Resets a class's singleton by nulling, through reflection, each static field whose type is that
 * class.
 */
package testsupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/** Each test is a new process for the app: a singleton kept from an earlier test is dropped. */
public final class Singletons {

    private Singletons() {
    }

    /** Clears the static fields of {@code type} that hold its instance. */
    public static void forget(Class<?> type) throws ReflectiveOperationException {
        for (Field instance : type.getDeclaredFields()) {
            // Only fields declared with exactly this type match, so an instance held in a field of
            // a supertype or interface type is left in place.
            if (Modifier.isStatic(instance.getModifiers()) && instance.getType() == type) {
                instance.setAccessible(true);
                // The target is null because the field is static. setAccessible lets private
                // fields be written, but a static final field still makes set throw
                // IllegalAccessException.
                instance.set(null, null);
            }
        }
    }
}
