/*
 * Logs REST controller calls at trace level through AspectJ advice on methods annotated with
 * RequestMapping or ExceptionHandler. Before a handler runs, the advice logs a line with the
 * controller's simple class name, its mapping paths filled in from the PathVariable arguments, its
 * HTTP methods and the RequestBody argument. After the handler returns, the same line is logged
 * again, and for ResponseBody methods the result is logged too. Exceptions thrown by a handler are
 * logged at error level unless an ExceptionHandler declared in the same class accepts their type.
 * Bodies and results are shown through a reflective dump of their own String fields.
 */
package de.ei.eas2.rest.service;

import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.IntStream;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.util.UriTemplate;

/**
 * Aspect that will log all calls to Spring Boot REST-Service Controllers.
 */
@Aspect
@Component
class RestControllerLoggingAspect {
	
	private static final Logger logger = LoggerFactory.getLogger(RestControllerLoggingAspect.class);

	/**
	 * Advice used to log calls to the REST API.
	 * @param joinPoint	The joint point matching the pointcut.
	 */
	@Before(value = "execution(*  de.ei.eas2.rest.service.*.*.*(..)) &&"
			+ "@annotation(org.springframework.web.bind.annotation.RequestMapping)")
	void handlerCalled(final JoinPoint joinPoint) {
		// The pointcut pattern service.*.*.*(..) matches types one package below
		// de.ei.eas2.rest.service, so controllers placed directly in this package are not advised.
		String infoLine = joinPointToInfoLine(joinPoint);
		// Empty string when no parameter carries RequestBody.
		String body = joinPointToRequestBody(joinPoint);
		String result = String.format("RestService: %s %s called.", infoLine, body);
		logger.trace(result);
	}

	/**
	 * Runs only when the handler returns normally; the returning attribute binds the returned
	 * object to the parameter of the same name, so the two names have to match.
	 */
	@AfterReturning(value = "execution(*  de.ei.eas2.rest.service.*.*.*(..)) &&"
			+ "@annotation(org.springframework.web.bind.annotation.RequestMapping)", returning = "returnValue")
	void handlerFinished(final JoinPoint joinPoint, final Object returnValue) {
		String infoLine = joinPointToInfoLine(joinPoint);
		String result = String.format("RestService: %s finished.", infoLine);
		logger.trace(result);
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		// The result is dumped only for ResponseBody methods with a non-null return; other
		// handlers get just the finished line.
		if (methodSignature.getMethod().isAnnotationPresent(ResponseBody.class) && (returnValue != null)) {
			String resultAsString = String.format("Result: %s.", serialize(returnValue));
			logger.trace(resultAsString);
		}
	}

	/**
	 * Binds the return value of ExceptionHandler methods in the same packages as responseEntity.
	 */
	@AfterReturning(value = "execution(*  de.ei.eas2.rest.service.*.*.*(..)) &&"
		+ "@annotation(org.springframework.web.bind.annotation.ExceptionHandler)", returning = "responseEntity")
	void exceptionHandler(final ResponseEntity<?> responseEntity) {
		// Error bodies are expected to be Maps; anything else, including a null body, raises a
		// warning naming its class (null when absent), but the trace line below is still written.
		if (!(responseEntity.getBody() instanceof Map)) {
			logger.warn("Unexpected body in ResponseEntity: {}",
				responseEntity.getBody() == null ? null : responseEntity.getBody().getClass());
		}
		String result = String.format("Errorhandler: status=%s, response=%s.",
			responseEntity.getStatusCode(), responseEntity.getBody());
		logger.trace(result);
	}

