/*
 * Entry point for running the REST service as its own Spring Boot application, with MongoDB
 * auto-configuration turned off and the beans of RestConfiguration imported. It also keeps two
 * pieces of process-wide state: an optional server id, and a shutdown flag that request code can
 * check before doing work.
 */
package de.ei.eas2.rest.service;

import de.ei.eas2.common.LicenseManager;
import de.ei.eas2.prog.eas2s;

import java.util.Optional;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.Import;

/**
 * This Spring Boot Application spawns a reduced EAS2 by an REST interface.
 */

@SpringBootApplication(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration.class })
@Import(RestConfiguration.class)
public class RestApplication {

    private static Optional<Long> serverId = Optional.empty();
    private static boolean shuttingDown = false;

    /**
     * Starts the REST application.
     *
     * @param args command line arguments
     */
    public static void main(final String[] args) {
        // read license from file
        LicenseManager lm = new LicenseManager();
        lm.readLicense("eas2.lic");
        try {
            // A failure while registering the license is only printed, and Spring Boot still
            // starts afterwards.
            eas2s.setLicman(new RestApplication(), lm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SpringApplication.run(RestApplication.class, args);
    }

    public static void setServerId(final long aServerId) {
        serverId = Optional.of(aServerId);
    }

     public static Optional<Long> getServerId() {
        return serverId;
    }

     public static void announceServerShutdown(){
        shuttingDown = true;
     }

     public static void ensureServerIsNotShuttingDown(){
        if(shuttingDown){
            // Once announceServerShutdown has run, every call here throws, because nothing in this
            // class clears the flag.
            throw new ServerShuttingDownException();
        }
     }
}
