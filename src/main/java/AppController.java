/*
 * Central controller of the MIDlet: it receives every action code through onSelect and turns it
 * into screens, settings changes or calls on the request controller. initialize loads the language
 * strings, derives time zone, font, serial and counters from the settings store, then opens the
 * password dialog, the home menu or the registration form. release persists counters and stores
 * and drops every cached screen and static UI state. Screens are built lazily and cached in
 * fields, so actions that change language or font run release and then initialize to rebuild them.
 * The status message log is created once in the constructor and outlives both.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class AppController implements SelectionListener {
   private RequestController requests;
   private PaymentListScreen paymentList;
   private Navigator navigator;
   private LimitsForm limitsForm;
   private ItemListCanvas aboutMenu;
   private ItemListCanvas optionsMenu;
   private ItemListCanvas accountMenu;
   private ItemListCanvas homeMenu;
   private ItemListCanvas balanceScreen;
   private ItemListCanvas newsScreen;
   private PasswordDialog passwordDialog;
   private GroupMenu groupMenu;
   private ItemListCanvas providerList;
   private ItemListCanvas agentsScreen;
   private ItemListCanvas registerForm;
   private ItemListCanvas timeZoneList;
   private ItemListCanvas languageList;
   private ItemListCanvas reportForm;
   /**
    * Loaded by action 58 from the stored record for the chosen provider. Action 51 is passed
    * straight to it, so one must have been loaded first.
    */
   private PaymentSession paymentSession;
   private RecentList messages;
   private MIDlet midlet;
   private Settings settingsStore;
   /**
    * Filled in initialize from the MIDlet-Version property. It is shown by action 104, passed to
    * the version checker and recorded under setting 1025.
    */
   private String version;

   public AppController(MIDlet midlet) {
      this.navigator = new Navigator(Display.getDisplay(midlet));
      this.midlet = midlet;
      // Created with 32 and shared with the request controller in initialize. Action 169 lists
      // its entries as status messages.
      this.messages = new RecentList(32);
   }

   // Loads the selected language file; on failure optionally falls back to "def" once.
   private boolean loadLanguage(boolean allowFallback) {
      while(true) {
         // The language catalogue is rebuilt on every pass, including the fallback pass.
         StringTable.loadLanguages();

         try {
            // An empty language setting becomes "def" before the path is built. For "def" the
            // resource loaded is "/def.txt".
            if (StringTable.EMPTY.equals(this.settingsStore.getString(1023))) {
               this.settingsStore.setObject(1023, "def");
            }

            StringTable.loadStrings(new StringBuffer("/").append(this.settingsStore.getString(1023)).append(".txt").toString());
            return true;
         } catch (Exception error) {
            if (allowFallback) {
               this.settingsStore.setObject(1023, "def");
               allowFallback = false;
            } else {
               // The error screen built here gets a Close command with priority 6, not the exiting
               // one.
               this.showLoadError(false, error);
               return false;
            }
         }
      }
   }

   private void showLoadError(boolean exitOnClose, Exception error) {
      ItemListCanvas errorForm = new ItemListCanvas(this);
      errorForm.header = new Bar("Error");
      // The Close priority is 5 when the app should exit and 6 otherwise, the same numbers as the
      // exit and back actions handled in onSelect.
      errorForm.addItem(new ActionItem(null, new Command("Close", Command.SCREEN, exitOnClose ? 5 : 6), this));
      errorForm.addItem(new WrappedText(new StringBuffer("Error in loading. Technically data:\n").append(error).toString()));
      this.navigator.setCurrent(errorForm);
   }

   public final void start() {
      // With retry on, a first failure may wipe the record stores before setup is attempted again.
      this.initialize(true);
   }

   // On failure the stores are wiped and initialization is retried once.
   public void initialize(boolean retry) {
      while(true) {
         try {
            SerialFactory.register();
            // Each new request controller is given the same status log created in the constructor,
            // so messages survive a release and reinitialization.
            this.requests = new RequestController(this);
            this.requests.recent = this.messages;
            this.settingsStore = Settings.getInstance();
            // When the language file fails even after fallback, loadLanguage has already shown
            // its error screen. With retry still on, the stores are wiped and initialize runs once
            // more with retry off.
            if (!this.loadLanguage(true)) {
               if (retry) {
                  RmsStorage.deleteAllStores();
                  this.initialize(false);
               }
            } else {
               CurrencyFormat.decimalPlaces = StringTable.getIntById(410, 2);
               // The payment counter resumes from setting 1021, which release writes back. A fresh
               // store starts it at 1.
               PaymentRequest.counter = this.settingsStore.getInt(1021, 1);
               Session.softwareName = new StringBuffer("TMT v").append(this.version = this.midlet.getAppProperty("MIDlet-Version")).toString();
               // The offset defaults to 8. Stored setting 1013 wins only when string 404 allows it
               // and the stored value is not 100, the default returned when unset. Otherwise
               // string 403 is parsed, and a parse failure keeps 8. For example, with 404 true and
               // 1013 stored as 3, the offset is 3.
               int offset = 8;
               int storedOffset = this.settingsStore.getInt(1013, 100);
               if (StringTable.getBooleanById(404, true) && storedOffset != 100) {
                  offset = storedOffset;
               } else {
                  try {
                     offset = TimeUtil.parseOffset(StringTable.getStringById(403));
                  } catch (Exception ignored) {
                  }
               }

               // The running version is written under 1025 only when it differs from the stored
               // one.
               if (!this.settingsStore.getString(1025).equals(this.version)) {
                  this.settingsStore.setObject(1025, this.version);
               }

               // The chosen offset is written back, so later reads of 1013 and the time zone list
               // start from it.
               this.settingsStore.setInt(1013, offset);
               TimeUtil.setDefaultOffset(offset);
               // Screens built through Labels report to this controller; release clears this
               // again.
               Labels.defaultListener = this;
               if (StringTable.EMPTY.equals(this.settingsStore.getString(1022))) {
                  // Serial derived from the current time with a fixed high byte
                  long serial = System.currentTimeMillis();
                  serial |= 9151314442816847872L;
                  // The value is stored as decimal text and generated only while 1022 is empty, so
                  // it stays fixed across runs. Only the bits the constant sets are forced; the
                  // rest come from the clock.
                  this.settingsStore.setObject(1022, String.valueOf(serial));
               }

               // The serial is read back from the store, so Session holds the same text that
               // action 125 displays.
               Session.serial = Settings.getInstance().getString(1022);
               // Setting 1024 holds kilobytes. release stores the byte count shifted right by 10,
               // and here it is shifted back: for example, 5 becomes 5120, so any remainder under
               // 1024 bytes is not kept.
               HttpClient.bytesInTotal = this.settingsStore.getInt(1024, 0) << 10;
               // History size 158 gets "100" when no number is stored; its input in
               // showHistorySize accepts up to three digits.
               if (this.settingsStore.getStoredInt(158, -1) == -1) {
                  this.settingsStore.setObject(158, "100");
               }

               // String 402 gives the default font setting of 2, and a non-zero stored 402
               // overrides it. The values 1, 2 and 3 map to small, medium and large, and any other
               // value leaves medium.
               int fontSize = Font.SIZE_MEDIUM;
               int fontSetting = StringTable.getIntById(402, 2);
               int storedFontSetting;
               if ((storedFontSetting = this.settingsStore.getInt(402, 0)) != 0) {
                  fontSetting = storedFontSetting;
               }

               switch (fontSetting) {
                  case 1:
                     fontSize = Font.SIZE_SMALL;
                     break;
                  case 2:
                     fontSize = Font.SIZE_MEDIUM;
                     break;
                  case 3:
                     fontSize = Font.SIZE_LARGE;
               }

               // The font is static, so every TextItem drawn afterwards uses it. Changing it needs
               // the full rebuild done by actions 140 to 142.
               TextItem.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
               this.limitsForm = new LimitsForm(this);
               this.paymentList = new PaymentListScreen(this);
               if (this.settingsStore.getInt(1013, 8) == 8) {
                  this.settingsStore.setInt(1013, 8);
               }

               // Setting 1002 marks a completed registration: action 24 sets it and action 28
               // clears it. Its stored terminal, login and sign fill Session, and 1003 decides
               // whether the password dialog comes before the home menu.
               if (this.settingsStore.getBoolean(1002, false)) {
                  Session.login = this.settingsStore.getString(1010);
                  Session.terminalId = this.settingsStore.getString(1009);
                  Session.sign = this.settingsStore.getString(1001);
                  if (this.settingsStore.getBoolean(1003, false)) {
                     this.showPasswordDialog(true, false);
                  } else {
                     this.showHome();
                  }

                  return;
               }

               if (this.registerForm == null) {
                  this.registerForm = new RegisterForm(this);
               }

               // An unregistered device goes to the registration form, which is built once and
               // reused.
               this.navigator.replace(this.registerForm);
               return;
            }

            return;
         } catch (Exception error) {
            // On the first exception, the stores are deleted and the loop runs the whole setup
            // again with retry off. A second exception shows an error screen whose Close exits.
            if (retry) {
               RmsStorage.deleteAllStores();
               retry = false;
            } else {
               this.showLoadError(true, error);
               return;
            }
         }
      }
   }

   /**
    * Counters and stores are saved first, while the settings instance is still live. Every cached
    * screen is then destroyed and nulled, so the show methods rebuild them. StringTable is also
    * cleared, so initialize must run before any screen is shown again, as actions 115, 140 to 142
    * and 28 do.
    */
   public final void release() {
      Settings.getInstance().setInt(1021, PaymentRequest.counter);
      // The byte total is kept in kilobytes; see the matching shift in initialize.
      this.settingsStore.setInt(1024, HttpClient.bytesInTotal >> 10);
      Settings.save();
      PaymentStore.save();
      this.navigator.replace(null);
      disposeForm(this.homeMenu);
      this.homeMenu = null;
      disposeForm(this.optionsMenu);
      this.optionsMenu = null;
      disposeForm(this.registerForm);
      this.registerForm = null;
      disposeForm(this.passwordDialog);
      this.passwordDialog = null;
      disposeForm(this.balanceScreen);
      this.balanceScreen = null;
      disposeForm(this.timeZoneList);
      this.timeZoneList = null;
      disposeForm(this.providerList);
      this.providerList = null;
      disposeForm(this.reportForm);
      this.reportForm = null;
      disposeForm(this.languageList);
      this.languageList = null;
      disposeForm(this.aboutMenu);
      this.aboutMenu = null;
      disposeForm(this.newsScreen);
      this.newsScreen = null;
      disposeForm(this.limitsForm);
      this.limitsForm = null;
      disposeForm(this.agentsScreen);
      this.agentsScreen = null;
      disposeForm(this.accountMenu);
      this.accountMenu = null;
      disposeForm(this.paymentList);
      this.paymentList = null;
      // The group menu also holds static state, namely its groups and loaded flag. Resetting that
      // makes the next GroupMenu load its groups afresh.
      if (this.groupMenu != null) {
         GroupMenu menu = this.groupMenu;
         menu.openGroup = 0;
         menu.selectedIndex = 0;
         menu.selectedItem = null;
         if (menu.subMenu != null) {
            menu.subMenu.destroy();
         }

         if (menu.entries != null) {
            menu.entries.removeAllElements();
         }

         menu.subMenu = null;
         menu.entries = null;
         if (GroupMenu.groups != null) {
            GroupMenu.groups.removeAllElements();
         }

         GroupMenu.groups = null;
         GroupMenu.loaded = false;
      }

      this.groupMenu = null;
      Labels.okCommand = null;
      Labels.cancelCommand = null;
      Labels.defaultListener = null;
      StringTable.clearAll();
      PaymentStore.reset();
   }

   /**
    * Accepts null, so forms that were never built can be passed.
    */
   private static void disposeForm(ItemListCanvas form) {
      if (form != null) {
         form.destroy();
      }

   }

   private void showAbout() {
      if (this.aboutMenu == null) {
         // Built once. Each number here is an action code with a case in onSelect; for example,
         // 169 lists the status messages.
         this.aboutMenu = new CommandMenu(this, new int[]{104, 125, 126, 169, 117, 119, 121, 123});
      }

      this.navigator.show(this.aboutMenu);
   }

   private void ensureHomeMenu() {
      if (this.homeMenu == null) {
         // Built once with the status bar as header. The numbers are onSelect action codes, and an
         // extra row for action 8 is appended.
         this.homeMenu = new CommandMenu(this, new int[]{1, 2, 3, 81, 136, 4, 116});
         this.homeMenu.header = StatusBar.getInstance();
         this.homeMenu.addItem(new ActionItem(Labels.command(8), Labels.cancelCommand(), this));
      }

   }

   /**
    * Reached at startup when no password is required, and after a password check succeeds.
    */
   private void showHome() {
      this.ensureHomeMenu();
      this.navigator.replace(this.homeMenu);
   }

   private void showOptions() {
      if (this.optionsMenu == null) {
         // Built once, so the rows that depend on strings 411, 413 and 404 and on the language
         // list stay fixed until release. Checkbox 18 is the setting that AppSettings.getClient
         // reads, and checkbox 176 chooses between the group menu and the flat list in
         // showProviders.
         this.optionsMenu = new CommandMenu(this, new int[]{14, 147, 12, 11, 157, 139, 15});
         this.optionsMenu.addItem(new CheckBoxItem(StringTable.getStringById(18), 18));
         if (StringTable.getBooleanById(411, false)) {
            this.optionsMenu.addItem(Labels.checkBox(176, 412));
         }

         StringTable.getBooleanById(413, false);
         if (StringTable.getBooleanById(413, false)) {
            this.optionsMenu.addItem(Labels.checkBox(189, 414));
         }

         if (StringTable.getBooleanById(404, true)) {
            // The time zone row (action 17) appears only when string 404 lets a stored offset take
            // effect, the same test that initialize uses.
            this.optionsMenu.addLabel(17);
         }

         if (StringTable.hasLanguages()) {
            this.optionsMenu.addLabel(115);
         }
      }

      this.navigator.show(this.optionsMenu);
   }

   private void showLanguages() {
      // Names and keys are read from two enumerations in step, so both must list entries in the
      // same order. Each row sends action 115 with its key, which switches the language.
      Enumeration keys = StringTable.languages.keys();
      Enumeration names = StringTable.languages.elements();
      if (this.languageList == null) {
         this.languageList = new ItemListCanvas(this);

         while(keys.hasMoreElements()) {
            this.languageList.addItem(new TextItem((String)names.nextElement(), 115, keys.nextElement()));
         }

         this.languageList.header = new Bar(StringTable.getStringById(22));
         this.languageList.addItem(Labels.commandBar(this));
      }

      this.navigator.show(this.languageList);
   }

   private void createPasswordDialog(boolean check, boolean registered) {
      if (this.passwordDialog != null) {
         this.passwordDialog.destroy();
      }

      // Any earlier dialog is destroyed first. The dialog receives the negation of check.
      this.passwordDialog = new PasswordDialog(this, !check, registered);
   }

   private void showPasswordDialog(boolean check, boolean registered) {
      this.createPasswordDialog(check, false);
      // Called with check true at startup and with check false from the options menu (action 12).
      this.navigator.show(this.passwordDialog);
   }

   private void showBalance() {
      // Rebuilt on every call, so settings 1005 to 1008 are read fresh; action 44 goes back and
      // calls this again. Rows 1005 and 1006 appear only when string 405 allows them.
      disposeForm(this.balanceScreen);
      this.balanceScreen = Labels.newForm(this);
      if (StringTable.getBooleanById(405, true)) {
         LabelValueItem.addSetting(this.balanceScreen, 10, 1005);
         LabelValueItem.addSetting(this.balanceScreen, 40, 1006);
      }

      LabelValueItem.addSetting(this.balanceScreen, 41, 1007);
      this.balanceScreen.addItem(new TimeItem(42, 1008));
      this.balanceScreen.addItem(new ActionItem(Labels.command(43), Labels.okCommand(), this));
      this.navigator.show(this.balanceScreen);
   }

   private void showNews() {
      // Built once. Action 137 empties it and requests news, and action 138 appends each text.
      if (this.newsScreen == null) {
         this.newsScreen = Labels.newForm(this);
         this.newsScreen.addItem(new ActionItem(Labels.command(137), Labels.okCommand(), this));
      }

      this.navigator.show(this.newsScreen);
   }

   private void showAccountMenu() {
      if (this.accountMenu == null) {
         this.accountMenu = new CommandMenu(this, new int[]{10, 8, 156});
      }

      this.navigator.show(this.accountMenu);
   }

   private void showTimeZones() {
      if (this.timeZoneList == null) {
         this.timeZoneList = new ItemListCanvas(this);

         // This gives 49 rows, for offsets -24 through 24, each bound to setting 1013; restore
         // marks the stored one. Action 91 applies the choice and goes back.
         for(int offset = -24; offset < 25; ++offset) {
            this.timeZoneList.addItem(new SavedChoice(TimeUtil.formatOffset(offset), offset, 1013));
         }

         SavedChoice.restore(1013);
         this.timeZoneList.addItem(new ActionItem(null, Labels.command(91), this));

         this.timeZoneList.header = new Bar(StringTable.getStringById(22));
      }

      this.navigator.show(this.timeZoneList);
   }

   private void showHistorySize() {
      // A new form is built on each call, with a text input for setting 158 limited to three
      // digits. An empty input shows "0", and action 160 only goes back.
      ItemListCanvas form = new ItemListCanvas(this);
      form.header = new Bar(StringTable.getStringById(22));
      form.addItem(new ActionItem(Labels.command(160), null, this));
      form.addItem(Labels.label(158));
      TextInput input = new TextInput(158, true);
      form.addItem(input);
      input.maxLength = 3;
      if (input.buffer.toString().length() == 0) {
         input.setText("0");
      }

      this.navigator.show(form);
   }

   private void showAgents() {
      if (RmsStorage.storeExists("agents")) {
         // Built anew each time, so agents fetched since are listed; a refreshed list replaces the
         // one it was refreshed from.
         if (this.agentsScreen != null && this.navigator.current == this.agentsScreen) {
            this.navigator.goBack();
         }

         disposeForm(this.agentsScreen);
         this.agentsScreen = new AgentsForm(this);
         this.navigator.show(this.agentsScreen);
      } else {
         // With no stored agents, action 188 requests them instead of showing an empty list.
         this.onSelect(188, null);
      }

   }

   private void openMenuLink(MenuLink link, int action) {
      // An order of Integer.MAX_VALUE marks a leaf, which is dispatched with the given action. Any
      // other link opens its sub-group by id. The action is 58 for payments and 68 for the report
      // filter.
      if (link.getOrder() == Integer.MAX_VALUE) {
         this.onSelect(action, link);
      } else {
         this.groupMenu.open(link.id);
      }

   }

   private void showProviders(int groupAction, int listAction) {
      // Setting 176 selects the group menu, with string 412 as its default. Otherwise the flat
      // list comes from the "puilist" record that action 171 writes. With no record, a notice and
      // a refresh row (action 25) are shown. For the report filter (68), an extra row with data 0
      // stands for all providers.
      if (Settings.getInstance().getBoolean(176, StringTable.getBooleanById(412, false))) {
         if (this.groupMenu == null) {
            this.groupMenu = new GroupMenu(this, groupAction);
         }

         this.groupMenu.open(1);
      } else {
         Vector providers = (Vector)RmsStorage.loadObject("puilist");
         this.providerList = new ItemList(this, providers, listAction);
         if (providers == null) {
            this.providerList.addItem(new WrappedText(StringTable.getStringById(57)));
            this.providerList.addItem(new ActionItem(Labels.command(25), Labels.okCommand(), this));
         } else if (listAction == 68) {
            this.providerList.addItem(new TextItem(StringTable.getStringById(94), listAction, new Integer(0)));
            this.providerList.addItem(Labels.commandBar(this));
         }

         this.navigator.show(this.providerList);
      }

   }

   /**
    * Every action code from menus, forms and internal calls such as showAgents is dispatched here.
    * A code with no case is ignored.
    */
   public final void onSelect(int action, Object data) {
      switch(action) {
         case 1:
            // Dropped so showProviders builds a group menu bound to this flow's action code.
            this.groupMenu = null;
            this.showProviders(173, 58);
            break;
         case 2:
            this.showAgents();
            break;
         case 3:
            this.showAccountMenu();
            break;
         case 4:
            this.showOptions();
            break;
         case 5:
            // release saves the state before the MIDlet is destroyed.
            this.release();
            this.midlet.notifyDestroyed();
            break;
         case 6:
         case 160:
            this.navigator.goBack();
            break;
         case 8:
            // The list is refreshed before it is shown, so it reflects stored payments.
            this.paymentList.refresh();
            this.navigator.show(this.paymentList);
            break;
         case 10:
            this.showBalance();
            break;
         case 11:
            // This confirmation's button sends action 28, the full reset.
            this.navigator.setCurrent(Labels.formWithButton(StringTable.getStringById(27), StringTable.getStringById(28), 28, this));
            break;
         case 12:
            this.showPasswordDialog(false, false);
            break;
         case 14:
            this.requests.refreshProviders();
            break;
         case 15:
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(163)));
            // A waiting text is shown and the version check starts with string 406 and the running
            // version. Case 162 interprets the VersionChecker results.
            new VersionChecker(this, StringTable.getStringById(406), this.version);
            break;
         case 17:
            this.showTimeZones();
            break;
         case 23:
            Credentials entry = (Credentials)data;
            // Incomplete credentials give message 26 and no login request is made.
            if (entry.isComplete()) {
               this.requests.login(entry);
            } else {
               this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(26)));
            }
            break;
         case 24:
            // Success means non-null data with hash code 0, for example an Integer 0. The Session
            // credentials are then persisted and marked registered, and a new password dialog is
            // shown with the home menu as its root.
            if (data != null && data.hashCode() == 0) {
               this.settingsStore.setBoolean(1002, true);
               this.settingsStore.setObject(1009, Session.terminalId);
               this.settingsStore.setObject(1010, Session.login);
               this.settingsStore.setObject(1001, Session.sign);
               Settings.save();
               this.ensureHomeMenu();
               this.createPasswordDialog(false, true);
               this.navigator.showWithRoot(this.homeMenu, this.passwordDialog);
            } else {
               this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(26)));
            }
            break;
         case 25:
            this.navigator.goBack();
            this.requests.refreshProviders();
            break;
         case 27:
            this.requests.checkRequisites((PaymentRequest)data);
            break;
         case 28:
            // This is the full reset: the registration flag is cleared, everything is released,
            // all stores are wiped and settings are reset. start then runs setup from scratch,
            // which leads to the registration form.
            this.navigator.goBack();
            Settings.getInstance().setBoolean(1002, false);
            this.release();
            PaymentStore.reset();
            RmsStorage.deleteAllStores();
            Settings.getInstance().reset();
            this.start();
            break;
         case 31:
            // A matching password leads home; otherwise message 32 is shown.
            if (this.passwordDialog.checkMatch()) {
               this.showHome();
            } else {
               this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(32)));
            }
            break;
         case 33:
            // Same check as action 31, but success also shows message 34 over the home menu, and
            // failure shows message 35.
            if (this.passwordDialog.checkMatch()) {
               this.showHome();
               this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(34)));
            } else {
               this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(35)));
            }
            break;
         case 43:
            this.requests.fetchBalance();
            break;
         case 44:
            this.navigator.goBackIfChanged();
            this.showBalance();
            break;
         case 45:
            AppSettings.closeClient();
            this.navigator.goBackIfChanged();
            break;
         case 48:
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(48)));
            break;
         case 50:
            // The list is refreshed and repainted in place without being pushed again.
            this.paymentList.refresh();
            this.paymentList.repaint();
            break;
         case 51:
            this.paymentSession.onSelect(51, data);
            break;
         case 58:
            // Null data is ignored. A record that fails to load or start shows message 96.
            if (data != null) {
               try {
                  MenuLink link = (MenuLink)data;
                  // Record names are "pui" plus the link id, e.g. id 3 gives "pui3". A
                  // load or start failure shows the error screen.
                  this.paymentSession = (PaymentSession)RmsStorage.loadObject(new StringBuffer("pui").append(link.getId()).toString());
                  this.paymentSession.start(this, this.limitsForm);
               } catch (Exception error) {
                  this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(96)));
               }
            }
            break;
         case 61:
            // A refused requisites check: back to the payment page, with the reason that the
            // messages log holds first.
            this.navigator.goBackIfChanged();
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(107) + ((StatusMessage)this.messages.elements().nextElement()).text));
            break;
         case 64:
            this.requests.sendOffline(StringTable.getBooleanById(401, false), (PaymentRequest)data);
            break;
         case 68:
            try {
               PaymentSession session;
               // Only a MenuLink whose record loads sets name 94 and provider 1019. An exception
               // leaves both as they were, but the flow still returns to the report form.
               if (data instanceof MenuLink && (session = (PaymentSession)RmsStorage.loadObject(new StringBuffer("pui").append(((MenuLink)data).getId()).toString())) != null) {
                  this.settingsStore.setObject(94, session.getShortName());
                  this.settingsStore.setInt(1019, session.getProviderId());
               } else {
                  // All providers, or no stored session: the default name is restored and the
                  // provider id is removed.
                  this.settingsStore.setObject(94, StringTable.getStringById(94));
                  this.settingsStore.remove(1019);
               }
            } catch (Exception ignored) {
            }

            this.navigator.popTo(this.reportForm);
            break;
         case 75:
            this.requests.sendPending(true);
            break;
         case 81:
            disposeForm(this.reportForm);
            // The report form is rebuilt on each visit. Action 68 returns to it after its provider
            // filter is chosen.
            this.reportForm = new ReportForm(this);
            this.navigator.show(this.reportForm);
            break;
         case 85:
            this.requests.fetchReport((TimeRange)data);
            break;
         case 88:
            this.navigator.setCurrent(((TransactionRecord)data).buildScreen(this));
            break;
         case 91:
            // Applies the offset chosen in the time zone list (default 8) and goes back.
            TimeUtil.setDefaultOffset(Settings.getInstance().getInt(1013, 8));
            this.navigator.goBack();
            break;
         case 94:
            // Like action 1, but the group menu is bound to 172 and the flat list to 68, so a pick
            // sets the report filter instead of starting a payment.
            this.groupMenu = null;
            this.showProviders(172, 68);
            break;
         case 104:
            ItemListCanvas versionForm = Labels.newForm(this);
            versionForm.addItem(new WrappedText((new StringBuffer()).append(StringTable.getStringById(105)).append(" ").append(this.version).toString()));
            this.navigator.setCurrent(versionForm);
            break;
         case 111:
            this.navigator.goBackIfChanged();
            if (this.homeMenu != null) {
               this.homeMenu.repaint();
            }
            break;
         case 115:
            if (data == null) {
               this.showLanguages();
            } else {
               // The language is switched first so loadLanguage reads the new file. On success
               // the app is fully reinitialized; on failure the previous language is put back.
               String previousLanguage = this.settingsStore.getString(1023);
               this.settingsStore.setObject(1023, data);
               if (this.loadLanguage(false)) {
                  this.release();
                  this.initialize(false);
               } else {
                  this.settingsStore.setObject(1023, previousLanguage);
               }
            }
            break;
         case 116:
            this.showAbout();
            break;
         case 117:
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(118)));
            break;
         case 119:
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(120)));
            break;
         case 121:
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(122)));
            break;
         case 123:
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(124)));
            break;
         case 125:
            ItemListCanvas accountForm = Labels.newForm(this);
            LabelValueItem.addSetting(accountForm, 19, 1009);
            LabelValueItem.addSetting(accountForm, 20, 1010);
            LabelValueItem.addSetting(accountForm, 110, 1022);
            this.navigator.setCurrent(accountForm);
            break;
         case 126:
            try {
               // The collector runs and a 100 ms pause follows, so the free memory figure reflects
               // it. Figures shifted by 10 are kilobytes: for example, 2097152 bytes shows as
               // 2048, followed by the unit text of string 135.
               System.gc();
               Thread.sleep(100L);
            } catch (Throwable ignored) {
            }

            ItemListCanvas memoryForm = Labels.newForm(this);
            LabelValueItem.addText(memoryForm, 127, (new StringBuffer()).append(AppSettings.getBytesSinceStart() >> 10).append(StringTable.getStringById(135)).toString());
            LabelValueItem.addText(memoryForm, 128, (new StringBuffer()).append(AppSettings.getBytesInTotal() >> 10).append(StringTable.getStringById(135)).toString());
            LabelValueItem.addText(memoryForm, 132, System.getProperty("microedition.configuration"));
            LabelValueItem.addText(memoryForm, 133, System.getProperty("microedition.profiles"));
            LabelValueItem.addText(memoryForm, 134, System.getProperty("microedition.platform"));
            LabelValueItem.addText(memoryForm, 129, (new StringBuffer()).append(Runtime.getRuntime().totalMemory() >> 10).append(StringTable.getStringById(135)).toString());
            LabelValueItem.addText(memoryForm, 130, (new StringBuffer()).append(Runtime.getRuntime().freeMemory() >> 10).append(StringTable.getStringById(135)).toString());
            LabelValueItem.addText(memoryForm, 131, (new StringBuffer()).append(RmsStorage.measureStoreSize() >> 10).append(StringTable.getStringById(135)).toString());
            this.navigator.setCurrent(memoryForm);
            break;
         case 136:
            this.showNews();
            break;
         case 137:
            this.newsScreen.clearItems();
            // The news row goes with the old news; it comes back first, for the next load.
            this.newsScreen.addItem(new ActionItem(Labels.command(137), Labels.okCommand(), this));
            this.requests.fetchNews();
            break;
         case 138:
            // Each news text is followed by an empty row.
            this.newsScreen.addItem(new WrappedText((String)data));
            this.newsScreen.addItem(new TextItem(StringTable.EMPTY, 0));
            break;
         case 139:
            // This is the font menu; its entries 140 to 142 are handled below.
            this.navigator.show(new CommandMenu(this, new int[]{140, 141, 142}));
            break;
         case 140:
         case 141:
         case 142:
            // Codes 140, 141 and 142 store 1, 2 and 3 (small, medium, large). The release and
            // initialize that follow apply the new font to every screen.
            this.settingsStore.setInt(402, action - 139);
            this.release();
            this.initialize(false);
            break;
         case 147:
            this.navigator.show(this.limitsForm);
            break;
         case 156:
            this.navigator.show(new PaymentHistoryScreen(this));
            break;
         case 157:
            this.showHistorySize();
            break;
         case 162:
            try {
               // Results are compared by reference against the VersionChecker constants. Anything
               // else, including an exception, shows message 167.
               if (data == VersionChecker.RESULT_NEWER) {
                  this.navigator.setCurrent(Labels.formWithButton(StringTable.getStringById(164), StringTable.getStringById(165), 165, this));
                  break;
               }

               if (data == VersionChecker.RESULT_CURRENT) {
                  this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(166)));
                  break;
               }
            } catch (Exception ignored) {
            }

            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(167)));
            break;
         case 165:
            try {
               this.midlet.notifyPaused();
               // Hands string 407 to the platform; any failure is ignored.
               this.midlet.platformRequest(StringTable.getStringById(407));
               this.midlet.notifyPaused();
            } catch (Exception ignored) {
            }
            break;
         case 169:
            ItemListCanvas messagesForm = Labels.newForm(this);
            Enumeration messages = this.messages.elements();

            while(messages.hasMoreElements()) {
               // Lists the shared log in its enumeration order.
               messagesForm.addItem(((StatusMessage)messages.nextElement()).toLabel());
            }

            this.navigator.show(messagesForm);
            break;
         case 171:
            // Stores the provider list under the same name that showProviders loads.
            RmsStorage.saveObject("puilist", data);
            break;
         case 172:
            // A pick in the report filter's group menu: leaves dispatch action 68.
            this.openMenuLink((MenuLink)data, 68);
            break;
         case 173:
            // A pick in the payment group menu: leaves dispatch action 58.
            this.openMenuLink((MenuLink)data, 58);
            break;
         case 178:
            this.requests.fetchAgentBalance((Agent)data);
            break;
         case 179:
            this.requests.sendTransfer((PaymentBase)data);
            break;
         case 180:
            this.navigator.show(new TransferForm(this, (Agent)data));
            break;
         case 184:
            this.navigator.setCurrent(Labels.textForm(StringTable.getStringById(184)));
            break;
         case 187:
            this.requests.cancelPayment();
            break;
         case 188:
            // Also reached from showAgents when no agents store exists.
            this.requests.fetchAgents();
      }

   }
}
