/*
 * Contract for objects that write their state to a data stream and read it back.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Storable {
   int write(DataOutputStream out) throws IOException;

   void read(DataInputStream in) throws IOException;
}
