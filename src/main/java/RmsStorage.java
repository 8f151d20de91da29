import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * This class saves and loads objects in RMS record stores and measures
 * the storage space available.
 */
public final class RmsStorage {

    // Space available in the last opened record store; -1 if measuring failed
    private static int lastAvailableSize = -2;


    /**
     * Delete all stores in midlet suite.
     */

    public static void deleteAllStores() {
        String names[] = RecordStore.listRecordStores();
        if (names == null)
            return;
        for (int i  = 0; i < names.length; i++)
            deleteStore(names[i]);
    }


    /**
     * Delete a store (data record) in the midlet suite.
     * @param storeName   the name of the store (aka RecordStore) to delete.
     */

    private static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        }

        catch (Throwable t) {}
    }


    /**
     * Saves an object to the RMS. The object must be serializable by the
     * class <tt>Serializer</tt> - that is, a string, numeric, basic data
     * types, vectors, hashtable or <tt>Storable</tt> objects.
     * This routine writes the object while opening and closing the specified
     * RecordStore, anew every time.
     * @param storeName  RecordStore which we save the data into.
     * @param object   object to save.
     * @return true if the object was successully saved; false otherwise.
     */

    public static boolean saveObject(String storeName, Object object) {
        byte[] buf;

        try {
            // Only record 1 is ever used; it holds the whole serialized object.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                DataOutputStream dos;

                // Passing a null stream only works out the size, and that sizes the buffer up
                // front.
                int numBytes = Serializer.writeObject(null, object);

                ByteArrayOutputStream bos = new ByteArrayOutputStream(numBytes);
                try {
                    dos = new DataOutputStream(bos);
                    try {
                        Serializer.writeObject(dos, object);
                        buf = bos.toByteArray();
                    }
                    finally {
                        dos.close();
                    }
                }
                finally {
                    bos.close();
                }

                // Measured before the write, so the buffer's own size is not yet taken off.
                lastAvailableSize = store.getSizeAvailable();
                int numRecords	= store.getNumRecords();

                if (numRecords == 0)
                    // Add the byte buffer to the store
                    store.addRecord(buf, 0, buf.length);

                else
                    // Resetting the very same byte buffer overwrites previous
                    // contents of the  record store.
                    store.setRecord(1, buf, 0, buf.length);

            }
            finally {

                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
            // Any failure, including a full store, gives false. The store is closed either way.
            return true;
        } catch (Throwable t) {
            return false;
        }
    }


    /**
     * Loads an object from the RMS. Reads the object from the provided
     * RecordStore, which is closed after reading is complete.
     * @param storeName  name of the RecordStore to read from.
     * @return object from the store; or null if no object. If the RecordStore
     * is empty, returns null.
     */

    public static Object loadObject(String storeName) {
        Object object = null;
        DataInputStream dis;

        try {
            RecordStore store =
                RecordStore.openRecordStore(storeName, false);

            lastAvailableSize = store.getSizeAvailable();

            try {
                ByteArrayInputStream bis =
                  new ByteArrayInputStream(store.getRecord(1));
                dis = new DataInputStream(bis);

                // If reading fails, the streams are not closed, and the method returns null.
                object = Serializer.readObject(dis);
                try {
                    bis.close();
                } catch (Exception e) {}
                try {
                    dis.close();
                } catch (Exception e) {}
            }
            finally {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
            }
        }

        catch (Throwable t) {}

        return object;
    }


    /**
     * Determines if a RecordStore exists.
     * @param storeName  name of the RecordStore.
     * @return true if the RecordStore was found and contains at least
     * one record; false otherwise.
     */

    public static boolean storeExists(String storeName) {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            int numRecords = store.getNumRecords();
                  store.closeRecordStore();
                  if (numRecords > 0)
                      return true;

        } catch (Throwable t) {
        }

        return false;
    }


    /**
     * Measures the space available to a record store by opening a scratch
     * store, which is deleted afterwards. The result is also kept in
     * <tt>lastAvailableSize</tt>.
     * @return the available size, or -1 if it could not be measured.
     */

    public static int
    measureStoreSize() {
        try {
            // A scratch store is created just to read the free space, then deleted on both success
            // and failure.
            RecordStore store = RecordStore.openRecordStore("RMSSZ", true);
            lastAvailableSize = store.getSizeAvailable();
            store.closeRecordStore();
            deleteStore("RMSSZ");
        }
        catch (Throwable t) {
            deleteStore("RMSSZ");
            lastAvailableSize = -1;
        }
        return lastAvailableSize;
    }

}
