package com.belretec.iscl;

/**
 * A component whose images come from a named skin, which its skin manager fills.
 */
public interface Skinnable {

    /**
     * Sets the skin by name; null or "" selects the component's default skin.
     */
    public void setSkin(String skinName);

    /**
     * Returns the name of the skin in use.
     */
    public String getSkin();

    /**
     * Sets the skin manager that fills the skins (null selects the default manager).
     */
    public void setSkinManager(SkinManager skinManager);

    /**
     * Returns the skin manager in use.
     */
    public SkinManager getSkinManager();
}
