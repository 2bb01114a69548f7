/*
 * Collects the payload files of one send as four parallel arrays, where index i describes the same
 * part in each. It is filled either from caller lists or by reading an item's files fully into
 * memory.
 */
package de.ei.eas2.threads.sender.transfer;

import de.ei.eas2.threads.sender.item.MultifileSubItem;
import de.ei.eas2.threads.sender.item.SendItem;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class TransferData {
  private final byte[][] data;
  private final String[] names;
  private final String[] types;
  private final String[] ids;

  public static record Part(
    byte[] data,
    String name,
    String contentType,
    String contentId
  ) {}

  /**
   * Takes the size from files. The other lists need at least that many entries, or get throws
   * IndexOutOfBoundsException; extra entries are ignored. The byte arrays are stored as given,
   * without copying.
   */
  public TransferData(List<byte[]> files, List<String> fileNames, List<String> contTypes, List<String> contIds) {
    int numFiles = files.size();
    data = new byte[numFiles][];
    names = new String[numFiles];
    types = new String[numFiles];
    ids = new String[numFiles];
    for (int i = 0; i < numFiles; i++) {
      data[i] = files.get(i);
      names[i] = fileNames.get(i);
      types[i] = contTypes.get(i);
      ids[i] = contIds.get(i);
    }
  }

  /**
   * A multifile item gives one entry per sub-item. Otherwise there is a single entry with a null
   * content id. Each file is read whole, so memory grows with file size, and a read error surfaces
   * as IOException.
   */
  public TransferData(SendItem item) throws IOException {
    if (item.isMultifile()) {
      // multiple files
      MultifileSubItem[] subItems = item.getSubItems();
      data = new byte[subItems.length][];
      names = new String[subItems.length];
      types = new String[subItems.length];
      ids = new String[subItems.length];
      for (int i = 0; i < subItems.length; i++) {
        data[i] = java.nio.file.Files.readAllBytes(subItems[i].getDataFile());
        names[i] = subItems[i].getMultifile().getAs2name();
        types[i] = subItems[i].getMultifile().getContType();
        ids[i] = subItems[i].getMultifile().getContId();
      }
    } else {
      // main file
      data = new byte[1][];
      names = new String[1];
      types = new String[1];
      ids = new String[1];
      data[0] = java.nio.file.Files.readAllBytes(item.getDataFile());
      names[0] = item.getTransaction().getAs2Name();
      types[0] = item.getTransaction().getContType();
      ids[0] = null;
    }
  }

  /**
   * The record shares the stored byte array. An index outside 0..getLength()-1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public Part getPart(int i) {
    return new Part(data[i], names[i], types[i], ids[i]);
  }

  public byte[] getData(int i) {
    return data[i];
  }

  public String getName(int i) {
    return names[i];
  }

  public String getContentType(int i) {
    return types[i];
  }

  public String getContentId(int i) {
    return ids[i];
  }

  public int getLength() {
    return data.length;
  }
}
