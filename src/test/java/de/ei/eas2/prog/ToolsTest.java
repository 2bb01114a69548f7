package de.ei.eas2.prog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the command-line tools through their main methods in a child JVM, as a user does.
 */
class ToolsTest {

	@TempDir
	Path tmp;

	/** Runs the tool's main class in a child JVM and answers its exit code and output. */
	static String[] runTool(Class<?> tool, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), tool.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor(60, TimeUnit.SECONDS);
		return new String[] { String.valueOf(p.exitValue()), out };
	}

	@Test
	void md5AndSha1PrintTheDigestsOfAFile() throws Exception {
		byte[] content = "EDI payload\r\n".getBytes(StandardCharsets.US_ASCII);
		Path file = Files.write(tmp.resolve("payload.edi"), content);
		String[] md5 = runTool(md5.class, file.toString());
		assertEquals("0", md5[0], md5[1]);
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(content)), md5[1].trim());
		String[] sha1 = runTool(sha1.class, file.toString());
		assertEquals("0", sha1[0], sha1[1]);
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(content)), sha1[1].trim());
	}
}
