/*
 * Edits a label's display mode by mapping between int values and the constant expressions that
 * builder tools show and write into generated code. Ints 0 to 3 all display as
 * "SkinnableLabel.STRETCH", and 4 displays as "SkinnableLabel.TILE".
 */
package com.belretec.iscl;

import java.beans.PropertyEditorSupport;

public class SkinnableLabelModeEditor extends PropertyEditorSupport {
    private int modeAsInt[] =
    {
      3,
      3,
      3,
      3,
      4
    };
    private String modeAsString[] =
    {
      "",
      "",
      "",
      "SkinnableLabel.STRETCH",
      "SkinnableLabel.TILE"
    };
    

      public String getJavaInitializationString()
        {
          // The value is used as an index into modeAsInt, and the result is used as an index into
          // modeAsString. For example, 2 gives modeAsInt[2]=3, which gives
          // "SkinnableLabel.STRETCH". A value outside 0 to 4 throws
          // ArrayIndexOutOfBoundsException.
          return modeAsString[modeAsInt[((Integer)getValue()).intValue()]];
        }

      public void setAsText(String newVal)
        {
          boolean done = false;
          // Stops at the first case-insensitive match. Text that matches nothing leaves the value
          // unchanged.
          for (int i = 0; (i < modeAsString.length) && !done; i++)
          {
            if (modeAsString[i].equalsIgnoreCase(newVal)) {
                done = true;
                setValue(new Integer(modeAsInt[i]));
            }
          }
        }

      public String getAsText()
        {
          return modeAsString[modeAsInt[((Integer)getValue()).intValue()]];
        }

      public String[] getTags()
        {
          return modeAsString;
        }
  
}
