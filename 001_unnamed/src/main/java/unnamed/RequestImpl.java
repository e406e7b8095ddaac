/*
 * A Mailbox subclass whose two constructors pass all their arguments to the matching Mailbox
 * constructors. createRowSource returns an anonymous MessageStore whose allocate runs the parent
 * allocation first, then sizes four per-row arrays to this.size. Each row index then has slots for
 * a vector, a name, a label and a kind.
 */
package unnamed;

import java.util.Vector;

/**
 * Implements Request functionality.
 */
public final class RequestImpl extends Mailbox {

  public int priority = -1;
  public String[][] rows = null;

  public RequestImpl(
      String name, 
      String accountId,
      int priority, 
      boolean requestSync) {
    super(name, accountId, priority, requestSync);
  }
  
  public RequestImpl(String name,
      String accountId, 
      String hostname,
      short port, 
      short newMsgMark, 
      boolean replyMark, 
      boolean reply,
      boolean newMessage,
      boolean active,
      int size,
      int retries,
      int timeout) {
    super(name, accountId, hostname, port, newMsgMark, 
        replyMark, reply, newMessage, active, size, retries, timeout);
  }

  public final MessageStore createRowSource(int capacity,
      Mailbox owner) {
    return new MessageStore(capacity, owner) {

      public Vector[] rowVectors;
      public String[] rowNames;
      public String[] rowLabels;
      public int[] rowKinds;
      public int firstRow = -1;
      public int lastRow = -1;
      public int cursor = -1;
      

      /**
       * Allocates the row buffers for the current size.
       */
      public final synchronized void allocate() {
        
        super.allocate();
        
        // The arrays are created after super.allocate() returns, so they use the size value
        // current at that point. Any earlier row data in these arrays is discarded.
        this.rowVectors = new Vector[this.size];
        this.rowNames = new String[this.size];
        this.rowLabels = new String[this.size];
        this.rowKinds = new int[this.size];
      
      }
    }; 
    
  }
}
