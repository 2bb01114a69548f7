package de.ei.eas2.threads;

import de.ei.eas2.common.Helper;
import de.ei.eas2.common.PropertyReader;
import de.ei.eas2.threads.tt.TTEvent;
import de.ei.eas2.threads.tt.TTEventTransmitter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread that sends queued T&T events to the T&T service.
 */
public class TTHandler extends Eas2Thread {
   /**
    * The queue and the running flag are static, so all instances share them.
    */
   private static final Logger logger = LoggerFactory.getLogger(TTHandler.class);

   /**
    * The event queue.
    */
   private static final ConcurrentLinkedQueue<TTEvent> eventQueue;

   /**
    * Signals, if T&T handler thread has started.
    */
   private static boolean ttHandlerIsRunning;

   /**
    * Pause between T&T handler passes.
    */
   private String ttHandlerPause;
   private long ttHandlerPauseLong;

   /**
    * Name of the file used for persistent queue.
    */
   private final static String persistentQueueFileName = "ttqueue.bin";

   /**
    * Instantiates a new TT handler.
    */
   public TTHandler() {
      ttHandlerPause = PropertyReader.getTtHandlerPause();
      try {
         ttHandlerPauseLong = Long.parseLong(ttHandlerPause);
      } catch (Exception e) {
         // Any parse failure, including a null property, falls back to 15.
         ttHandlerPauseLong = 15L;
      }
      logger.info("### PREPARING FOR T&T HANDLER START ###");
   }

   protected String getThreadName() {
      return "TT";
   }

   /**
    * Check, if connection to T&T service can be established.
    *
    * @return true, if successful on establishing the connection, false otherwise
    */
   public boolean probeService() {
      TTEventTransmitter transmitter = new TTEventTransmitter();
      try {
         transmitter.probeService();
         if (!transmitter.wasSuccessful()) {
            logger.error("-- connecting to service failed - got NACK:");
            logger.error("--         {}", transmitter.getReceivedHttpStatus());
         }
      } catch (Exception e) {
         logger.error("-- connecting to service failed - got exception:");
         logger.error("--         {}: {}", e.getClass().getName(), e.getMessage());
      }
      // Returns false after an exception, unless the transmitter had already marked success.
      return transmitter.wasSuccessful();
   }

   @Override
   public void run() {
      boolean ok = register();
      if (!ok) {
         return;
      }
      // Events are accepted by queueEvent only from this point on. The flag is never reset in this
      // class.
      ttHandlerIsRunning = true;
      logger.info("### START T&T HANDLER THREAD ###");
      while (!stopRequest.booleanValue()) {
         Helper.sleep(ttHandlerPauseLong, stopRequest);
         logger.trace("# checking T&T event queue #");
         if (!eventQueue.isEmpty()) {
            handleQueuedEvents();
         }
      }
      logger.debug("# stopping on request #");
      logger.info("### END T&T HANDLER THREAD ###");
      unregister();
   }

   /**
    * Drain event queue.
    */
   public void drainEventQueue() {
      logger.debug("# draining T&T event queue #");
      handleQueuedEvents();
   }

   /**
    * Checks if is queue is empty.
    *
    * @return true if no messages are in queue
    */
   public boolean isQueueEmpty() {
      return eventQueue.isEmpty();
   }

   /**
    * Write queue to disk to make it persistent.
    */
   public void makeQueuePersistent() {
      logger.trace("# writing T&T event queue to disk #");
      // Drains the in-memory queue into a relative file in the working directory. Events already
      // polled before an IOException are lost.
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(persistentQueueFileName))) {
         while(!eventQueue.isEmpty()) {
            TTEvent event = eventQueue.poll();
            out.writeObject(event);
         }
      } catch (IOException e) {
         logger.error("Can't write T&T event queue to disk", e);
      }
   }

   /**
    * Restore queue from disk and delete the persisted file.
    *
    */
   public void readQueueFromPersistentStore() {
      final Path persistentQueuePath = Paths.get(persistentQueueFileName);
      if (Files.notExists(persistentQueuePath)) {
         return;
      }
      logger.trace("# restoring T&T event queue from disk #");
      // Reads objects until EOF. Events read before any failure stay queued, and the file is
      // deleted in every case after the read.
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(persistentQueueFileName))) {
         for(;;) {
            TTEvent event = (TTEvent) in.readObject();
            eventQueue.add(event);
         }
      }
      catch (java.io.EOFException e) {
         // An EOF was reached meaning we got all events from the file
      }
      catch (java.lang.ClassNotFoundException e) {
         logger.error("Can't restore T&T event queue from disk.", e);
      }
      catch (IOException e) {
         // other IO errors are ignored
      }
      // Deleting the file avoids restoring the same events twice on the next start.
      try {
      Files.deleteIfExists(persistentQueuePath);
      } catch (IOException e) {
         // ignore exception
      }
   }

   private void handleQueuedEvents() {
      logger.debug("# sending queued T&T events to T&T service #");
      while (!eventQueue.isEmpty()) {
         // The event is only peeked, and removed after a successful send. A failed event stays at
         // the head, and the whole pass stops, which keeps the order.
         TTEvent headOfQueue = eventQueue.peek();
         TTEventTransmitter transmitter = new TTEventTransmitter(headOfQueue);
         try {
            transmitter.sendToTTService();
            if (transmitter.wasSuccessful()) {
               eventQueue.poll();
            } else {
               logger.error("-- sending {} failed - got NACK:", headOfQueue);
               logger.error("--         {}", transmitter.getReceivedHttpStatus());
               logger.error("-- refraining from further T&T handling for the moment");
               return;
            }
         } catch (Exception e) {
            logger.error("-- sending {} failed - got exception:", headOfQueue);
            logger.error("--         {}: {}", e.getClass().getName(), e.getMessage());
            logger.error("-- refraining from further T&T handling for the moment");
            return;
         }
      }
      logger.debug("# all T&T events sent to T&T service #");
   }

   /**
    * Queue a T&T event if the T&T handler is running.
    *
    * @param event the new event
    */
   public static void queueEvent(TTEvent event) {
      // Events queued before the handler thread has started are dropped silently.
      if (!ttHandlerIsRunning) {
         // T&T handler is not running
         return;
      }
      eventQueue.add(event);
   }

   /**
    * Checks if TT handler is running.
    *
    * @return true, if is TT handler is running
    */
   public static boolean isTtHandlerRunning() {
      return ttHandlerIsRunning;
   }

   // static initializer
   static {
      eventQueue = new ConcurrentLinkedQueue<>();
      ttHandlerIsRunning = false;
   }
}
