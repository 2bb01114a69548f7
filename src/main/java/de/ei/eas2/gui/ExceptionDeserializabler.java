/*
 * Turns a server reply of the form class name, tab, message back into a RuntimeException and
 * throws it when the class name matches the requested type. Reflection picks the no-argument or
 * the String constructor, depending on whether a message part is present. If the exception cannot
 * be rebuilt, an IllegalStateException wrapping the cause is thrown instead.
 */
package de.ei.eas2.gui;

import de.ei.commons.util.StringUtil;

import java.lang.reflect.Constructor;

public class ExceptionDeserializabler {

  /**
   * String in the format exception-class/TAB/message
   *
   * This functions parses the string and throws the exception if it is of the given type
   *
   * @param response string to parse
   */
  public <T extends RuntimeException> void throwExceptionIfMatch(final String response, final Class<T> clazz) {
    if (!this.isExceptionOfType(response, clazz)) {
      return;
    }
    // Limit 2 keeps any tabs inside the message part.
    throw createException(response.split("[\t]", 2));
  }

  public boolean isExceptionOfType(final String response, final Class<? extends RuntimeException> clazz) {
    if (StringUtil.isEmpty(response)) {
      return false;
    }
    String[] cols = response.split("[\t]", 2);
    // A prefix test: requesting java.lang.RuntimeException also matches a reply naming
    // java.lang.RuntimeExceptionX.
    if (!cols[0].startsWith(clazz.getName())) {
      return false;
    }
    return true;
  }

  private RuntimeException createException(final String[] cols) {
    // has no message
    if (cols.length == 1) {
      try {
        // A missing class, missing constructor or failed cast all end in the IllegalStateException
        // from newException.
        Constructor<?> constructor = Class.forName(cols[0]).getDeclaredConstructor();
        constructor.setAccessible(true);
        return (RuntimeException) constructor.newInstance();
      } catch (Exception ex) {
        return newException(ex);
      }
    }
    // has message
    try {
      Constructor<?> constructor = Class.forName(cols[0]).getDeclaredConstructor(String.class);
      constructor.setAccessible(true);
      // A reply ending in a tab with nothing after it gives an empty message, not the no-argument
      // path.
      return (RuntimeException) constructor.newInstance(cols[1]);
    } catch (Exception ex) {
      return newException(ex);
    }
  }

  private IllegalStateException newException(final Exception ex) {
    return new IllegalStateException("Unable to translate Exception", ex);
  }
}
