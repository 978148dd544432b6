/*
 * Edits a progress-meter direction by mapping the ints 0 to 3 one-to-one onto constant names,
 * which builder tools offer as choices and write into generated code.
 */
package com.belretec.iscl;

import java.beans.PropertyEditorSupport;

public class SkinnableMeterDirectionEditor extends PropertyEditorSupport {
    
    private int DirectionAsInt[] = { 0, 
                                     1,
                                     2,
                                     3};

    private String DirectionAsString[] =
    {
      "SkinnableProgressMeter.LEFT_TO_RIGHT",
      "SkinnableProgressMeter.RIGHT_TO_LEFT",
      "SkinnableProgressMeter.TOP_TO_BOTTOM",
      "SkinnableProgressMeter.BOTTOM_TO_TOP"
    };
    

      public String getJavaInitializationString()
        {
          // Because DirectionAsInt is the identity mapping, the value selects the string directly;
          // for example, 2 gives "SkinnableProgressMeter.TOP_TO_BOTTOM". A null value throws
          // NullPointerException, and a value outside 0 to 3 throws
          // ArrayIndexOutOfBoundsException.
          return DirectionAsString[DirectionAsInt[((Integer)getValue()).intValue()]];
        }

      public void setAsText(String newVal)
        {
          boolean done = false;
          // The comparison ignores case, so typing "skinnableprogressmeter.bottom_to_top" sets 3.
          // Unknown text leaves the current value untouched.
          for (int i = 0; (i < DirectionAsString.length) && !done; i++)
          {
            if (DirectionAsString[i].equalsIgnoreCase(newVal)) {
                done = true;
                setValue(new Integer(DirectionAsInt[i]));
            }
          }

        } 

      public String getAsText()
        {
          return DirectionAsString[DirectionAsInt[((Integer)getValue()).intValue()]];
        }

      public String[] getTags()
        {
          // Returns the editor's own array, so a caller that changes an entry also changes what
          // getAsText and setAsText use.
          return DirectionAsString;
        }    
}
