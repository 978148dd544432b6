/*
 * Keeps an ordered list of screens, each a handle and a decoded name, read from an NTerm, and
 * tells Observers when a reload finds the list changed. reload copies the current list and index
 * into the cloned fields, walks the terminal's screens into a fresh list, then compares the two.
 * Afterwards, getClosedHandle, getNewHandle, isSmaller and getOldNext answer questions against
 * that copy. The lookup methods treat each list as a ring that wraps from last to first, and the
 * public methods that read or rebuild the lists are synchronized on this object.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Observable;
import java.util.Vector;

public
class ScreenList extends java.util.Observable {

    NTerm nterm;
    int uid;
    Vector screenVec;
    int screenIndex;
    Vector clonedScreenVec;
    int clonedScreenIndex;
    int clonedActiveScreenHandle;

    public ScreenList() {
	this.nterm = null;
	this.screenIndex = 0;
	screenVec = new Vector();
	reload();
    }

    public ScreenList(NTerm nterm, int uid) {
	this.nterm = nterm;
	this.uid = uid;
	this.screenIndex = 0;
	screenVec = new Vector();
	reload();
    }

    private class ScreenItem {
	public String name;
	public int    handle;
	/**
	 * Fixed at 48 bytes, the same size as the buffer reload passes for names; setByteName copies
	 * from index 0 and throws if given more than 48 bytes.
	 */
	public byte[] byteName = new byte[48];

	public void setByteName(byte[] b) {
	    for (int i = 0; i<b.length; i++) {
		byteName[i] = b[i];
	    }
	}
    }

   public synchronized boolean isSmaller() {
       // clonedScreenVec is only set inside reload with a terminal present, so one such reload
       // must come first; true when it found fewer screens than before, e.g. 3 before and 2 after.
       if (clonedScreenVec.size() > screenVec.size())
           return true;
       else
           return false;
    }

    public synchronized int getOldNext(int handle) {
	int i, index;
	// Finds the handle in the copy and returns the entry after it, wrapping to the first, so with
	// three entries a match at index 2 gives index 0; -1 if the handle is absent.
	for (i = 0; i < clonedScreenVec.size(); i++) {
	    if (((ScreenItem)clonedScreenVec.elementAt(i)).handle == handle) {
		if ((clonedScreenVec.size()-1) <= i) {
		    index = 0;
		} else {
		    index = i + 1;
		}
		return ((ScreenItem)clonedScreenVec.elementAt(index)).handle;
	    }
	}
	return -1;
    }

    public synchronized int getClosedHandle() {
	int i;
	// Walks both lists side by side and returns the first copied handle that is missing or
	// different at its position: old [5,7,9] against new [5,9] returns 7 at index 1. Returns -1
	// when the new list begins with the whole copy.
	for (i = 0; i < clonedScreenVec.size(); i++) {
	    ScreenItem ntsi1 = (ScreenItem)clonedScreenVec.elementAt(i);
	    if (i >= screenVec.size()) {
		return ntsi1.handle;
	    }
	    ScreenItem ntsi2 = (ScreenItem)screenVec.elementAt(i);
	    if (ntsi1.handle != ntsi2.handle) {
		return ntsi1.handle;
	    }
	}
	return -1;
    }

    public synchronized int getNewHandle() {
	int i;

	// Mirror of getClosedHandle: old [5,9] against new [5,7,9] returns 7, the first new handle out
	// of step with the copy.
	for (i = 0; i < screenVec.size(); i++) {
	    ScreenItem ntsi1 = (ScreenItem)screenVec.elementAt(i);
	    if (i >= clonedScreenVec.size()) {
		return ntsi1.handle;
	    }
	    ScreenItem ntsi2 = (ScreenItem)clonedScreenVec.elementAt(i);
	    if (ntsi1.handle != ntsi2.handle) {
		return ntsi1.handle;
	    }
	}

	return -1;
    }

    public synchronized boolean reload() {
	// without a terminal there are no screens to read
	if (nterm == null) return false;
	int firstScreen, currentScreen;
	byte[] nameBuf = new byte[48];
	ScreenItem ntsi;

	// first store all the old handles and names in clonedScreenVec
	clonedScreenVec = (Vector)screenVec.clone();
	// Vector.clone is shallow, so the copy shares the old ScreenItem objects, which stay intact
	// because reload only builds new ones.
	clonedScreenIndex = screenIndex;
	screenVec.removeAllElements();
	screenIndex = 0;

	// The screen after handle 0 starts the walk, and it is added before the loop ever checks for
	// 0.
	int nextScreen = nterm.GetNetWareNextScreen(0);
	firstScreen = nextScreen;
	currentScreen = nextScreen;

	String name = translateName(nterm.GetNetWareScreenName(currentScreen, nameBuf, nameBuf.length), nameBuf);
	ntsi  = new ScreenItem();
	ntsi.name = name;
	ntsi.handle = currentScreen;
	screenVec.addElement(ntsi);

	// walk the circular screen list until it wraps around or ends
	while (true) {
	    nextScreen = nterm.GetNetWareNextScreen(nextScreen);
	    // Breaking on a return to firstScreen keeps a circular chain from looping forever.
	    if ( nextScreen == firstScreen || nextScreen==0) {
		break;
	    }
	    name = translateName(nterm.GetNetWareScreenName(nextScreen, nameBuf, nameBuf.length), nameBuf);
	    ntsi = new ScreenItem();
	    ntsi.name = name;
	    ntsi.handle = nextScreen;
	    screenVec.addElement(ntsi);
	}

	// A size change counts as a change; with equal sizes, each new entry must match some old entry
	// on both handle and name, so a renamed screen or a swapped handle also notifies. setChanged
	// must come before notifyObservers, or Observable sends nothing.
	if (clonedScreenVec.size() != screenVec.size()) {
	    this.setChanged();
	    this.notifyObservers();
	    return true;
	} else {
	    for (int i = 0; i < screenVec.size(); i++) {
		ntsi = (ScreenItem)screenVec.elementAt(i);
		boolean found = false;
		for (int j = 0; j<screenVec.size(); j++) {
		    ScreenItem cloned_ntsi = (ScreenItem)clonedScreenVec.elementAt(j);
		    if (ntsi.handle == cloned_ntsi.handle) {
			if (ntsi.name.equals(cloned_ntsi.name)) {
			    found=true;
			    break;
			}
		    }
		}
		if (!found) {
		    this.setChanged();
		    this.notifyObservers();
		    return true;
		}
	    }
	    return false;
	}
    }


    // ************************************************
    // Synchronized methods
    // ************************************************
    public synchronized int size() {
	return screenVec.size();
    }

    public synchronized int getNextScreen(int handle) {
	int i, index;

	// Same ring rule as getOldNext, but on the current list.
	for (i = 0; i < screenVec.size(); i++) {
	    if (((ScreenItem)screenVec.elementAt(i)).handle == handle) {
		if ((screenVec.size()-1) <= i) {
		    index = 0;
		} else {
		    index = i + 1;
		}
		return ((ScreenItem)screenVec.elementAt(index)).handle;
	    }
	}
	return -1;
    }

    public synchronized int getPrevScreen(int handle) {
	int i, index;

	for (i = 0; i < screenVec.size(); i++) {
	    if (((ScreenItem)screenVec.elementAt(i)).handle == handle) {
		// A match at index 0 steps back to the last entry, so in a list of 4, index 0 gives index
		// 3.
		if (i == 0) {
		    index = screenVec.size()-1;
		} else {
		    index = i - 1;
		}
		return ((ScreenItem)screenVec.elementAt(index)).handle;
	    }
	}
	return -1;
    }

    public synchronized int getScreen(String name) {
	int i;
	ScreenItem ntsi;

	for (i = 0; i < screenVec.size(); i++) {
	    ntsi = (ScreenItem)screenVec.elementAt(i);
	    if (ntsi.name.equals(name)) {
		return ntsi.handle;
	    }
	}
	return -1;
    }

    public synchronized int getScreenIndex(int handle) {
	int i;

	for (i = 0; i < screenVec.size(); i++) {
	    if (((ScreenItem)screenVec.elementAt(i)).handle == handle) {
		return i;
	    }
	}
	return -1;
    }

    public synchronized int getFirstScreen() {
	// firstElement and lastElement throw NoSuchElementException on an empty list, which is what
	// the no-argument constructor leaves.
	return ((ScreenItem)screenVec.firstElement()).handle;
    }

    public synchronized int getLastScreen() {
	return ((ScreenItem)screenVec.lastElement()).handle;
    }

    public synchronized String getScreenName(int handle) {
	int i;

	for (i = 0; i < screenVec.size(); i++) {
	    ScreenItem ntsi = (ScreenItem)screenVec.elementAt(i);
	    if (ntsi.handle == handle) {
		return ntsi.name;
	    }
	}
	// An unknown handle gives null here, not -1.
	return null;
    }


    public void stop() {}


    public static void main(String args[]) {
	// With no terminal, reload returns false at once, so this only builds an empty list.
	new ScreenList();
    }

    // decodes the raw name bytes up to the first NUL character
    private String translateName(String asciiName, byte[] pureName) {

	// The reader decodes with the platform default charset, and cBuf starts filled with NUL chars,
	// so after a short read the scan stops at the first unfilled slot.
	char cBuf[] = new char[pureName.length];
	char truStr[] = null;
	int  truLen;
	try {
	    ByteArrayInputStream baInStream;
	    InputStreamReader    streamReader;
	    baInStream = new ByteArrayInputStream(pureName);
	    streamReader = new InputStreamReader(baInStream);
	    streamReader.read(cBuf, 0, cBuf.length);
	    for (truLen = 0; truLen < cBuf.length; truLen++) {
		if (cBuf[truLen] == '\0') {
		    break;
		}
	    }
	    truStr = new char[truLen];
	    System.arraycopy(cBuf, 0, truStr, 0, truLen);
	    baInStream.close();
	    streamReader.close();
	}
	catch (java.io.IOException e) {
	    System.out.println("InputStreamReader Exception" + e);
	}
	return new String(truStr);
    }

}
