public final class MainMenu extends ItemListCanvas implements SelectionListener {
   private TextInput firstItem;
   private TextInput secondItem;
   private TextInput thirdItem;

   public MainMenu(SelectionListener listener) {
      super(listener);
      Bar bar = new Bar(StringTable.getStringById(22));
      MainMenu menu = this;
      menu.header = bar;
      this.addItem(new ActionItem(Labels.command(23), Labels.cancelCommand(), this));
      this.addItem(Labels.label(20));
      this.addItem(this.firstItem = new TextInput(20));
      this.addItem(Labels.label(21));
      // The negative id is passed as it stands to TextInput.
      this.addItem(this.secondItem = new TextInput(-21));
      this.addItem(Labels.label(19));
      this.addItem(this.thirdItem = new TextInput(19, true));
      this.addItem(Labels.label(110));
      this.addItem(new WrappedText(Settings.getInstance().getString(1022)));
      this.addItem(new TextItem((new StringBuffer("RMS: ")).append(RmsStorage.measureStoreSize()).toString(), 0));
   }

   public final void onSelect(int id, Object data) {
      if(id == 23) {
         TextInput third = this.thirdItem;
         TextInput first = this.firstItem;
         TextInput second = this.secondItem;
         // Packs the three fields in third, first, second order before passing the selection on.
         data = new FieldEntry(third.buffer.toString(), first.buffer.toString(), second.buffer.toString());
      }

      // Every selection, not only id 23, is forwarded to the outer listener.
      this.listener.onSelect(id, data);
   }
}
