/*
 * Builds a per-status payment summary through its instances and offers static helpers: form and
 * command factories, a listening-socket toggle, name and error lookups over stored vectors, and
 * two in-place quicksorts. An instance is filled by calling accumulate for each payment, then
 * fillSummary appends its rows to a form.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.lcdui.Command;

public class Labels {    
    /**
     * Maps an Integer status to the Accumulator that counts and sums payments with that status.
     */
    Hashtable accumulators = new Hashtable();
    long timestamp = 0L;
    
    Labels(long timestamp) {
        this.timestamp = timestamp;
    }
        
    /**
     * The first payment of a status creates its Accumulator already holding that payment; later
     * ones are added to it.
     */
    void accumulate(PaymentBase b) {
        Accumulator acc;
        if ((acc = (Accumulator)accumulators.get(
        new Integer(b.getStatus()))) != null) {
            acc.add(b);
        }
        else {
            accumulators.put(new Integer(b.getStatus()), new Accumulator().add(b));
        }
    }
    
    void fillSummary(ItemListCanvas f) {
        f.addItem(new TextItem(TimeUtil.formatDate(timestamp), 0));
        Integer key;
        Accumulator acc;
        // Only statuses 0 to 6 are shown, in ascending order, each labelled by string 97 plus the
        // status; accumulated statuses outside that range are left out. For example, three
        // payments of status 2 give a row under label 99 whose text starts with 3.
        for (int i = 0; i < 7; i++) {
            key = new Integer(i);
            if ((acc = (Accumulator)accumulators.get(key)) != null) {
            LabelValueItem.addText(f, 97 + i, acc.count + 
                PaymentHistoryScreen.getCountSeparator() +
                CurrencyFormat.formatGrouped(acc.total) +
                StringTable.getStringById(175));
            }
        }
    }
    
    public static ItemListCanvas newForm(SelectionListener l) {
        ItemListCanvas f = new ItemListCanvas(l);
        f.header = new Bar(StringTable.getStringById(22));
        f.setFooter(commandBar(l));
        return f;        
    }
    
    public static TextItem label(int code) {
        return new TextItem(StringTable.getStringById(code), 0);
    }
    
    public static CheckBoxItem checkBox(int code, int group) {
        return new CheckBoxItem(StringTable.getStringById(code),
        code, StringTable.getBooleanById(group, true));
    }
    
    /**
     * Created on first use by the accessors below and reused after that; the priority passed
     * equals the label id.
     */
    public static Command okCommand, cancelCommand;
    
    public static Command okCommand() {
        if (okCommand == null) {
            okCommand = new Command(StringTable.getStringById(6),
                Command.SCREEN, 6);
        }
        return okCommand;
    }
    
    public static Command cancelCommand() {
        if (cancelCommand == null) {
            cancelCommand = new Command(StringTable.getStringById(5),
                Command.SCREEN, 5);
        }
        return cancelCommand;        
    }

    public static Command command(int c) {
        return new Command(StringTable.getStringById(c), Command.SCREEN, c);
    }
    
    public static CommandBar commandBar(SelectionListener l) {
        return new ActionItem(null, okCommand(), l);        
    }
    
    public static TextInput textInput(int code) {
        return new TextInput(code, true);
    }
    
    public static SelectionListener defaultListener;
    public static ItemListCanvas textForm(String text) {
        ItemListCanvas f;
        (f = new ItemListCanvas(defaultListener)).addItem(
            new WrappedText(text));
        f.header = new Bar(StringTable.getStringById(22));
        f.setFooter(new ActionItem(null, okCommand(), defaultListener));
        return f;
    }

    public static ItemListCanvas formWithButton(String text, String btntext, 
    int code, SelectionListener l) {
        ItemListCanvas f = new ItemListCanvas(l);
        f.header = new Bar(StringTable.getStringById(22));
        f.addItem(new WrappedText(text));
        f.setFooter(new ActionItem(new Command(btntext, 
            Command.SCREEN, code), okCommand(), l));
        return f;
    }

    //! Server socket on port 4443
    public static ServerSocketConnection ssocket;
    
    /**
     * Enabling opens a server socket on port 4443 if none is held, then probes it with
     * getLocalPort. If the probe throws, a new socket is opened and replaces the old one, which is
     * closed first. If the first open failed, ssocket is still null, so the probe throws and the
     * reopen path acts as a retry. Disabling closes the socket and clears the field. Every failure
     * is swallowed.
     */
    public static void setServerEnabled(boolean yes) {
        if (yes) {
            if (ssocket == null)  {
                try { ssocket = (ServerSocketConnection)
                  Connector.open("socket://:4443");
                }
                catch (Exception e) {}
            }
            try {
                /* See if the connection is still up */
                ssocket.getLocalPort();
            }
            catch (Exception e) {
                //! Reconnect
                try {
                    //! Connection has failed. Establish a new one.
                    ServerSocketConnection s = (ServerSocketConnection)
                        Connector.open("socket://:4443");
                    try { 
                        ssocket.close();
                    }
                    catch(Exception e3) {}
                    ssocket = null;
                    ssocket = s;
                }
                catch (Exception e2) {}
            }
        }
        else {
            try { ssocket.close(); }
            catch (Exception e) {}
            ssocket = null;
        }
    }
    
    
    /**
     * Scans the stored agents vector for a matching id; without the vector or a match, the result
     * is the id in brackets, such as [42].
     */
    public static String agentName(int code) {
        String name = "[" + code + "]";
        Vector vector;
        if ((vector = (Vector)RmsStorage.loadObject("agents")) 
        != null) {
            Agent agent;
            for (int k = 0; k < vector.size(); k++) {
                if ((agent = (Agent)vector.elementAt(k)).id == code) {
                    name = agent.name;
                    break;
                }
            }                                 
        }   
        return name;
    }
    
    /**
     * Found titles are cut to 7 characters; the bracketed fallback is returned whole.
     */
    public static String providerName(int code) {
        String name = "[" + code + "]";
        MenuLink link;
        Vector vector;
        if ((vector = (Vector)RmsStorage.loadObject(
        "puilist")) != null) {
            for (int k = 0; k < vector.size(); k++) {
                if ((link =  
                    (MenuLink)vector.elementAt(k)).id == 
                        code) {
                        name = link.title;
                        if (name.length() > 7) {
                            name = name.substring(0, 7);
                        }
                        break;
                    }
            }
        }
        return name;
    }

    /**
     * This also caps the fallback, so code 1234567 gives [1234567] from providerName and [123456
     * here.
     */
    public static String shortProviderName(int code) {
        String s;
        if ((s = providerName(code)).length() > 7) {
            s = s.substring(0, 7);
        }
        return s;
    }

    
    /**
     * The stored errors vector alternates keys and messages, so only even indexes are tested; a
     * key matches when its hashCode() equals code, which for an Integer key is its value.
     */
    public static String errorText(int code) {
        String result = "[" + code + "]";
        Vector vector;
        if ((vector = (Vector)RmsStorage.loadObject(
        "errors")) != null) {
            for (int k = 0; k < vector.size(); k += 2) {
                if (vector.elementAt(k).hashCode() == code) {
                    result = (String)vector.elementAt(k + 1);
                    break;   
                }
            }
        }   
        return result;
    }
    
    /**
     * Sorts the vector in place by ascending getOrder(), and each element has to be an OrderedItem
     * or copyInto throws. A null vector is ignored, and an empty one passes right = -1, so nothing
     * is sorted.
     */
    public static void sort(Vector V) {
      if (V == null) {
        return;
      }
      OrderedItem [] A = new OrderedItem[ V.size() ];
      V.copyInto(A);
      quickSort(A, 0, A.length-1);
      // Now copy the elements back into the Vector
      for (int i=0; i < A.length; i++) {
        V.setElementAt(A[i], i);
      }
    }

    
    /**
     * Partitions around the last element's order, recurses on the left part and loops on the right
     * one instead of making a second call. For orders [3,1,2] the pivot is 2, the scans swap 3 and
     * 1, and the pivot is then swapped into index 1, giving [1,2,3].
     */
    public static void quickSort(OrderedItem[] arr, int left, int right) {
      while (left < right) {
        int i=left, j=right;
        OrderedItem tmp;
        // Use the last element of the interval as pivot
        int pivot   = arr[right].getOrder();
        // Partition
        while (i<j) {
          while (i<j && arr[i].getOrder() <= pivot) i++;
          while (j>i && arr[j].getOrder() >= pivot) j--;
          if (i<j) {
            tmp    = arr[i]; 
            arr[i] = arr[j]; 
            arr[j] = tmp;
          }
        }
        // Put the chosen element between the two partitions
        if (i>=j) {
          tmp    = arr[i];
          arr[i] = arr[right];
          arr[right] = tmp;
        }          
        // Recursively sort each partition 
        quickSort(arr, left, i-1);
        left = i+1;
      }
    }
    
    /**
     * Uses the first element as pivot and moves elements that compare greater than it to the left.
     * So with compareTo giving the sign of the difference, the order is descending: [1,3,2] ends
     * as [3,2,1]. The final swap puts the pivot at j.
     */
    public static void quickSort( Sortable[] arr, int left, int right ) {
        int i,j;
        while ( right > left ) {
            Sortable tmp;
            // Use the first element of the interval as pivot
            Sortable pivot = arr[left];
            i = left;
            j = right + 1;
            // Partition
            while (true) {
                while ( ++i < right && arr[i].compareTo( pivot ) > 0 ) ; ;
                while ( --j > left && arr[j].compareTo( pivot ) < 0 ) ; ;
                if (i<j) {
                    tmp    = arr[i];
                    arr[i] = arr[j];
                    arr[j] = tmp;
                } else break;
            }
            // Put pivot between the two partitions
            tmp      = arr[left];
            arr[left] = arr[j];
            arr[j]   = tmp;
            quickSort(arr, left, j-1);
            left = j+1;
        }
    }
}
