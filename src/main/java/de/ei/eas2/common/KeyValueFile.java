/*
 * Loads a text file of "key [ value ]" lines into a map, reading it with the charset named by the
 * inf-file encoding property, or ISO-8859-1 when that charset is unsupported. Keys are lowercased,
 * so lookups ignore case. A repeated key is stored as key_2, key_3 and so on, which getCount
 * counts.
 */
package de.ei.eas2.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

/**
 * KeyValueFile
 */
public class KeyValueFile {
	private HashMap<String, String> values;
	
	public KeyValueFile(String fileName) throws IOException {
		this(Paths.get(fileName));
	}
	
	public KeyValueFile(Path f) throws IOException {
		String infEncoding = PropertyReader.getInfFileEncoding();
		Charset charset = Helper.getCharsetForName(infEncoding);
		
		values = new HashMap<String, String>();
		try (BufferedReader in = Files.newBufferedReader(f, charset)){
			String line = in.readLine();
			while (line != null) {
				parseLine(line);
				line = in.readLine();
			}
		}
	}
	
	public String get(String key) {
		return values.get(key.toLowerCase());
	}
	
	/**
	 * For stored keys "a", "a_2" and "a_3", num stops at 4 and the count is 3; a key that is
	 * absent gives 0.
	 */
	public int getCount(String key) {
		int num = 0;
		int count = 0;
		key = key.toLowerCase();
		if (values.containsKey(key)) {
			num = 2;
			while (values.containsKey(key+"_"+num)) {
				num++;
			}
			count = num-1;
		}
		return count;
	}
	
	private void parseLine(String kvLine) {
		String line = kvLine.trim();
			// Leerzeile
		if (line.length()==0) {
			return;
		}
			// Auskommentiert
		if (line.startsWith("#")) {
			return;
		}
		
		// This splits only at the first "[" and the whitespace around it, so "Name [ foo ]" gives
		// key "name"; lines without "[" are skipped.
		String[] parts = line.split("\\s*\\[\\s*", 2);
		if (parts.length < 2) {
			return;
		}
		
		String key = parts[0].toLowerCase();
		
		// Only a "]" at the very end of the line, with surrounding whitespace, is removed, so
		// "foo" stays; without a closing bracket the whole rest of the line is kept.
		String val = parts[1].split("\\s*\\]\\s*$", 2)[0];
		
		// Duplicate wenn 2fach
		if (values.containsKey(key)) {
			int num = 2; 
			while (values.containsKey(key+"_"+num)) {
				num++;
			}
			key = key + "_" + num;
		}
		
		// Speichere in das Schlüssel/Wert-Paar
		values.put(key, val);
	}
}
