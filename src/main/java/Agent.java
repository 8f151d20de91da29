/*
 * Agent record stored as its id then its name after tag byte 49. read starts at the id because
 * SerialFactory.readTagged has already taken the tag. Agents sort by name descending:
 * "Bob".compareTo("Ann") is positive, so Ann ranks after Bob.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Agent with an id and name, stored under tag 49.
 */
public final class Agent implements Storable, Sortable {
  public int id;
  public String name;
  
  public Agent() {
  }
  
  public Agent(int id, String name) {
    this.id = id;
    this.name = name;
  }
  
  
  // 
  // Storable methods

  public void read(DataInputStream in) throws IOException {
    id = in.readInt();
    name = (String) Serializer.readObject(in);
  }

  public int write(DataOutputStream out) throws IOException {
    // A null stream writes nothing here, yet the returned count still includes these 5 bytes.
    if (out != null) {
      out.writeByte(49);
      out.writeInt(id);
    }
    int bytesWritten = Serializer.writeObject(out, name);
    // tag byte and id
    return bytesWritten + 5;
  }

  //
  // Sortable methods
  
  public int compareTo(Sortable o) {
    if (o instanceof Agent) {
      return ((Agent) o).name.compareTo(name);
    } else {
      return -1;
    }
  }

}
