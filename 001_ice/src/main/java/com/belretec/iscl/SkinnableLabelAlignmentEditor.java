/*
 * Lets a property sheet show and edit SkinnableLabel alignment as one of three constant names,
 * converting between the Integer value and the matching name.
 */
package com.belretec.iscl;

import java.beans.PropertyEditorSupport;

/**
 * This is an editor, which allows SkinnableLabel alignment to be
 * edited in a property sheet
 */
public class SkinnableLabelAlignmentEditor extends PropertyEditorSupport {

    private int[] alignmentAsInt = {SkinnableLabel.CENTER, SkinnableLabel.RIGHT,
        SkinnableLabel.LEFT};
    private String[] alignmentAsString = {"SkinnableLabel.CENTER", "SkinnableLabel.RIGHT",
        "SkinnableLabel.LEFT"};

    @Override
    public String getJavaInitializationString() {
        // The value indexes alignmentAsInt, and that result indexes the names; for example, LEFT
        // (2) maps to 2 and yields "SkinnableLabel.LEFT". Values outside 0 to 2 throw.
        return alignmentAsString[alignmentAsInt[((Integer) getValue()).intValue()]];
    }

    @Override
    public void setAsText(String newVal) {
        boolean done = false;
        for (int i = 0; i < alignmentAsString.length && !done; i++) {
            // Matching ignores case; text that matches no name leaves the value unchanged.
            if (alignmentAsString[i].equalsIgnoreCase(newVal)) {
                done = true;
                setValue(new Integer(alignmentAsInt[i]));
            }
        }
    }

    @Override
    public String getAsText() {
        return alignmentAsString[alignmentAsInt[((Integer) getValue()).intValue()]];
    }

    @Override
    public String[] getTags() {
        return alignmentAsString;
    }
}
