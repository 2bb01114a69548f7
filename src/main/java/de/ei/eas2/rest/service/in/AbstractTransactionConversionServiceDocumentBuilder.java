/*
 * Builds instances of a document type from an attribute map keyed by enum constants. Each declared
 * field that carries the marker annotation receives the map value whose key equals that
 * annotation's value(), converted to the field's type. The per-instance conversion service holds
 * Spring's default converters plus a String-to-Date converter for "yyyy-MM-dd HH:mm:ss.SSS" text,
 * so date strings in the map can fill Date fields. Subclasses implement build() and can call
 * mapToDocument to fill a new instance.
 */
package de.ei.eas2.rest.service.in;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.core.convert.support.ConfigurableConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ReflectionUtils;

public abstract class AbstractTransactionConversionServiceDocumentBuilder<T> {

  protected ConfigurableConversionService conversionService = new DefaultConversionService();
  private Class<? extends T> documentType;
  private Class<? extends Annotation> annotationMarkerType;

  protected AbstractTransactionConversionServiceDocumentBuilder(Class<? extends T> documentType, Class<? extends Annotation> annotationMarkerType) {
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    this.conversionService.addConverter(String.class, Date.class, (source) -> parseDate(dateFormat, source));
    this.documentType = documentType;
    this.annotationMarkerType = annotationMarkerType;
  }

  private Date parseDate(DateFormat dateFormat, String dateString) {
    try {
      // pad or cut the fractional seconds to exactly three digits
      return dateFormat.parse(dateString.length() >= 20 ? (dateString + "000").substring(0, 23) : dateString);
    } catch (ParseException e) {
      // The lambda given to addConverter can't throw the checked ParseException, so it is rethrown
      // unchecked with the input text.
      throw new IllegalArgumentException("Invalid date: " + dateString);
    }
  }

  protected T mapToDocument(final Map<? extends java.lang.Enum<?>, Object> attributes) {
    // The document type needs a no-argument constructor, and fields not matched below keep their
    // initial values.
    T document = BeanUtils.instantiateClass(documentType);
    // Only fields declared directly on the document type are scanned, not inherited ones.
    Arrays.asList(documentType.getDeclaredFields()).stream()
                .filter((f) -> f.isAnnotationPresent(annotationMarkerType) && attributes.containsKey(value(f, annotationMarkerType)))
                .forEach((f) -> {
                  f.setAccessible(true);
                  Object value = attributes.get(value(f, annotationMarkerType));
                  Object convertedValue = this.conversionService.convert(value, f.getType());
                  ReflectionUtils.setField(f, document, convertedValue);
                });
    return document;
  }

  /**
   * Reads value() reflectively because the marker annotation type is only known at runtime.
   */
  private <T extends Annotation> Object value(Field f, Class<T> annotationMarkerType) {
    T annotation = f.getAnnotation(annotationMarkerType);
    Method method = ReflectionUtils.findMethod(annotation.getClass(), "value");
    return ReflectionUtils.invokeMethod(method, annotation);
  }

  public abstract T build();
}
