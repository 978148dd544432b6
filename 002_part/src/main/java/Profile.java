import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/** For recording performance data.
 *
 */
public class Profile {
	/**
	 * Holds ProfileData entries in call order. Starts with room for 4000 entries and grows past
	 * that as needed.
	 */
	Vector vec;
   String leaveStr, enterStr, checkStr;
   boolean enabled;
   long startTime;
	
	public Profile() {
		vec = new Vector(4000);
      enterStr = new String("Enter: ");
      leaveStr = new String("Leave: ");
      checkStr = new String("Check: ");
      enabled = false;
      // Reference point for every recorded time. An entry made 250 ms after construction is stored
      // as 0 - 250 = -250, so later events have more negative times.
      startTime = System.currentTimeMillis();
	}
	
   /**
    * Recording is off until this is called; enter, leave, checkPoint and save do nothing while it
    * is off.
    */
   public synchronized void enable() { enabled = true; }
   public synchronized void disable() { enabled = false; }

	// add a Enter and timstamp to a vector
	// func - string describing the function being entered
	public synchronized void enter(String func) {
      // While disabled the call is dropped entirely; nothing is queued for later.
      if(!enabled) return;
      
      // Stored time is startTime minus now, so it is zero or below and falls as time passes.
      ProfileData a = new ProfileData(enterStr, func, startTime - System.currentTimeMillis());
      vec.addElement(a);
	}
	// add a Enter, Address and timstamp to a vector
	// func - string describing the function being entered
	public synchronized void enter(String func, Object ob) {
     if(!enabled) return;
   
     ProfileData a = new ProfileData(enterStr, func, 
                                   UnicodeFormatter.intToHex(ob.hashCode()), 
                                   startTime - System.currentTimeMillis());
     vec.addElement(a);
	}

	// add a Leave and timstamp to a vector
	// func - string describing the function being left
	public synchronized void leave(String func) {
      if(!enabled) return;      

      ProfileData a = new ProfileData(leaveStr, func,
                                   startTime - System.currentTimeMillis());
      vec.addElement(a);
	}
	// add a Leave, Address and timstamp to a vector
	// func - string describing the function being left
	public synchronized void leave(String func, Object ob) {
     if(!enabled) return;
      
     ProfileData a = new ProfileData(leaveStr, func, 
                                   UnicodeFormatter.intToHex(ob.hashCode()), 
                                   startTime - System.currentTimeMillis());
     vec.addElement(a);
	}

	// add a checkPoint and timstamp to a vector
	// func - string describing the function being checked
	public synchronized void checkPoint(String func) {
      if(!enabled) return;

      ProfileData a = new ProfileData(checkStr, func,
                                   startTime - System.currentTimeMillis());
      vec.addElement(a);
	}

	/**
	 * Prints the entry count first, then one line per entry, whether or not recording is enabled.
	 */
	public void print() {
		ProfileData a;
		
		System.out.println(String.valueOf(vec.size()));
		
		for(int i = 0; i < vec.size(); i++) {
			a = (ProfileData)vec.elementAt(i);
			System.out.println(a.message + " " + a.func + " "  + a.data + " " + a.thread + " " + String.valueOf(a.time));
		}
	}

	// func - string describing the name of the file
	public void save(String func) {
	   BufferedWriter out;
	   ProfileData a;
	   String str;
      // Nothing is written while disabled, even if entries were recorded before disable() was
      // called.
      if(!enabled) return;

	   try {
		   out = new BufferedWriter(new FileWriter(func));
		   String cr = "\n";
	      for(int i = 0; i < vec.size(); i++) {
			   a = (ProfileData)vec.elementAt(i);
	
			   // Fields are space separated. The message already ends in a space and data defaults
			   // to " ", so column widths vary between entry kinds.
			   str = new String(a.message + " " + a.func + " "  + a.data + " " + a.thread + " " + String.valueOf(a.time) + cr);
			   out.write(str, 0, str.length());
		   }
		   out.flush();
		   out.close();
	   }
	   catch(IOException a1) {
	   }
	}

   /**
    * Inner class, so instances exist only through a Profile.
    */
   public class ProfileData {
	   public String message, func, thread, data;
	   public long time;
	
   	ProfileData(String mess, String funct, long time) { 
         message = mess; func = funct; 
         // Entries with no object get a single space here, which keeps the field count the same in
         // printed lines.
         data = new String(" "); 
         // Captured when the entry is built, which happens on the caller's thread, so this names
         // the thread that made the call.
         thread = Thread.currentThread().getName();
         this.time = time;
      }
	
   	ProfileData(String mess, String funct, String data, long time) { 
         message = mess; func = funct; this.data = data; 
         thread = Thread.currentThread().getName();
         this.time = time;
      }
   }
}
