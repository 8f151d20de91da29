import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Summary implements Storable, OrderedItem {

	// индекс точки
	public int pageIndex;

	// название точки
	public String title;
	
	// вес точки при сортировке
	private int timeout;

	public int count;
	
	/**
	 * Fills count from the node's parentId and takes the node's order as the sort weight.
	 */
	public Summary(CategoryNode n) {
		pageIndex = n.id;
		count = n.parentId;
		title = n.name;
		timeout = n.getOrder();
	}

	/**
	 * Этот конструктор используется для десериализации
	 */
	public Summary() { }
	
	public Summary(PaymentSession pp) {
		pageIndex = pp.providerId;
		title = pp.shortName;
		// Session entries get the largest weight, so they sort after all ordered nodes.
		timeout = Integer.MAX_VALUE;
		count = pp.groupId;
	}

	/**
	 * Получить индекс точки
	 * @return Индекс точки
	 */
	public final int getIndex() { return pageIndex; }

	/**
	 * Десериализует объект из потока
	 *
	 * @param dis поток с сериализованным объектом
	 */
	public final void read(DataInputStream dis) throws IOException {
		pageIndex = dis.readInt();
		timeout = dis.readInt();
		count = dis.readInt();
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
		if (dos != null) {
			dos.writeByte(0x35);
			dos.writeInt(pageIndex);
			dos.writeInt(timeout);
			dos.writeInt(count);
		}
		// 13 covers the type byte and three ints. read takes the ints in the same order.
		ofs += 13;
		ofs += Serializer.writeObject(dos, title);
		return ofs;
	}
	
	public final int getOrder() {
		return timeout;
	}
}
