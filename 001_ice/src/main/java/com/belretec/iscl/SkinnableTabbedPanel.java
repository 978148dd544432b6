package com.belretec.iscl;

/**
 * The panel that SkinnableTabbedPanelBeanInfo describes: a skinnable panel with the same
 * properties (display mode, skin, skin manager, layout) and listener sets.
 */
public class SkinnableTabbedPanel extends SkinnablePanel {

    static final long serialVersionUID = 7075920916233447305L;
}
