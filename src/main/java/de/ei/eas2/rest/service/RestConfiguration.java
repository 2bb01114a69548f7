/*
 * Spring configuration for the REST service. It sets the servlet container's port and context path
 * from the property reader and defines the JSON ObjectMapper. It also adds a pageable argument
 * resolver to Spring MVC and publishes two beans: a sample file document and a map of
 * receive-channel cache directories.
 */
package de.ei.eas2.rest.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.common.fileio.FileIOInterfaceDirs;
import de.ei.eas2.rest.service.in.RestReceiveChannel;
import de.ei.eas2.rest.service.out.FileDocument;
import de.ei.eas2.rest.service.out.FileDocumentChecksum;
import de.ei.eas2.rest.service.v2.PageableArgumentResolver;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.boot.web.servlet.server.ConfigurableServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Main configuration source for integrated Spring REST application.
 */

@Configuration
@ComponentScan(basePackages = "de.ei.eas2.db;de.ei.eas2.rest.service")
public class RestConfiguration implements WebMvcConfigurer {
    /**
     * These are fixed values for the sample file document bean. The digest is stored as given and
     * is not computed from the data here.
     */
    static final byte[] FILE_DOCUMENT_DATA = "La la la la la la la la ...".getBytes();
    static final String FILE_DOCUMENT_CONTENT_TYPE = "application/octet-stream";
    static final String FILE_DOCUMENT_AS2NAME = "order4242.txt";
    static final String FILE_DOCUMENT_CHECKSUM_ALGORITHM = "SHA_256";
    static final String FILE_DOCUMENT_CHECKSUM_DIGEST = "a3b6f0495fdb44dbd7cb27794f7d13cb42566de5f55aeff71028a6eddf79ba16";

    static final String ROOT_CONTEXT_PATH = "/";
    
    @Bean
    WebServerFactoryCustomizer<ConfigurableServletWebServerFactory> containerCustomizer() {
        // The lambda runs while the embedded container is being configured, so the port and path
        // properties are read at that point rather than when the bean is created.
        return (ConfigurableServletWebServerFactory container) -> {

            // override port
            container.setPort(Integer.valueOf(PropertyReader.getRestServicePort()));

            //  create context path
            container.setContextPath(contextPath(PropertyReader.getRestServicePath()));
        };
    }

    @Bean
    ObjectMapper mapper() {

        // NON_EMPTY leaves out nulls as well as empty strings, collections and maps. With date
        // timestamps disabled, dates are written as text rather than as epoch numbers.
        final Jackson2ObjectMapperBuilder builder = new Jackson2ObjectMapperBuilder();

        // ignore properties
        builder.failOnUnknownProperties(false);

        // ignore null or empty values
        builder.serializationInclusion(JsonInclude.Include.NON_EMPTY);

        // pretty print
        builder.indentOutput(true);

        // serialize date to string
        builder.featuresToDisable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        // indent
        builder.featuresToEnable(SerializationFeature.INDENT_OUTPUT);

        return builder.build();
    }

   @Override
    public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
        // Resolvers added here are tried for controller method parameters that Spring MVC's own
        // resolvers do not claim.
        resolvers.add(new PageableArgumentResolver());
    }

    /**
     * Examples: "api" gives "/api", " /api " gives "/api", and null or "  /  " gives "". Spring
     * takes the empty string as the root context.
     */
    private String contextPath(final String path) {

        if (StringUtils.isBlank(path) || ROOT_CONTEXT_PATH.equals(path.trim())) {
            return "";
        }

        // A path made only of spaces or a single slash is treated as the root context above.
        if (!path.trim().startsWith(ROOT_CONTEXT_PATH)) {
            return ROOT_CONTEXT_PATH + path.trim();
        }

        return path.trim();
    }

    /**
     * The file document sample.
     * This bean is instantiated automatically by Spring Boot.
     *
     * @return file document sample
     */
    @Bean
    FileDocument fileDocumentSample() {
        // A new sample is built on each call, but as a singleton bean Spring calls this method
        // once and shares the instance.
        final FileDocument fileDocument = new FileDocument();
        fileDocument.setAs2Name(FILE_DOCUMENT_AS2NAME);
        fileDocument.setContentType(FILE_DOCUMENT_CONTENT_TYPE);
        fileDocument.setData(FILE_DOCUMENT_DATA);
        final FileDocumentChecksum fileDocumentChecksum = new FileDocumentChecksum();
        fileDocumentChecksum.setAlgorithm(FILE_DOCUMENT_CHECKSUM_ALGORITHM);
        fileDocumentChecksum.setDigest(FILE_DOCUMENT_CHECKSUM_DIGEST);
        fileDocument.setChecksum(fileDocumentChecksum);
        return fileDocument;
    }

    /**
     * Returns cache directories for receive operations.
     * This bean is instantiated automatically by Spring Boot.
     *
     * @return cache directories for receive operations
     */
    @Bean
    Map<RestReceiveChannel, Path> cacheDirectories() {

        // The primary channel is always present. The secondary, tertiary and quaternary entries
        // appear only when their root is marked active, so callers must expect missing keys. Each
        // path joins the interface root with the shared cache subdirectory; for example, root "/a"
        // and subdirectory "b" give "/a/b".
        final Map<RestReceiveChannel, Path> cacheDirectories = new HashMap<>();

        // root paths
        final String cacheSubDirectory = FileIOInterfaceDirs.getCacheInSubDirectory();
        final String primaryRootInterface = PropertyReader.getPrimaryInterfaceRoot();
        final String secondaryRootInterface;
        final String tertiaryRootInterface;
        final String quaternaryRootInterface;

        cacheDirectories.put(RestReceiveChannel.Primary, Paths.get(primaryRootInterface, cacheSubDirectory));

        if (PropertyReader.isSecondaryInterfaceRootActive()) {
            secondaryRootInterface = PropertyReader.getSecondaryInterfaceRoot();
            cacheDirectories.put(RestReceiveChannel.Secondary, Paths.get(secondaryRootInterface, cacheSubDirectory));
        }

        if (PropertyReader.isTertiaryInterfaceRootActive()) {
            tertiaryRootInterface = PropertyReader.getTertiaryInterfaceRoot();
            cacheDirectories.put(RestReceiveChannel.Tertiary, Paths.get(tertiaryRootInterface, cacheSubDirectory));
        }

        if (PropertyReader.isQuaternaryInterfaceRootActive()) {
            quaternaryRootInterface = PropertyReader.getQuaternaryInterfaceRoot();
            cacheDirectories.put(RestReceiveChannel.Quaternary, Paths.get(quaternaryRootInterface, cacheSubDirectory));
        }

        return cacheDirectories;
    }

}
