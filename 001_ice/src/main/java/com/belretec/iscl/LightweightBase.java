package com.belretec.iscl;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * The base of the lightweight beans: a component without a native window, whose preferred and
 * minimum sizes come from the subclass's figureMySize unless they were set.
 */
public abstract class LightweightBase extends Component {

    static final long serialVersionUID = 5538240471867317412L;

    /**
     * Derives the size that the component needs.
     *
     * @param g The graphics of the component, or null while it is not displayed.
     */
    protected abstract Dimension figureMySize(Graphics g);

    /**
     * A lightweight component has no native peer of its own: this answers the component itself
     * while it is displayable, and null before.
     */
    public Object getPeer() {
        return isDisplayable() ? this : null;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet()) {
            return super.getPreferredSize();
        }
        return figureMySize(getGraphics());
    }

    @Override
    public Dimension getMinimumSize() {
        if (isMinimumSizeSet()) {
            return super.getMinimumSize();
        }
        return getPreferredSize();
    }
}
