/*
 * Callback through which a content string is handed to a receiver.
 */
package de.ei.eas2.gui;

public interface ContentUpdater {
  
  void updateContent(String content);
}
