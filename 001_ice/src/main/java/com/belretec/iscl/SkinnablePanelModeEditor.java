/*
 * Edits an integer display mode as one of three constant names: text and Java source come from
 * indexing the name table by the current value, and setAsText stores the matched name's index.
 */
package com.belretec.iscl;

import java.beans.PropertyEditorSupport;

public class SkinnablePanelModeEditor extends PropertyEditorSupport {

  private int[] modeAsInt = { 0, 1, 2 };

  private String[] modeAsString = { "SkinnablePanel.STRETCH",
      "SkinnablePanel.CENTERED", "SkinnablePanel.TILE" };

  public String getJavaInitializationString() {
    return modeAsString[((Integer) getValue()).intValue()];
  }

  public void setAsText(String newVal) {
    boolean done = false;

    for (int i = 0; i < modeAsString.length && !done; i++) {
      // Matching ignores case, and text that matches no name leaves the value unchanged.
      if (modeAsString[i].equalsIgnoreCase(newVal)) {
        done = true;
        setValue(new Integer(i));
      }
    }
  }

  public String getAsText() {
    return modeAsString[((Integer) getValue()).intValue()];
  }

  public String[] getTags() {
    return modeAsString;
  }
}
