/*
 * Reads and writes GRL1View's private fields by name through reflection, looking each one up on
 * GRL1View itself, so inherited fields are not found; a null object reaches a static field.
 */
package net.raltenex.grl1;

import java.lang.reflect.Field;

/** Reads and writes GRL1View's private state, for the tests. */
final class Fields {
  static Object get(Object view, String name) throws ReflectiveOperationException {
    Field field = GRL1View.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(view);
  }

  static int number(Object view, String name) throws ReflectiveOperationException {
    // The value is cast to Integer, so a field that does not hold an int throws
    // ClassCastException.
    return (Integer) get(view, name);
  }

  static void set(Object view, String name, Object value) throws ReflectiveOperationException {
    Field field = GRL1View.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(view, value);
  }
}
