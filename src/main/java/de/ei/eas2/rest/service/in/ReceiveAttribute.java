package de.ei.eas2.rest.service.in;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Runtime-visible field marker naming the receive attribute that supplies the field's value.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReceiveAttribute {
  TransactionReceiveAttributes value();
}
