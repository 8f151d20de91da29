/*
 * Takes a payment to one provider through the input pages read from the provider's XML
 * description, then collects the paid and credited amounts and a comment, checks limits and
 * confirms. start loads the commission table, seeds the shared Settings with commission text and
 * the provider name, and shows page 0. buildPageScreen renders a page and pushes its index on
 * callStack, which the back action pops. onSelect handles submit, back, limit warnings,
 * confirmation and online replies, and advance picks the next page, a limit warning or the
 * summary. onItemChanged keeps the two amount inputs linked through the provider's commission, and
 * write and read store and restore the provider description.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public final class PaymentSession implements Storable, SelectionListener, ItemChangeListener {
    private Hashtable params;
    private Vector pages;
    public int providerId;
    int groupId;
    private String taxId;
    private String legalName;
    private String receiptName;
    String shortName;
    private String supportPhone;
    private String tag;
    /**
     * Indices of the pages on screen, oldest first. buildPageScreen pushes each one and the back
     * action pops them.
     */
    private Stack callStack = new Stack();
    private int currentPageIndex = -1;
    private Page currentPage;
    private SelectionListener listener;
    private PaymentRequest payment;
    /**
     * Commission records keyed by Integer provider id. start loads them once, and all sessions
     * share them until resetCommissions clears the flag.
     */
    private static Hashtable commissions;
    private static boolean commissionsLoaded = false;
    /**
     * paidAmount is the total the payer hands over (input 54) and creditedAmount is what reaches
     * the provider (input 55); onItemChanged keeps them apart by the commission.
     */
    private AmountInput paidAmount;
    private AmountInput creditedAmount;
    /**
     * Non-zero once a combo-box choice fixes the amount, and the last page then shows the amounts
     * as read-only text.
     */
    private long lockedAmount;
    /**
     * Kept across buildPageScreen calls, which fold its previous value into the new one.
     */
    private boolean lastPage = false;
    /**
     * The first screen built since start, which a failed online page returns to.
     */
    private ItemListCanvas firstScreen;
    private LimitsForm limits;
    /**
     * Reply parameters from the last online page, passed to each later page's render.
     */
    private Hashtable extraParams = new Hashtable();
    private CommRecord providerCommission;

    public final int getProviderId() {
        return this.providerId;
    }

    public final String getShortName() {
        return this.shortName;
    }

    /**
     * Reads the provider element: its attributes first, then each page inside pages and each name
     * and value pair inside constParams, until the provider element closes.
     */
    public PaymentSession(XmlParser parser) {
        this.providerId = parser.getIntAttribute("id", 0);
        this.groupId = parser.getIntAttribute("grpId", 0);
        this.taxId = parser.getAttributeValue("inn");
        this.legalName = parser.getAttributeValue("lName");
        this.receiptName = parser.getAttributeValue("receiptName");
        this.shortName = parser.getAttributeValue("sName");
        this.supportPhone = parser.getAttributeValue("supportPhone");
        this.tag = parser.getAttributeValue("tag");
        this.params = new Hashtable();
        this.pages = new Vector();
        while (parser.moreInside("provider")) {
            if (parser.isStartTag("pages")) {
                while (parser.moreInside("pages")) {
                    if (parser.isStartTag("page")) {
                        this.pages.addElement(new Page(parser));
                    }
                }
                continue;
            }
            if (parser.isStartTag("constParams")) {
                while (parser.moreInside("constParams")) {
                    if (parser.isStartTag("param")) {
                        this.params.put(parser.getAttributeValue("name"), parser.getAttributeValue("value"));
                    }
                }
            }
        }
        // buildPageScreen addresses pages by position, so their order after Labels.sort decides
        // which page is 0 and the order advance follows.
        Labels.sort(this.pages);
    }

    private PaymentRequest getPayment() {
        // Built on first use and kept until a failed addPayment drops it, so every page of the
        // flow fills the same request.
        if (this.payment == null) {
            this.payment = new PaymentRequest(this.providerId);
        }
        return this.payment;
    }

    public static void resetCommissions() {
        // The next start reloads the commission table from storage.
        commissionsLoaded = false;
    }

    public final void start(SelectionListener selectionListener, LimitsForm limitsForm) {
        if (!commissionsLoaded) {
            commissions = (Hashtable) RmsStorage.loadObject("commissions");
            commissionsLoaded = true;
        }
        this.firstScreen = null;
        this.limits = limitsForm;
        this.listener = selectionListener;
        // A provider without an entry gets null here, and computeCommission then returns 0.
        this.providerCommission = (CommRecord) commissions.get(new Integer(this.providerId));
        Settings settings = Settings.getInstance();
        settings.remove(1018);
        settings.remove(54);
        // The commission for a zero amount seeds setting 63 and, negated, setting 55, each
        // followed by string 175.
        long commission = computeCommission(0L, true);
        settings.setObject(63, new StringBuffer().append(CurrencyFormat.formatGrouped(commission)).append(StringTable.getStringById(175)).toString());
        settings.setObject(55, new StringBuffer().append(CurrencyFormat.formatGrouped(-commission)).append(StringTable.getStringById(175)).toString());
        settings.remove(56);
        settings.setObject(82, this.shortName);
        // Clearing the stack before page 0 is pushed leaves it holding only the pages of this run.
        this.callStack.removeAllElements();
        Navigator.instance.show(buildPageScreen(0));
    }

    private ItemListCanvas buildPageScreen(int pageIndex) {
        ItemListCanvas screen = new ItemListCanvas(this);
        if (this.firstScreen == null) {
            this.firstScreen = screen;
        }
        screen.header = new Bar(this.shortName);
        this.currentPageIndex = pageIndex;
        this.currentPage = (Page) this.pages.elementAt(pageIndex);
        this.currentPage.session = this;
        this.currentPage.sessionKey = 60;
        this.currentPage.render(screen, this.extraParams);
        // hidden becomes 1 when any page from the current one onward has -1 as its next page.
        int hidden = 0;
        for (int j = this.currentPageIndex; j < this.pages.size(); j++) {
            hidden |= ((Page) this.pages.elementAt(j)).getNextPage() == -1 ? 1 : 0;
        }
        // The flag is rebuilt in three steps. It may turn on when no page from here on ends the
        // flow and this page has no navigation, it survives only on the final page, and it is
        // forced on when this page's next page is -1. With three pages and none at -1, index 2
        // without navigation gives true and index 1 gives false.
        this.lastPage |= (hidden == 0) && !this.currentPage.hasNavigation();
        this.lastPage &= this.currentPageIndex == this.pages.size() - 1;
        this.lastPage |= this.currentPage.getNextPage() == -1;
        // Only the last page collects the paid amount, the credited amount, the commission when
        // the amount is locked, and a free-text comment (56).
        if (this.lastPage) {
            screen.addItem(Labels.label(54));
            this.paidAmount = new AmountInput(54);
            if (this.lockedAmount == 0L) {
                // Editable inputs report each edit to onItemChanged, which recomputes the other
                // amount.
                this.paidAmount.changeListener = this;
                screen.addItem(this.paidAmount);
            } else {
                // A locked amount is shown read-only with its commission added. For example, a
                // locked 1000 with a commission of 30 shows 1030.
                screen.addItem(new TextItem(CurrencyFormat.formatAmount(this.lockedAmount + this.computeCommission(this.lockedAmount, false)), 0));
            }
            screen.addItem(Labels.label(55));
            this.creditedAmount = new AmountInput(55);
            if (this.lockedAmount == 0L) {
                this.creditedAmount.changeListener = this;
                screen.addItem(this.creditedAmount);
            } else {
                screen.addItem(new TextItem(CurrencyFormat.formatAmount(this.lockedAmount), 0));
                // creditedAmount still receives the locked amount, because action 64 and the limit
                // checks read it from there; the amount with commission and the commission follow
                // from it as after an edit.
                this.creditedAmount.setAmount(this.lockedAmount);
                onItemChanged(this.creditedAmount);
            }
            if (this.lockedAmount != 0L) {
                screen.addItem(Labels.label(63));
                screen.addItem(new SettingLabel(63, 0, "", ""));
            }
            screen.addItem(Labels.label(56));
            screen.addItem(new TextInput(56, false));
        }
        // A page with no button of its own gets the submit command 60; otherwise only the OK
        // command is attached.
        if (!this.currentPage.hasButton) {
            screen.addItem(new ActionItem(Labels.command(60), Labels.okCommand(), this));
        } else {
            screen.addItem(new ActionItem(null, Labels.okCommand(), this));
        }
        // Pushed last, so the top of the stack is the page just built.
        this.callStack.push(new Integer(this.currentPageIndex));
        return screen;
    }

    private void gotoPage(int targetId) {
        // Pages are matched by pageId, not by position. An unknown id throws a RuntimeException
        // instead of showing anything.
        for (int j = 0; j < this.pages.size(); j++) {
            if (((Page) this.pages.elementAt(j)).pageId == targetId) {
                Navigator.instance.show(buildPageScreen(j));
                return;
            }
        }
        throw new RuntimeException(new StringBuffer("Provider's configuration is error: page with index ").append(targetId).append(" not found.").toString());
    }

    /**
     * Action 60 submits the current page, 6 goes back, 151 goes on from a limit warning to the
     * summary, 64 confirms the payment, and 51 handles the server's reply to an online page; any
     * other action does nothing here.
     */
    public final void onSelect(int action, Object data) {
        if (action == 60) {
            PaymentRequest request = getPayment();
            // Each control of the submitted page is read in order, and the attributes of every one
            // end up in the request's extras.
            for (int i = 0; i < this.currentPage.controls.size(); i++) {
                Control control = (Control) this.currentPage.controls.elementAt(i);
                if (Control.TYPE_TEXT_INPUT == control.getType() && "account".equals(control.getName())) {
                    MaskedInputControl maskedControl = (MaskedInputControl) control;
                    // With no mask the account is empty. With one, strip picks the mask's input
                    // text over the control's value, and that value is still stored as
                    // recipientName. useLimits holds only when the mask accepts the value.
                    String account = maskedControl.maskValue == null ? "" : ((maskedControl.strip) ? maskedControl.maskValue.getInputText() : maskedControl.getValue());
                    request.recipientName = maskedControl.getValue();
                    request.accountNumber = account;
                    request.useLimits = maskedControl.maskValue == null ? false : maskedControl.maskValue.isValidValue();
                } else if (Control.TYPE_DISP_COMBOBOX == control.getType()) {
                    ComboBoxControl group = (ComboBoxControl) control;
                    // The first selected choice gives the amount from its Locator. With none
                    // selected the amount is 0, which unlocks the inputs.
                    int j = 0;
                    while (true) {
                        long amount;
                        if (j < group.items.size()) {
                            SavedChoice choice = (SavedChoice) group.items.elementAt(j);
                            if (!choice.isSelected()) {
                                j++;
                                continue;
                            }
                            amount = ((Locator) choice.data).amount;
                        } else {
                            amount = 0L;
                        }
                        this.currentPage.chosenAmount = amount;
                        // The amount is locked by this page's choice alone, and not by one made
                        // before going back.
                        this.lockedAmount = amount;
                        break;
                    }
                }
                request.addExtras(control.getAttributes());
            }
            // Only a positive chosenAmount overrides here, so a page with no combo box and a
            // chosenAmount of 0 leaves an earlier lock in place.
            if (this.currentPage.chosenAmount > 0L) {
                this.lockedAmount = this.currentPage.chosenAmount;
            }
            Hashtable values = (Hashtable) data;
            // An offline page moves on at once, and its submitted values are not added to the
            // extras. An online page adds them and hands the request to the listener under action
            // 27.
            if (!this.currentPage.useOnline) {
                advance();
                return;
            }
            getPayment().addExtras(values);
            this.listener.onSelect(27, getPayment());
        } else {
            if (action == 6) {
                // Back takes the current page off the screen and off the stack, then also drops
                // the previous screen and rebuilds that page, which pushes it again. At stack [0,
                // 2], page 2 is popped, then 0 is popped and rebuilt, leaving [0]. An empty stack
                // at the first pop hands action 6 to the listener; at the second pop, the single
                // goBack stands.
                try {
                    Navigator.instance.goBack();
                    this.callStack.pop();
                    try {
                        Object previous = this.callStack.pop();
                        Navigator.instance.goBack();
                        // The stack holds Integer values, whose hashCode is the int itself.
                        Navigator.instance.show(buildPageScreen(previous.hashCode()));
                        return;
                    } catch (Exception e) {
                        return;
                    }
                } catch (Exception e) {
                    this.listener.onSelect(action, data);
                    return;
                }
            }
            if (action == 151) {
                showSummary();
                return;
            }
            if (action == 64) {
                // The paid amount becomes amountFrom and the credited amount becomes amount. The
                // comment is read from setting 56, the text input on the last page.
                getPayment().setAmounts(this.paidAmount.amount.amount, this.creditedAmount.amount.amount);
                getPayment().comment = Settings.getInstance().getString(56);
                // When the store accepts the request, the listener gets action 64 with it;
                // otherwise the request is dropped and navigation returns to the root.
                if (PaymentStore.getInstance().addPayment(getPayment())) {
                    this.listener.onSelect(action, getPayment());
                    return;
                }
                this.payment = null;
                Navigator.instance.popToRoot();
                return;
            }
            if (action == 51) {
                PaymentResponse response = (PaymentResponse) data;
                // AUTH_HOST and PARSER_HOST are left out. Every other parameter replaces
                // extraParams for later pages, and those starting with _extra_ also go into the
                // request, whose toXml drops that prefix.
                if (response.params != null) {
                    this.extraParams.clear();
                    Enumeration keys = response.params.keys();
                    Enumeration values = response.params.elements();
                    Hashtable extras = new Hashtable();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = (String) values.nextElement();
                        if (!(key.equals("AUTH_HOST") || key.equals("PARSER_HOST"))) {
                            this.extraParams.put(key, value);
                            if (key.startsWith("_extra_")) {
                                extras.put(key, value);
                            }
                        }
                    }
                    getPayment().addExtras(extras);
                }
                // A reply status of 3 or 1 continues the flow; any other status goes to the page's
                // fail path.
                if (response.status == 3 || response.status == 1) {
                    advance();
                    return;
                }
                // With failPage 0 the flow restarts at page 0 from the first screen. An error form
                // built from string 191 and the result's text takes the history's top slot, and it
                // is shown at once only when that slot held the current screen.
                if (this.currentPage.failPage == 0) {
                    this.callStack.removeAllElements();
                    Navigator.instance.popTo(this.firstScreen);
                    Navigator.instance.show(buildPageScreen(0));
                    Navigator navigator = Navigator.instance;
                    ItemListCanvas message = Labels.textForm(new StringBuffer().append(StringTable.getStringById(191)).append("\n").append(Labels.errorText(response.result)).toString());
                    if (navigator.history.size() != 0) {
                        Object top = navigator.history.peek();
                        navigator.history.setElementAt(message, navigator.history.size() - 1);
                        if (top == navigator.current) {
                            navigator.setCurrent(message);
                        }
                    } else {
                        navigator.show(message);
                    }
                } else {
                    // Otherwise the current page is dropped from the screen and the stack, with an
                    // empty stack tolerated. Then the fail page is shown and the extras gathered
                    // so far are cleared.
                    Navigator.instance.goBack();
                    try {
                        this.callStack.pop();
                    } catch (Exception e) {
                    }
                    gotoPage(this.currentPage.failPage);
                    getPayment().extras.clear();
                }
            }
        }
    }

    /**
     * Next page 0 means the following page in order, and -1 marks the last page; any other value
     * is a pageId passed to gotoPage. On the last page the limit checks run first when the account
     * allows limits.
     */
    private void advance() {
        // buildPageScreen sets lastPage whenever the next page is -1, so a -1 always lands in the
        // lastPage branch. A 0 on any page but the last moves to the following index.
        if (this.currentPage.getNextPage() <= 0) {
            if (this.lastPage) {
                if (getPayment().useLimits) {
                    long amount = this.creditedAmount.amount.amount;
                    int branch;
                    // Branches compare the net amount with the limits form's amounts: below the
                    // minimum gives 3, below the first confirmation amount gives 1, and an amount
                    // of zero disables the checks at 3 and 4. Branch 0 is the summary screen.
                    if (amount < this.limits.minimum.amount.amount) {
                        branch = 3;
                    } else {
                        if (amount < this.limits.confirmBelow.amount.amount) {
                            branch = 1;
                        } else {
                            // With confirmAbove 5000 and maximum 15000, an amount of 6000 gives 2,
                            // 20000 gives 4 and 5000 gives 0. With confirmAbove at 0 only the
                            // maximum check applies, since branch 2 needs confirmAbove non-zero.
                            if (amount > this.limits.confirmAbove.amount.amount || this.limits.confirmAbove.amount.amount == 0L) {
                                if (amount <= this.limits.maximum.amount.amount && this.limits.maximum.amount.amount != 0L && this.limits.confirmAbove.amount.amount != 0L) {
                                    branch = 2;
                                } else {
                                    if (amount > this.limits.maximum.amount.amount && this.limits.maximum.amount.amount != 0L) {
                                        branch = 4;
                                    } else {
                                        branch = 0;
                                    }
                                }
                            } else {
                                branch = 0;
                            }
                        }
                    }
                    switch (branch) {
                        case 0: {
                            showSummary();
                            return;
                        }
                        case 1: {
                            // Branches 1 and 2 show warnings 152 and 153 with a button that raises
                            // action 151, which leads to the summary; branches 3 and 4 show
                            // messages 154 and 155 only.
                            Navigator.instance.setCurrent(Labels.formWithButton(StringTable.getStringById(152), StringTable.getStringById(151), 151, this));
                            return;
                        }
                        case 2: {
                            Navigator.instance.setCurrent(Labels.formWithButton(StringTable.getStringById(153), StringTable.getStringById(151), 151, this));
                            return;
                        }
                        case 3: {
                            Navigator.instance.show(Labels.textForm(StringTable.getStringById(154)));
                            return;
                        }
                        case 4: {
                            Navigator.instance.show(Labels.textForm(StringTable.getStringById(155)));
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Reached only when the account does not allow limits; the flow then ends on
                // message 65 and the summary is not shown.
                Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(65)));
                return;
            }
            this.currentPageIndex++;
            Navigator.instance.show(buildPageScreen(this.currentPageIndex));
            return;
        }
        // Any positive next page is a pageId.
        gotoPage(this.currentPage.getNextPage());
    }

    /**
     * The summary of the payment with its confirm action (64): limit branch 0, and action 151 from
     * the warnings of branches 1 and 2.
     */
    private void showSummary() {
        ItemListCanvas screen = new ItemListCanvas(this);
        screen.header = new Bar(StringTable.getStringById(190));
        Settings settings = Settings.getInstance();
        // The rows show the provider name, the recipient, the paid amount, the commission and the
        // credited amount, each amount followed by string 175. The comment appears only when it is
        // set.
        LabelValueItem.addText(screen, 82, settings.getString(82));
        LabelValueItem.addText(screen, 59, getPayment().recipientName);
        LabelValueItem.addText(screen, 54, new StringBuffer().append(this.paidAmount.amount.getText()).append(StringTable.getStringById(175)).toString());
        LabelValueItem.addText(screen, 63, new StringBuffer().append(settings.getString(63)).append(StringTable.getStringById(175)).toString());
        LabelValueItem.addText(screen, 55, new StringBuffer().append(this.creditedAmount.amount.getText()).append(StringTable.getStringById(175)).toString());
        String text;
        if ((text = settings.getString(56)) != null && text.length() > 0) {
            LabelValueItem.addText(screen, 56, text);
        }
        int hasError = 0;
        // A credited amount of zero or less, or a paid amount above the cap, marks an error.
        if (this.creditedAmount.amount.amount <= 0L) {
            screen.addItem(new WrappedText(StringTable.getStringById(109)));
            hasError = 1;
        }
        // The cap is the integer under string id 399, with 15000 as the default argument, times
        // CurrencyFormat.scale(); a scale of 100 would make it 1500000.
        int maxAmount = (int) (StringTable.getIntById(399, 15000) * CurrencyFormat.scale());
        if (this.paidAmount.amount.amount > maxAmount) {
            screen.addItem(new WrappedText(new StringBuffer().append(StringTable.getStringById(250)).append(CurrencyFormat.formatGrouped(maxAmount)).toString()));
            hasError = 1;
        }
        // Any error withholds the confirm command 64 and leaves only OK.
        screen.addItem(new ActionItem(hasError != 0 ? null : Labels.command(64), Labels.okCommand(), this));
        Navigator.instance.show(screen);
    }

    public static void copyInto(Hashtable target, Hashtable source) {
        // If either table is null nothing happens. Entries from source replace equal keys in
        // target.
        if (target != null && source != null) {
            Enumeration keys = source.keys();
            Enumeration values = source.elements();
            while (keys.hasMoreElements()) {
                target.put(keys.nextElement(), values.nextElement());
            }
        }
    }

    public PaymentSession() {
    }

    public final int write(DataOutputStream stream) throws IOException {
        if (stream != null) {
            // 9 counts the type byte and two ints. Only the provider description is written; the
            // navigation state, the amounts and the request are not.
            stream.writeByte(43);
            stream.writeInt(this.providerId);
            stream.writeInt(this.groupId);
        }
        return 9 + Serializer.writeObject(stream, this.taxId) + Serializer.writeObject(stream, this.legalName) + Serializer.writeObject(stream, this.receiptName) + Serializer.writeObject(stream, this.shortName) + Serializer.writeObject(stream, this.supportPhone) + Serializer.writeObject(stream, this.tag) + Serializer.writeObject(stream, this.pages) + Serializer.writeObject(stream, this.params);
    }

    public final void read(DataInputStream stream) throws IOException {
        // The type byte 43 is left for the caller to consume, and the fields follow write's order.
        this.providerId = stream.readInt();
        this.groupId = stream.readInt();
        this.taxId = Serializer.readString(stream);
        this.legalName = Serializer.readString(stream);
        this.receiptName = Serializer.readString(stream);
        this.shortName = Serializer.readString(stream);
        this.supportPhone = Serializer.readString(stream);
        this.tag = Serializer.readString(stream);
        this.pages = Serializer.readVector(stream);
        this.params = Serializer.readHashtable(stream);
    }

    /**
     * enroll=true gives the commission taken out of a gross amount; false gives the commission
     * added to a net amount. Profiles are loaded from storage on first use, and profileLoaded marks
     * that this record has already looked up its own profile. Without a profile entry the static
     * CommProfile formulas use the record's percent.
     */
    private long computeCommission(long amount, boolean enroll) {
        if (this.providerCommission != null) {
            CommRecord record = this.providerCommission;
            // The profile table is loaded from storage once and shared through CommRecord's static
            // fields.
            if (!CommRecord.cacheLoaded) {
                CommRecord.cache = (Hashtable) RmsStorage.loadObject("commprofiles");
                CommRecord.cacheLoaded = true;
            }
            if (!record.profileLoaded) {
                // A missing table leaves profile null but still marks the lookup as done, so the
                // percent formulas are used from then on.
                if (CommRecord.cache != null) {
                    record.profile = (CommProfile) CommRecord.cache.get(new Integer(record.profileId));
                }
                record.profileLoaded = true;
            }
            if (record.profile != null) {
                return record.profile.calcCommission(amount, enroll);
            }
            if (enroll) {
                return CommProfile.calcFee(amount, record.percent, 0L);
            }
            return CommProfile.calcGross(amount, record.percent, 0L);
        }
        return 0L;
    }

    public final void onItemChanged(TextItem item) {
        int id;
        // Editing the paid amount takes the commission out of it: 1000 paid with a commission of
        // 30 sets the credited amount to 970 and setting 63 to 30.
        if ((id = item.getId()) == 54) {
            long amount = Settings.getInstance().getLong(id, 0L);
            long commission = computeCommission(amount, true);
            long net = amount - commission;
            Settings.getInstance().setObject(63, CurrencyFormat.formatGrouped(commission));
            this.creditedAmount.setAmount(net);
        } else if (id == 55) {
            long amount = Settings.getInstance().getLong(id, 0L);
            long commission = computeCommission(amount, false);
            long gross = amount + commission;
            Settings.getInstance().setObject(63, CurrencyFormat.formatGrouped(commission));
            this.paidAmount.setAmount(gross);
        }
    }
}
