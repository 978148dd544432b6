/*
 * A plain panel holding the document view that never takes keyboard focus itself and is never a
 * traversal stop.
 */
package ice.pilots.html4.swing;

import javax.swing.JPanel;

class PanePanel extends JPanel {

    private DocView _docView;
    
    PanePanel (DocView docView) {
	super();
	_docView = docView;
    }

    public boolean isFocusable () {
	return false;
    }

    public boolean isFocusTraversable () {
	return false;
    }

}
