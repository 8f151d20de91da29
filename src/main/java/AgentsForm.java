/*
 * Lists stored agents as selectable text items, sorted first, followed by an action item that is
 * always added; with nothing stored the listener is told immediately.
 */
import java.util.Vector;

public final class AgentsForm extends ItemListCanvas {
	
	private Vector agents;
	
	public AgentsForm(SelectionListener listener) {
		super(listener);
		
		agents = (Vector) RmsStorage.loadObject("agents");
	
		if (agents != null) {
			Sortable[] data = new Sortable[agents.size()];
			agents.copyInto(data);
			Labels.quickSort(data, 0, agents.size()-1);
			for (int i=agents.size()-1; i>=0; i--)
				agents.setElementAt(data[i], i);
			clearItems();
			for (int i=0; i<agents.size(); i++) {
				Agent agent = (Agent) agents.elementAt(i);
				String name = agent.name;
				// A null or empty name falls back to the id in brackets, so an agent with id 7 is
				// shown as [7].
				if (name == null || "".equals(name))
					name = "[" + agent.id + "]";
				addItem(new TextItem(
						name,
						178,
						agent));
			}
		} else listener.onSelect(188, null);

		header = new Bar(StringTable.getStringById(22));
		
		addItem(new ActionItem(Labels.command(188),
				Labels.okCommand(), super.listener));
	}
	
	public final void destroy() {
		if (agents != null) agents.removeAllElements();
		agents = null;
		super.destroy();
	}
}
