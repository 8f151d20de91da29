import java.util.Vector;

/**
 * The grouped provider menu: a list of the subgroups and the providers of one group. Each row
 * sends groupAction with its MenuLink; a group row's order is its own, a provider's is
 * Integer.MAX_VALUE.
 */
public final class GroupMenu implements SelectionListener {

  /** The CategoryNodes of the "groups" store, loaded once while loaded is true. */
  static Vector groups;

  /**
   * invalidateGroups clears this, so the next open reloads the store.
   */
  static boolean loaded;

  /** The open group. */
  int openGroup;

  int selectedIndex;

  MenuLink selectedItem;

  ItemListCanvas subMenu;

  /** The Summaries shown in subMenu, in its order. */
  Vector entries;

  private SelectionListener listener;

  private int groupAction;

  public GroupMenu(SelectionListener listener, int groupAction) {
    this.listener = listener;
    this.groupAction = groupAction;
  }

  static void invalidateGroups() {
    loaded = false;
  }

  public final void open(int groupId) {
    if (!loaded) {
      // A missing store leaves groups null and only providers are listed. loaded stays true, so it
      // is not retried until invalidated.
      groups = (Vector) RmsStorage.loadObject("groups");
      loaded = true;
    }
    openGroup = groupId;
    entries = new Vector();
    if (groups != null) {
      for (int i = 0; i < groups.size(); i++) {
        CategoryNode group = (CategoryNode) groups.elementAt(i);
        if (group.parentId == groupId) {
          entries.addElement(group.link);
        }
      }
    }
    // Providers are read from storage on every open, unlike groups.
    Vector providers = (Vector) RmsStorage.loadObject("puilist");
    if (providers != null) {
      for (int i = 0; i < providers.size(); i++) {
        MenuLink provider = (MenuLink) providers.elementAt(i);
        if (provider.groupId == groupId) {
          entries.addElement(provider);
        }
      }
    }
    // Sorting comes before rows are added, so entries and the rows share one order, which
    // selectedIndex relies on.
    Labels.sort(entries);
    subMenu = new ItemListCanvas(this);
    subMenu.header = new Bar(StringTable.getStringById(22));
    subMenu.setFooter(Labels.commandBar(this));
    for (int i = 0; i < entries.size(); i++) {
      MenuLink entry = (MenuLink) entries.elementAt(i);
      subMenu.addItem(new TextItem(entry.title, groupAction, entry));
    }
    Navigator.instance.show(subMenu);
  }

  public final void onSelect(int code, Object data) {
    if (data instanceof MenuLink) {
      selectedItem = (MenuLink) data;
      // MenuLink does not override equals, so this matches by identity. The result is -1 when data
      // is not in this menu.
      selectedIndex = entries.indexOf(data);
    }
    // Every selection is forwarded, whether or not it carries a MenuLink.
    listener.onSelect(code, data);
  }
}
