import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A menu row for a group or a provider. Its order is the sort weight.
 */
public final class MenuLink implements Storable, OrderedItem {

	// индекс точки
	public int id;

	// название точки
	public String title;
	
	// вес точки при сортировке
	private int order;

	/**
	 * GroupMenu lists a link only under the group whose id equals this value.
	 */
	public int groupId;
	
	/**
	 * Fills groupId from the node's parentId and takes the node's order as the sort weight.
	 */
	public MenuLink(CategoryNode n) {
		id = n.id;
		groupId = n.parentId;
		title = n.name;
		order = n.getOrder();
	}

	/**
	 * Этот конструктор используется для десериализации
	 */
	public MenuLink() { }
	
	public MenuLink(PaymentSession pp) {
		id = pp.providerId;
		title = pp.shortName;
		// Providers get the largest weight, so they sort after all ordered groups.
		order = Integer.MAX_VALUE;
		groupId = pp.groupId;
	}

	/**
	 * Получить индекс точки
	 * @return Индекс точки
	 */
	public final int getId() { return id; }

	/**
	 * Десериализует объект из потока
	 *
	 * @param dis поток с сериализованным объектом
	 */
	public final void read(DataInputStream dis) throws IOException {
		// Starts after the 0x35 type byte, which this method does not read. The ints come in
		// write's order.
		id = dis.readInt();
		order = dis.readInt();
		groupId = dis.readInt();
		title = Serializer.readString(dis);
	}

	/**
	 * Сериализовать себя в поток
	 *
	 * @param dos, в который пишется
	 * @return Сколько байт записано
	 */
	public final int write(DataOutputStream dos) throws IOException {
		int ofs = 0;
		// With a null stream the 13 bytes are counted but not written.
		if (dos != null) {
			dos.writeByte(0x35);
			dos.writeInt(id);
			dos.writeInt(order);
			dos.writeInt(groupId);
		}
		// 13 covers the type byte and three ints. read takes the ints in the same order.
		ofs += 13;
		ofs += Serializer.writeObject(dos, title);
		return ofs;
	}
	
	public final int getOrder() {
		return order;
	}
}
