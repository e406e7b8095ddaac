/*
 * Stores string arrays and raw byte arrays under string keys in one RMS record store. Record 1
 * holds an index that maps each key to its record id; ensureOpen loads it into the parallel keys
 * and recordIds. Each public method opens the store on demand, does its work, and closes it again
 * through closeIfIdle unless setPersistent(true) has created the backup marker store. A write that
 * would push the store past maxSize throws RecordStoreFullException internally, and handleError
 * turns that into evict. Every write ends by rewriting the index through saveIndex.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Key/value cache over an RMS RecordStore. Record 1 holds the index (keys and
// their record ids); values are string arrays or raw byte arrays. When the store
// would exceed its size limit, other entries may be evicted to make room.
public final class RecordStoreCache {
	private String name;
	private String backupName;
	private RecordStore store;
	private boolean opened = false;
	/**
	 * When false, evict does nothing, and writeStrings refuses values longer than maxEntrySize
	 * instead of trimming them.
	 */
	private boolean evictable;
	
	/**
	 * keys.elementAt(i) and recordIds[i] describe the same entry; deleteRecord shifts recordIds
	 * after a removal to keep them aligned.
	 */
	private Vector keys;
	private int[] recordIds;

	private int maxSize;
 	private int maxEntrySize;

 	/**
 	 * Bytes the current write needs; evict keeps deleting entries, counting in steps of 64, until
 	 * it has covered this many.
 	 */
 	private int pendingSize;	
	/**
	 * timestamp and loadedSize are outputs of readStrings. A valid string record sets them to 0
	 * and to its summed string length; anything else sets timestamp to Long.MAX_VALUE.
	 */
	private long timestamp;
	private int loadedSize;

	/**
	 * Static, so the put and get methods that take it serialize across all caches, not only within
	 * one instance.
	 */
	private static final Object lock = new Object();

	public RecordStoreCache(String name, int maxSize, int maxEntrySize, boolean canEvict) {
		this.name = name;
		// A limit of -1 means no limit.
		this.maxSize = maxSize == -1 ? Integer.MAX_VALUE : maxSize;
		this.maxEntrySize = maxEntrySize == -1 ? Integer.MAX_VALUE : maxEntrySize;
		this.evictable = canEvict;		
	}
	
	public RecordStoreCache(String name, int cacheSize, int entrySize, boolean canEvict, String backupName) {
		this(name, cacheSize, entrySize, canEvict);
		this.backupName = backupName;
	}

	public final synchronized void closeStore() {
		if (store != null) {
			try { store.closeRecordStore(); } catch (RecordStoreException ex) { }
			store = null;
		}
	}

	/**
	 * A store that does not exist counts as deleted, so the result is still true.
	 */
	public final synchronized boolean deleteStore() {
		boolean isSuccess = true;

		closeStore();

		try { RecordStore.deleteRecordStore(name); }
		catch (RecordStoreNotFoundException rx) { }	
		catch (RecordStoreException rx) { isSuccess = false; }
		catch (Exception ex) { isSuccess = false; }		

		return isSuccess;
	}

	public final synchronized String[] listKeys() {
		if (ensureOpen()) {
			String[] stringArr = new String[keys.size()];
			keys.copyInto(stringArr);
			closeIfIdle(0);
			return stringArr;
		}
		else {
			return new String[0];	
		}
	}

	public final synchronized boolean remove(String key) {
		boolean isSuccess = false;

		if (ensureOpen()) {
			if (deleteRecord(key)) {
				isSuccess = saveIndex();
			}

			closeIfIdle(3);
		}
		return isSuccess;				
	}

	public final synchronized boolean renameKey(String oldKey,String newKey) {
		boolean isSuccess = false;

		if (ensureOpen()) {
			int index = keys.indexOf(oldKey);
			if (index != -1 && keys.indexOf(newKey) == -1) {
				keys.setElementAt(newKey, index);		
				isSuccess = saveIndex();
				closeIfIdle(2);
			}			
		}
		return isSuccess;		
	}	

	public final synchronized boolean putStrings(String key, String[] val) {		
		synchronized (lock) {
			boolean isSuccess = false;
	
			if (ensureOpen()) {
				// Appends val after the strings the key already holds instead of replacing them.
				isSuccess = appendStrings(key, val);
				closeIfIdle(2);			
			}
			return isSuccess;
		}	
	}
	
	public final synchronized boolean putString(String key, String value) {		
		return putStrings(key, new String[] { value });
	}	

	public final synchronized boolean putBytes(String key, byte[] val) {
		synchronized (lock) {
			boolean isSuccess = false;
	
			if (ensureOpen()) {
				isSuccess = writeRecord(key, val);
				closeIfIdle(2);			
			}
			return isSuccess;
		}
	}

	/**
	 * Writes val as the raw record for key. A new key gets a new record and index entry, and an
	 * existing key has its record overwritten, with up to three attempts.
	 */
	private boolean writeRecord(String key, byte[] val) {
		boolean saveOk = false;
		int remaining = 3;
		boolean evicted = false;
			
		int rsLength = val.length;
		
		while (remaining > 0)	{
			try {
				// The size check runs only on the first pass. It raises RecordStoreFullException
				// so handleError evicts other entries; evicted then lets the next pass write
				// whatever the size.
				if (!evicted && store.getSize() + rsLength > maxSize) { 				
					pendingSize = rsLength;
					evicted = true;
					throw new RecordStoreFullException();
				}

				pendingSize = rsLength;
				// try to locate the index for the key
				int index = findRecordId(key);

				if (index == -1) {
					// add a new entry to the vector and then to the RS
					int recordid = store.addRecord(val, 0, rsLength);
					// update cache
					int id = keys.size();
					keys.addElement(key);
					ensureCapacity(id);
					recordIds[id] = recordid;
			}
				else {		
					store.setRecord(index, val, 0, rsLength);
					keys.indexOf(key); 
				}
				saveOk = true;
				break;
			}
			catch (Exception ex) {
				remaining = handleError(ex, remaining, key);
			}
		}
		
		// The index is saved even when the write failed, and true needs both the write and the
		// index save to succeed.
		saveOk = saveIndex() && saveOk;
		return saveOk;
	}

	public final synchronized void setPersistent(boolean persist) {	
		if (backupName == null || backupName.length() == 0) return;
	
		synchronized (lock) {			
			RecordStore marker;

			if (persist) {
				// The marker store's existence is what opened tracks; while opened is set,
				// closeIfIdle keeps the store open between calls.
				if (opened) return;

				try {
					marker = RecordStore.openRecordStore(backupName, true);
					marker.closeRecordStore();
					opened = true;					
				} catch (RecordStoreException e) { }
			}
			else {
				if (!opened) return;

				try {
					RecordStore.deleteRecordStore(backupName);
					opened = false;
					closeIfIdle(0);
				} catch (RecordStoreException e) { }				
			}
		}
	}	

	public final synchronized boolean putStringsLimited(String key, String[] val) {
		synchronized (lock) {
			boolean isSuccess = false;
			
			if (ensureOpen()) {
				// The size check in writeStrings becomes roughly getSize() + 64 > maxSize. For
				// example, strings totalling 500 characters give a sizeLimit of 436.
				int sizeLimit = totalLength(val) - 64;
				isSuccess = writeStrings(key, val, sizeLimit);
				closeIfIdle(2);			
			}
			return isSuccess;		
		}	
	}					

	public final synchronized String[] getStrings(String key) {
		synchronized (lock) {
			if (ensureOpen()) {
				String[] value = readStrings(key);
				closeIfIdle(1);
				return value;
			}
			return new String[0];
		}	
	}

	public final synchronized byte[] getBytes(String key) {
		synchronized (lock) {
			if (ensureOpen()) {
				byte[] value = readBytes(key);
				closeIfIdle(1);
				return value;
			}
			return new byte[0];
		}	
	}

	public final synchronized int getRecordSize(String key) {
		int retVal = 0;
		
		if (ensureOpen()) {
			try {
				int index = keys.indexOf(key);
				
				if (index != -1) { 
					int rid = recordIds[index];
					retVal = store.getRecordSize(rid);
				}
	
				closeIfIdle(1);
			} catch (RecordStoreException e) {}
		}
	
		return retVal;
	}	

	public final synchronized boolean containsKey(String key) {
		boolean retVal = false;
		
		if (ensureOpen()) {
			retVal = (-1 != keys.indexOf(key));
			closeIfIdle(0);
		}

		return retVal;
	}
	
	private boolean ensureOpen() { 
		if (store != null) return true;
	
		boolean isSuccess = false;
		int remaining = 3;		
	
		while (remaining > 0)	{
			try {
				store = RecordStore.openRecordStore(name, true);
				recordIds = new int[16];
				keys = new Vector(16);
	
				// An empty store gets a fresh index with no keys as record 1.
				if (store.getNumRecords() == 0)
					return saveIndex();
				else {
					byte[] buffer = store.getRecord(1);
					if (buffer != null) {		
						DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
	
						// The index must start and end with these marker shorts; between them come
						// a key count and, for each key, its UTF key and its int record id.
						if (0x5AB1 == dis.readShort()) {
							int keysCount = dis.readShort();
	
							for (int i = 0; i < keysCount; i++)	{									
								int id = keys.size();
								keys.addElement(dis.readUTF());
								ensureCapacity(id);
								recordIds[id] = dis.readInt();
							}
	
							if (0x2BEA == dis.readShort()) {
								isSuccess = true;
			}
		}
	
						closeQuietly(dis);
					}
	
					if (isSuccess) {
						break;
		}
					// An unreadable index discards the whole store. The next pass reopens it with
					// create set, finds it empty and writes a new index, so all entries are lost.
					deleteStore();
	}
			}
			catch (RecordStoreException rx) {
				deleteStore();
			}							
			catch (IOException ix) {
				deleteStore();
			}
			catch (NullPointerException ix) {
				deleteStore();
			}
			catch (Exception exception) {
				deleteStore();
			}
			remaining--;
		}
	
		return isSuccess;		
	}

	/**
	 * Only the sign of v matters; the store stays open while the backup marker is in place.
	 */
	private void closeIfIdle(int v) {
		if (!opened && v >= 0) closeStore(); 
	}
	
	private String[] readStrings(String key) {
		boolean isSuccess = false;
		String[] retVal = null;
		loadedSize = 0;
		
		// Long.MAX_VALUE marks a missing or unreadable entry, which evict never picks because its
		// comparison is strict.
		timestamp = Long.MAX_VALUE;
	
		int index = findRecordId(key);					
		if (index != -1) {					
			try {
				byte[] buffer = store.getRecord(index);			
				
				if (buffer != null) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
		
					if (0x7EEE == dis.readShort()) {		
						timestamp = zeroTime();
						short arrSize = dis.readShort();
					
						retVal = new String[arrSize];
						for (int i = 0; i < arrSize; i++) 
						{ 
							retVal[i] = dis.readUTF(); 
							loadedSize += retVal[i].length();
						}
			
						if (0x0FA7 == dis.readShort()) { 
							isSuccess = true; 
						}
					}
		
					closeQuietly(dis);
	}
			} catch (Exception e) { }
		}
		
		// A missing key, a wrong marker or a read error all yield an empty array rather than null.
		if (isSuccess)	return retVal;
		return new String[0];	
	}

	private byte[] readBytes(String key) {
		boolean isSuccess = false;
		byte[] retVal = null;
		loadedSize = 0;
		
		timestamp = Long.MAX_VALUE;
	
		int index = findRecordId(key);					
		if (index != -1) {
			try {
				retVal = store.getRecord(index);			
				
				if (retVal != null) { isSuccess = true; }
			} catch (Exception e) { }						
		}
		
		if (isSuccess)	return retVal;
		return new byte[0];			
	}

	private boolean appendStrings(String key, String[] val) {
		boolean isSuccess = false;		 
		String[] appended = readStrings(key);
		// The old strings' length is passed as sizeLimit so the size check counts only the growth.
		// For example, 300 old characters plus 50 new ones test the store size plus 350 minus 300.
		int sizeLimit = totalLength(appended);

		String[] combined = new String[appended.length + val.length];
		if (appended.length > 0)
			System.arraycopy(appended, 0, combined, 0, appended.length);

		System.arraycopy(val, 0, combined, appended.length, val.length);			
		isSuccess = writeStrings(key, combined, sizeLimit);
		return isSuccess;
	}

	private boolean writeStrings(String key, String[] value, int sizeLimit) 
	{
		boolean saveOk = false;
		int remaining = 3;
		boolean evicted = false;			
		int start = 0;
		int length = 0;
		// keep only the newest strings that fit into maxEntrySize
		value: for (int i = value.length - 1; i >= 0; i--) {
			length += value[i].length();
			if (length > maxEntrySize) {
				if (!evictable) return false;
				
				start = i+1;
				length -= value[i].length();
				break value;
			}
		}
		
		while (remaining > 0)	{
			try {
				// length counts characters, not encoded bytes; once the buffer is built,
				// pendingSize is set again from its real length.
				if (!evicted && (store.getSize() + length) - sizeLimit > maxSize) { 
					pendingSize = length - sizeLimit;
					evicted = true;
					throw new RecordStoreFullException();
				}

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
	
				dos.writeShort(0x7EEE);
				
				int arrSize = value.length;
				dos.writeShort(arrSize-start);
				for (int i = start; i < arrSize; i++)	{			
					dos.writeUTF(value[i]);
				}
				
				dos.writeShort(0x0FA7);
	
				byte[] buffer = flushAndGetBytes(dos, baos);
				pendingSize = buffer.length - sizeLimit;

				// try to locate the index for the key
				int index = findRecordId(key);
	
				if (index == -1) {
					// add a new entry to the vector and then to the RS
					int recordid = store.addRecord(buffer, 0, buffer.length);
					// update cache
					int id = keys.size();
					keys.addElement(key);
					ensureCapacity(id);
					recordIds[id] = recordid;
				}
				else {												
					store.setRecord(index, buffer, 0, buffer.length);	
					keys.indexOf(key); 
				}
	
				saveOk = true;
				break;
			}
			catch (Exception ex) {
				remaining = handleError(ex, remaining, key);
				}
			}
		
		saveOk = saveIndex() && saveOk;		
		return saveOk;			
	}

	private boolean deleteRecord(String key) {
		boolean isSuccess = false;
	
		try {
			int index = keys.indexOf(key);
			if (index != -1) {
				int rid = recordIds[index];
	
				// For example, keys a, b, c with ids 2, 3, 4: removing b leaves keys a, c and
				// shifts the ids to 2, 4. The last slot keeps its old value, but keys.size()
				// bounds every later read.
				keys.removeElementAt(index);
				int size = keys.size();
				if (index < size) {
					System.arraycopy(recordIds, index+1, recordIds, index, size-index);
	}
	
				store.deleteRecord(rid);

				isSuccess = true;
			}
		}
		catch (Exception e)
		{ }
	
		return isSuccess;
	}

	private int findRecordId(String key) {
		int index = keys.indexOf(key);
				
		if (index != -1) {
			// Returns the RMS record id rather than the position in keys, or -1 when the key is
			// absent.
			index = recordIds[index];
		}
		return index;
	}	

	private static long zeroTime() { return 0; }

	/**
	 * Returns remaining minus one, or 0 to stop retrying when reopening after an
	 * InvalidRecordIDException fails; other exceptions just use up an attempt.
	 */
	private int handleError(Exception ext, int remaining, String key) {
		if (ext instanceof RecordStoreFullException) {
			evict(key);
		}
		else if (ext instanceof InvalidRecordIDException) {
			closeStore();
			if (!ensureOpen()) return 0;
		}
		return --remaining;
	}

	/**
	 * Each round picks the first entry in index order whose record reads as a valid string array
	 * and is not keyIgnored, then deletes it. c advances by 64 plus that entry's string length
	 * until it reaches pendingSize. Byte-array entries read as Long.MAX_VALUE and are never
	 * picked. A null keyIgnored, as saveIndex passes, excludes nothing.
	 */
	private boolean evict(String keyIgnored) {
		if (!evictable) return false;
	
		boolean retVal = false;
		boolean didDelete = false;

		for (int c = 0; c < pendingSize; c += 64) {
			long min = Long.MAX_VALUE;
			String key = null;
			int oldestSize = 0;

			for (int x = 0; x < keys.size(); x++) {
				String temp = null;
				temp = (String) keys.elementAt(x);
				if (!temp.equals(keyIgnored)) {
					readStrings(temp);
					if (this.timestamp < min) {
						min = this.timestamp;
						key = temp;
						oldestSize = this.loadedSize;
					}
				}
			}

			if (key != null) {
				if (deleteRecord(key)) {
					c += oldestSize;
					didDelete = true;
				}
			}
		}
		
		// After any deletion, the index is saved and the store reopened so that keys and recordIds
		// reload from record 1.
		if (didDelete) {
			if (saveIndex()) {			
				closeStore();
				retVal = ensureOpen();
			}
		}

		return retVal;
	}

	private boolean saveIndex() {
		int remaining = 3;					
	
		while (remaining > 0)	{
			try {
				writeIndex();
				return true;
			}
			catch (Exception ex) {
				remaining = handleError(ex, remaining, null);
			}
		}
		
		return false;			
	}

	private void writeIndex() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
	
		int size = keys.size();				
		// index header
		dos.writeShort(0x5AB1);
		dos.writeShort(size);							
		for (int i = 0; i < size; i++) {			
			dos.writeUTF((String) keys.elementAt(i));
			dos.writeInt(recordIds[i]);
		}
	
		dos.writeShort(0x2BEA);
												
		byte[] buffer = flushAndGetBytes(dos, baos);	
		pendingSize = buffer.length;
	
		// first time creation of index 
		if (store.getNumRecords() == 0) {							
			// The index must become the first record, with id 1. Any other id is reported as
			// InvalidRecordIDException, which handleError answers by reopening the store.
			if (store.addRecord(buffer, 0, buffer.length) != 1)
				throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
		} else {		
			store.setRecord(1, buffer, 0, buffer.length);
		}
	}

	private static void closeQuietly(DataInputStream toClose) {
		try {
			if (toClose != null) {
				toClose.close();
			}
		} catch (IOException ioe) {}
	}
	
	private static void closeQuietly(DataOutputStream toClose) {
		try {
			if (toClose != null) {
				toClose.close();
			}
		} catch (IOException ioe) {}
	}

	private byte[] flushAndGetBytes(DataOutputStream dos,ByteArrayOutputStream baos) {
		byte[] buffer = null;
	
		try 
		{ dos.flush(); }
		catch (IOException e) { }
	
		buffer = baos.toByteArray();
	
		closeQuietly(dos);
	
		return buffer;
	}
	
	private static int totalLength(String[] val) {
		int valueLen = 0;
		for (int i = val.length - 1; i >= 0; i--) { valueLen += val[i].length(); }
		return valueLen;		
	}	

	private synchronized void ensureCapacity(int c) {
		// Grows the record id array so that index c fits
		if (c < recordIds.length) return;
		
		// Doubles from the needed index: with 16 slots, index 16 grows the array to 32.
		int[] tempArray = new int[c * 2];
		System.arraycopy(recordIds, 0, tempArray, 0, recordIds.length);
		recordIds = tempArray;
		tempArray = null;		
	}	
}
