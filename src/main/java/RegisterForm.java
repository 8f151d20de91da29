/**
 * Registration screen built as an item list. It holds an action item that gets this form as its
 * listener, labelled inputs for login, password and terminal, a wrapped text read from setting
 * 1022, and a line with the record store size from RmsStorage. onSelect replaces the data of
 * selection 23 with a Credentials object built from the three input buffers. It then hands every
 * selection, changed or not, to the listener.
 */
public final class RegisterForm extends ItemListCanvas implements SelectionListener {
   private TextInput login;
   private TextInput password;
   private TextInput terminal;

   public RegisterForm(SelectionListener listener) {
      super(listener);
      this.header = new Bar(StringTable.getStringById(22));
      this.addItem(new ActionItem(Labels.command(23), Labels.cancelCommand(), this));
      this.addItem(Labels.label(20));
      this.addItem(this.login = new TextInput(20));
      this.addItem(Labels.label(21));
      this.addItem(this.password = new TextInput(-21));
      this.addItem(Labels.label(19));
      this.addItem(this.terminal = new TextInput(19, true));
      this.addItem(Labels.label(110));
      this.addItem(new WrappedText(Settings.getInstance().getString(1022)));
      this.addItem(new TextItem((new StringBuffer("RMS: ")).append(RmsStorage.measureStoreSize()).toString(), 0));
   }

   public final void onSelect(int id, Object data) {
      if(id == 23) {
         // Packs the three fields in terminal, login, password order before passing the selection on.
         data = new Credentials(this.terminal.buffer.toString(), this.login.buffer.toString(), this.password.buffer.toString());
      }

      this.listener.onSelect(id, data);
   }
}
