/*
 * Holds the raw bytes of one sent or received message in memory and writes them to a timestamped
 * file in the trace directory only when asked to. Each instance adds itself to a shared list when
 * constructed, prepareTrace fills its buffer, and writeTraceToFile or disposeTrace takes it out of
 * the list again. writeTraceToFile writes when the intelligent-trace property is on and the error
 * flag is set, or when a trigger file exists. dumpRemainingTraces writes every trace still in the
 * list, using a "server-dump" suffix.
 */
package de.ei.eas2.common;

import de.ei.eas2.db.Partner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Input/Output Trace
 */
public class IOTrace {
	public static enum traceDirection {TRC_SEND, TRC_RECV};
	/**
	 * Every access synchronizes on this list; an instance that is never written or disposed stays
	 * referenced here.
	 */
	private static final ArrayList<IOTrace> openTraces = new ArrayList<IOTrace>();
	public static final Path ioTraceDirectory = Paths.get(PropertyReader.getIoTraceDirectory());
	
	private final Path filename;
	private ByteArrayOutputStream buf;
	private boolean err;
	private String pid;
	
	public IOTrace(traceDirection direction) {
		// The name joins the timestamp, "snd" or "rcv", and the current thread name.
		filename = ioTraceDirectory.resolve(
				Helper.genTimeStamp() + "-eas2s-" + 
				(direction == traceDirection.TRC_SEND ? "snd" :"rcv") + "-" + 
				Thread.currentThread().getName());
		synchronized (openTraces) {
			openTraces.add(this);
		}
	}
	
	/**
	 * Each prepareTrace call replaces the buffer; if writing fails, the buffer keeps whatever
	 * bytes were written before the failure.
	 */
	public void prepareTrace(MimeMessage msg){
		 try {
			 buf = new ByteArrayOutputStream();
			 msg.writeTo(buf);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }	
	}
	
	public void prepareTrace(MimeMultipart mm){
		 try {
			 buf = new ByteArrayOutputStream();
			 mm.writeTo(buf);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }	
	}
	
	public void prepareTrace(byte[] bb1, byte[] bb2){
		 try {
			 buf = new ByteArrayOutputStream();
			 if (bb1 != null) buf.write(bb1);
			 if (bb2 != null) buf.write(bb2);
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
	}
	
	public ByteArrayOutputStream getTraceBuffer() {
		return buf;
	}
	
	public void setErrorState(boolean err) {
		this.err = err;
	}
	
	public void attachPartner(Partner p) {
		if (p == null) return;
		this.pid = p.getPid();
	}
	
	public void writeTraceToFile() {
		synchronized (openTraces) {
			openTraces.remove(this);
		}
		if (isWriteTraceInCaseOfError() || isWriteTraceTriggeredByFile()) {
			doWriteTrace(false);
		}
	}
	
	private boolean isWriteTraceInCaseOfError() {
		return (PropertyReader.isIoTraceIntelligent() && err);
	}
	
	private boolean isWriteTraceTriggeredByFile() {
		Path writeTraceAlways = Paths.get(PropertyReader.getIoTraceTrigger());
		if (pid == null) {
			return Files.exists(writeTraceAlways);
		} else {
			// The partner trigger path is the plain trigger path with the pid and "_" appended
			// directly; for example, trigger "/tmp/trace" and pid "P1" give "/tmp/traceP1_".
			Path writeTraceForPartner = Paths.get (writeTraceAlways + pid + "_");
			return  Files.exists(writeTraceAlways) ||
					Files.exists(writeTraceForPartner);
		}
	}
	
	private void doWriteTrace(boolean shuttingDown) {
		 // Nothing is written if no prepareTrace call created a buffer.
		 if (buf == null) return;
		 try (OutputStream out = Files.newOutputStream(getTraceName(shuttingDown))) {
			 buf.writeTo(out);
		 } catch (Exception e){
			e.printStackTrace();
		 }
	}

	private Path getTraceName(boolean shuttingDown) {
		return shuttingDown ? Paths.get(filename + "-" + "server-dump") : filename;
	}
	
	public void disposeTrace() {
		synchronized (openTraces) {
			openTraces.remove(this);
		}
	}
		
	public static void dumpRemainingTraces() {
		synchronized (openTraces) {
			// The list lock is held while writing, so other threads cannot register or remove
			// traces during the dump.
			for (IOTrace trace: openTraces) {
				trace.doWriteTrace(true);
			}			
		}
	}
	
	public static void dumpExceptionCallStack(Throwable e) {
		if (e == null) return;
		
		Path dumpfile = ioTraceDirectory.resolve(
				Helper.genTimeStamp() + "-eas2s-call-stack");		
		try (PrintStream out = new PrintStream(Files.newOutputStream(dumpfile))) {
			e.printStackTrace(out);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
