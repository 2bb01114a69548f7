/*
 * Starts and stops the embedded REST application built from RestApplication. The running context
 * is kept in a static field so that the stop call can later close it.
 */
package de.ei.eas2.rest;

import de.ei.eas2.rest.service.RestApplication;
import de.ei.eas2.threads.Eas2Thread;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

public class SpringIntegration {

   private static ConfigurableApplicationContext springBootApplicationContext = null;
   
   /**
    * Start Spring Boot REST application.
    */
   public static void startSpringApplication() {

      SpringApplication application = new SpringApplication(new Class<?>[] { RestApplication.class });
      application.setBannerMode(Banner.Mode.OFF);

      try {
         springBootApplicationContext = application.run();
      }
      catch (IllegalStateException e) {
         // Only an IllegalStateException from startup is turned into a panic shutdown. Because the
         // context field is not assigned then, a later stop call does nothing.
         Eas2Thread.doPanicShutdown(new Exception(e));
      }
   }

   /**
    * Stop Spring Boot REST application.
    */
   public static void stopSpringApplication() {

      if (springBootApplicationContext != null)
         springBootApplicationContext.close();
   }

}
