/*
 * Lists the four REST receive channels, each carrying the names of its used and delivered fields,
 * and resolves a channel from text by case-insensitive constant name. For example,
 * get("secondary") returns Secondary, while an unknown or null name throws
 * UnsupportedOperationException.
 */
package de.ei.eas2.rest.service.in;

import java.util.Arrays;

public enum RestReceiveChannel {

  Primary("PRIMARY_REST_USED", "PRIMARY_REST_DELIVERED"),
  Secondary("SECONDARY_REST_USED", "SECONDARY_REST_DELIVERED"),
  Tertiary("TERTIARY_REST_USED", "TERTIARY_REST_DELIVERED"),
  Quaternary("QUATERNARY_REST_USED", "QUATERNARY_REST_DELIVERED");

  private final String usedFieldName;
  private final String deliveredFieldName;

  RestReceiveChannel(final String usedFieldName, final String deliveredFieldName) {
    this.usedFieldName = usedFieldName;
    this.deliveredFieldName = deliveredFieldName;
  }

  public final String getUsedFieldName() {
    return this.usedFieldName;
  }

  public final String getDeliveredFieldName() {
    return this.deliveredFieldName;
  }

  public static RestReceiveChannel get(final String name) {
    return Arrays.asList(RestReceiveChannel.values()).stream().filter((v) -> v.name().equalsIgnoreCase(name)).findAny()
            .orElseThrow(() -> new UnsupportedOperationException("REST service channel undefined: " + name));
  }
}
