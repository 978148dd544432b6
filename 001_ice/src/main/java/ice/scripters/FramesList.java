/*
 * Shows scripts the frame children of a window's view as a list they can index or look up by name.
 * Each lookup starts at the first child of window.theView and walks the siblings, skipping
 * viewports that are not frame array members. Nothing is cached, so results always follow the
 * current child list. A viewport that is found is returned as its window object, and a failed
 * lookup returns null.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;
import ice.storm.Viewport;

public final
class FramesList extends DynamicList {


	private WindowObj window;

	FramesList(WindowObj window_arg) {
		window = window_arg;
	}



	protected int getLength() {

		int length = 0;

		for ( Viewport v = window.theView.getFirstChild();
			  v != null;
			  v = v.getNextSibling() ) {

			if ( v.isFrameArrayMember() )
				length++;
		}
		return length;
	}


	/**
	 * Only frame members count toward the index. With children frame, non-frame, frame, index 1
	 * stops on the third child. An index that is too large or negative runs past the end and gives
	 * null.
	 */
	private DynamicObject getFrameByIndex(int index) {
		Viewport v;
		for ( v = window.theView.getFirstChild();
			  v != null;
			  v = v.getNextSibling() ) {

			if ( v.isFrameArrayMember() ) {
				if ( index == 0 )
					break;
				index--;
			}
		}
		return v==null ? null : v.getWindowObj();
	}


	public DynamicObject getFrameByName(String name) {
		Viewport v;
		for ( v = window.theView.getFirstChild();
			  v != null;
			  v = v.getNextSibling() ) {

			// The first frame member whose name matches wins. Non-frame children are skipped even
			// when their names match.
			if ( v.isFrameArrayMember()
				 && v.getName().equals(name) ) {

				break;
			}
		}
		return v==null ? null : v.getWindowObj();
	}



	// -- DynamicObject -------------------------------------------


	protected Object script_item(int index, DynEnv env) {
		return getFrameByIndex(index);
	}

	protected
	Object script_namedItem(String name, DynEnv env) {
		return getFrameByName(name);
	}

	public String toString() {
		return new StringBuffer()
				.append("[FramesList: ")
				.append(getLength())
				.append("]")
				.toString();
	}
}