	@AfterThrowing(value = "execution(*  de.ei.eas2.rest.service.*.*.*(..)) &&"
		+ "@annotation(org.springframework.web.bind.annotation.RequestMapping)", throwing = "throwable")
	void unhandledException(final JoinPoint joinPoint, final Throwable throwable) {
		MethodSignature methodSignature = (MethodSignature) joinPoint.getSignature();
		// Gathers the exception types listed by every ExceptionHandler declared directly on the
		// handler's class; getDeclaredMethods does not see inherited handlers or handlers in other
		// classes. The reduce appends each annotation's list into one ArrayList created for this
		// call.
		List<Class<? extends Throwable>> customErrorHandlers = Arrays.stream(methodSignature.getMethod().getDeclaringClass().getDeclaredMethods())
			.filter(m -> m.isAnnotationPresent(ExceptionHandler.class))
			.map(m -> Arrays.asList(m.getAnnotation(ExceptionHandler.class).value()))
			.reduce(new ArrayList<>(), this::reduce);
		// isInstance also matches subclasses, so an IllegalStateException is skipped when a local
		// handler lists RuntimeException.
		if (customErrorHandlers.stream().anyMatch(handledType -> handledType.isInstance(throwable))) {
			// This exception will be handled by an ErrorHandler
			return;
		}
		String infoLine = joinPointToInfoLine(joinPoint);
		String message = String.format("Unhandled exception: %s.", infoLine);
		// Passing the throwable as the last argument makes SLF4J log its stack trace.
		logger.error(message, throwable);
	}

	/**
	 * Accumulator for the stream reduce: it mutates and returns the first list, which is the
	 * identity list created for each unhandledException call.
	 */
	private List<Class<? extends Throwable>> reduce(final List<Class<? extends Throwable>> results,
		final List<Class<? extends Throwable>> items) {
		results.addAll(items);
		return results;
	}

	private String joinPointToRequestBody(final JoinPoint joinPoint) {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Parameter [] parameters = signature.getMethod().getParameters();
		// Walks argument indexes alongside the reflected parameters and keeps only the first
		// argument whose parameter carries RequestBody.
		final Optional<Object> requestBody = IntStream.range(0, joinPoint.getArgs().length)
			.filter(index -> parameters[index].isAnnotationPresent(RequestBody.class))
			.mapToObj(index -> joinPoint.getArgs()[index]).findFirst();
		return requestBody
			.map(this::serialize).orElse("");
		
	}
	
	/**
	 * Includes only non-static String fields declared directly on the object's class, so inherited
	 * and non-String fields are left out; a body with name "a" and a Long id yields "{ name=a }",
	 * and one with no such fields yields "{  }".
	 */
	private String serialize(final Object requestBody) {
		return "{ "
			+ Arrays.stream(requestBody.getClass().getDeclaredFields())
				.filter(field -> field.getType().equals(String.class) && !Modifier.isStatic(field.getModifiers()))
				.map(field -> {
					// Required so that private fields can be read through
					// ReflectionUtils.getField.
					field.setAccessible(true);
					return field.getName() + "=" + ReflectionUtils.getField(field, requestBody);
				}).reduce((first, second) -> first + ", " + second).orElse("")
			+ " }";
	}

	private String joinPointToInfoLine(final JoinPoint joinPoint) {
		MethodSignature signature = (MethodSignature) joinPoint.getSignature();
		Parameter [] parameters = signature.getMethod().getParameters();
		Map<String, Object> pathVariables = new HashMap<>();
		// Only PathVariable arguments become template variables; all other arguments are ignored
		// here.
		IntStream.range(0, joinPoint.getArgs().length).forEach(index -> {
			if (parameters[index].isAnnotationPresent(PathVariable.class)) {
				// Uses the annotation's value as the template variable name; a PathVariable
				// without an explicit value falls back to the parameter name.
				PathVariable pathVariable = parameters[index].getAnnotation(PathVariable.class);
				String name = StringUtils.hasText(pathVariable.value()) ? pathVariable.value()
					: StringUtils.hasText(pathVariable.name()) ? pathVariable.name() : parameters[index].getName();
				pathVariables.put(name, joinPoint.getArgs()[index]);
			}
		});
		// Each RequestMapping path is expanded with those values, and the results are joined with
		// commas; the pointcut guarantees the annotation is present. A method in class C mapped to
		// "/partners/{id}" with GET and id=7 gives "C /partners/7 GET".
		String paths = StringUtils.collectionToCommaDelimitedString(Arrays.stream(signature.getMethod()
			.getAnnotation(RequestMapping.class).value())
			.map(path -> new UriTemplate(path).expand(pathVariables)).toList());
		// An empty method list yields an empty string, which leaves a trailing space in the info
		// line.
		String methods = StringUtils.collectionToCommaDelimitedString(Arrays.stream(signature.getMethod()
			.getAnnotation(RequestMapping.class).method())
			.map(Enum::name).toList());
		return signature.getMethod().getDeclaringClass().getSimpleName() + " " + paths + " " + methods;
	}
}
