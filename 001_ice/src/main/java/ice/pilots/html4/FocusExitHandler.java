package ice.pilots.html4;

/**
 * Asked when the focus is to leave the document.
 */
public interface FocusExitHandler
{
    /**
     * @param direction the arrow key (VK 37 to 40), Tab (9) or Shift-Tab (411) that moves the focus
     * @return true when the handler took the focus
     */
    boolean focusExit(int direction);
}
