import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * Drives one provider's multi-page payment form: builds each page screen, tracks page history on
 * callStack, and computes commission between the gross and net amount fields.
 */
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
    private Stack callStack = new Stack();
    private int currentPageIndex = -1;
    private Page currentPage;
    private SelectionListener listener;
    private PaymentRequest payment;
    private static Hashtable commissions;
    private static boolean commissionsLoaded = false;
    private AmountInput startMarker;
    private AmountInput endMarker;
    private long lockedAmount;
    private boolean lastPage = false;
    private ItemListCanvas firstScreen;
    private LimitsForm limits;
    private Hashtable extraParams = new Hashtable();
    private CommRecord providerCommission;

    public final int getProviderId() {
        return this.providerId;
    }

    public final String getShortName() {
        return this.shortName;
    }

    /**
     * Reads provider attributes, then the nested pages and constParams blocks; page order in the
     * vector is document order, and buildPageScreen indexes into it.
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
        Labels.sort(this.pages);
    }

    private PaymentRequest getPayment() {
        if (this.payment == null) {
            this.payment = new PaymentRequest(this.providerId);
        }
        return this.payment;
    }

    public static void resetCommissions() {
        commissionsLoaded = false;
    }

    /**
     * The commission table is loaded from storage once per process until resetCommissions clears
     * the flag; start assumes that load returned a table, since commissions.get is called on it
     * directly.
     */
    public final void start(SelectionListener selectionListener, LimitsForm limitsForm) {
        if (!commissionsLoaded) {
            commissions = (Hashtable) RmsStorage.loadObject("commissions");
            commissionsLoaded = true;
        }
        this.firstScreen = null;
        this.limits = limitsForm;
        this.listener = selectionListener;
        this.providerCommission = (CommRecord) commissions.get(new Integer(this.providerId));
        Settings settings = Settings.getInstance();
        settings.remove(1018);
        settings.remove(54);
        // Commission for a zero amount seeds fields 63 and 55, so the summary shows a value before
        // the user types anything.
        long commission = computeCommission(0L, true);
        settings.setObject(63, new StringBuffer().append(CurrencyFormat.formatGrouped(commission)).append(StringTable.getStringById(175)).toString());
        settings.setObject(55, new StringBuffer().append(CurrencyFormat.formatGrouped(-commission)).append(StringTable.getStringById(175)).toString());
        settings.remove(56);
        settings.setObject(82, this.shortName);
        // A new session starts with empty page history so Back cannot return into a previous run.
        this.callStack.removeAllElements();
        Navigator.instance.show(buildPageScreen(0));
    }

    /**
     * Builds the screen for pageIndex, makes it the current page, and pushes the index onto
     * callStack; every caller must show the returned screen, or the stack and the navigator
     * history drift apart.
     */
    private ItemListCanvas buildPageScreen(int pageIndex) {
        ItemListCanvas screen = new ItemListCanvas(this);
        if (this.firstScreen == null) {
            this.firstScreen = screen;
        }
        Bar header = new Bar(this.shortName);
        ItemListCanvas screenAlias = screen;
        screen.header = header;
        Vector pageList = this.pages;
        this.currentPageIndex = pageIndex;
        this.currentPage = (Page) pageList.elementAt(pageIndex);
        Page page = this.currentPage;
        int key = 60;
        PaymentSession session = this;
        Page page1 = page;
        page.session = session;
        page1.sessionKey = 60;
        this.currentPage.render(screen, this.extraParams);
        // hidden becomes 1 when this page or any later one has getNextPage() == -1.
        int hidden = 0;
        for (int j = this.currentPageIndex; j < this.pages.size(); j++) {
            hidden |= ((Page) this.pages.elementAt(j)).getNextPage() == -1 ? 1 : 0;
        }
        // The three steps settle lastPage: it may become true when no later page ends the flow
        // with -1 and the page has no navigation, is cleared unless this is the final page in the
        // vector, and is always set when the page itself reports next page -1. Once true, it stays
        // true for the rest of the session.
        this.lastPage |= (hidden == 0) && !this.currentPage.hasNavigation();
        this.lastPage &= this.currentPageIndex == this.pages.size() - 1;
        this.lastPage |= this.currentPage.getNextPage() == -1;
        // The final page gets the amount fields: 54 is the amount with commission, 55 the amount
        // without, 56 a free text.
        if (this.lastPage) {
            ItemListCanvas screen2 = screen;
            PaymentSession session1 = this;
            screen2.addItem(Labels.label(54));
            session1.startMarker = new AmountInput(54);
            // With no amount locked by a selected saved choice, both fields are editable and
            // report edits back to onItemChanged.
            if (session1.lockedAmount == 0L) {
                AmountInput startMarker1 = session1.startMarker;
                PaymentSession session2 = session1;
                AmountInput marker = startMarker1;
                startMarker1.changeListener = session2;
                screen2.addItem(session1.startMarker);
            } else {
                // A locked amount is shown read-only with its commission added. For example, a
                // locked 1000 with a commission of 30 shows 1030.
                screen2.addItem(new TextItem(CurrencyFormat.formatAmount(session1.lockedAmount + session1.computeCommission(session1.lockedAmount, false)), 0));
            }
            screen2.addItem(Labels.label(55));
            session1.endMarker = new AmountInput(55);
            if (session1.lockedAmount == 0L) {
                AmountInput endMarker1 = session1.endMarker;
                PaymentSession session2 = session1;
                AmountInput marker = endMarker1;
                endMarker1.changeListener = session2;
                screen2.addItem(session1.endMarker);
            } else {
                screen2.addItem(new TextItem(CurrencyFormat.formatAmount(session1.lockedAmount), 0));
                // endMarker still receives the locked amount, because action 64 and the limit
                // checks read it from there; the amount with commission and the commission follow
                // from it as after an edit.
                session1.endMarker.setAmount(session1.lockedAmount);
                onItemChanged(session1.endMarker);
            }
            if (session1.lockedAmount != 0L) {
                screen2.addItem(Labels.label(63));
                int labelKey = 63;
                screen2.addItem(new ResourceLabel(63, 0, "", ""));
            }
            screen2.addItem(Labels.label(56));
            screen2.addItem(new TextInput(56, false));
        }
        Page page2;
        if (!(page2 = this.currentPage).hasButton) {
            screen.addItem(new ActionItem(Labels.command(60), Labels.okCommand(), this));
        } else {
            screen.addItem(new ActionItem(null, Labels.okCommand(), this));
        }
        this.callStack.push(new Integer(this.currentPageIndex));
        return screen;
    }

    /**
     * Looks pages up by pageId, not by position; an unknown id means the provider configuration is
     * broken, so this throws rather than leaving the flow on a stale page.
     */
    private void gotoPage(int targetId) {
        for (int j = 0; j < this.pages.size(); j++) {
            Page candidate;
            if ((candidate = (Page) this.pages.elementAt(j)).pageId == targetId) {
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
            Object dataValue = data;
            PaymentSession session = this;
            Page page = this.currentPage;
            PaymentRequest request = session.getPayment();
            Page page1 = page;
            for (int i1 = 0; i1 < page1.controls.size(); i1++) {
                Control control = (Control) page1.controls.elementAt(i1);
                // Only a text input named "account" fills recipient and account; useLimits is true
                // only when its mask reports the value valid.
                if (Control.TYPE_TEXT_INPUT == control.getType() && "account".equals(control.getName())) {
                    MaskedInputControl maskedControl = (MaskedInputControl) control;
                    MaskedInputControl maskedControl1 = maskedControl;
                    String accountValue = maskedControl.maskValue == null ? "" : ((maskedControl1.strip) ? maskedControl1.maskValue.getInputText() : maskedControl1.getValue());
                    String rawValue = maskedControl.getValue();
                    boolean useLimitsFlag = maskedControl.maskValue == null ? false : maskedControl.maskValue.isValidValue();
                    String recipient = rawValue;
                    String account = accountValue;
                    PaymentRequest request1 = request;
                    request1.recipientName = recipient;
                    request1.accountNumber = account;
                    request1.useLimits = useLimitsFlag;
                } else if (Control.TYPE_DISP_COMBOBOX == control.getType()) {
                    ComboBoxControl group = (ComboBoxControl) control;
                    int j = 0;
                    while (true) {
                        long timestampValue;
                        if (j < group.items.size()) {
                            SavedChoice choice = (SavedChoice) group.items.elementAt(j);
                            ListItem item = choice;
                            if (!choice.isSelected()) {
                                j++;
                                continue;
                            }
                            Locator locator;
                            timestampValue = (locator = (Locator) item.data).timestamp;
                        } else {
                            timestampValue = 0L;
                        }
                        page1.stamp = timestampValue;
                        // The amount is locked by this page's choice alone, and not by one made
                        // before going back.
                        this.lockedAmount = timestampValue;
                        break;
                    }
                }
                request.addExtras(control.getAttributes());
            }
            Page page2;
            long stampValue;
            if ((stampValue = (page2 = session.currentPage).stamp) > 0L) {
                session.lockedAmount = stampValue;
            }
            Hashtable values = (Hashtable) dataValue;
            Page page3;
            // Pages without useOnline move on locally; online pages are passed to the listener as
            // action 27 and continue when action 51 arrives.
            if (!(page3 = session.currentPage).useOnline) {
                advance();
                return;
            }
            session.getPayment().addExtras(values);
            session.listener.onSelect(27, session.getPayment());
        } else {
            // The first pop discards this page's own entry and the second gives the previous page
            // index, which is rebuilt after leaving its old screen. If the history has only this
            // page, the first goBack still runs and nothing more happens. If going back or the
            // first pop fails, the action is passed to the outer listener.
            if (action == 6) {
                try {
                    PaymentSession session = this;
                    Navigator.instance.goBack();
                    session.callStack.pop();
                    try {
                        Object o3 = session.callStack.pop();
                        Navigator.instance.goBack();
                        // Integer.hashCode returns the wrapped int, so this is the stored page
                        // index.
                        Navigator.instance.show(session.buildPageScreen(o3.hashCode()));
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
                AmountInput startMarker;
                AmountEditState startState;
                AmountInput endMarker;
                AmountEditState endState;
                // The amount with commission goes to amountFrom and the amount without goes to
                // amount.
                getPayment().setAmounts((startState = (startMarker = this.startMarker).amount).amount, (endState = (endMarker = this.endMarker).amount).amount);
                getPayment().comment = Settings.getInstance().getString(56);
                if (PaymentStore.getInstance().addPayment(getPayment())) {
                    this.listener.onSelect(action, getPayment());
                    return;
                }
                // When the store rejects the payment, it is dropped and the UI returns to the
                // root, so the next attempt builds a new request.
                this.payment = null;
                Navigator.instance.popToRoot();
                return;
            }
            if (action == 51) {
                PaymentResponse response = (PaymentResponse) data;
                PaymentSession session = this;
                if (response.params != null) {
                    session.extraParams.clear();
                    Enumeration keys = response.params.keys();
                    Enumeration values = response.params.elements();
                    Hashtable extras = new Hashtable();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = (String) values.nextElement();
                        // The host keys are never kept in page parameters; only keys prefixed with
                        // _extra_ also go into the request extras.
                        if (!(key.equals("AUTH_HOST") || key.equals("PARSER_HOST"))) {
                            session.extraParams.put(key, value);
                            if (key.startsWith("_extra_")) {
                                extras.put(key, value);
                            }
                        }
                    }
                    session.getPayment().addExtras(extras);
                }
                // Statuses 1 and 3 continue the flow; any other status returns to the first page,
                // or to the page's failPage when one is set.
                if (response.status == 3 || response.status == 1) {
                    session.advance();
                    return;
                }
                Page page;
                // Without a failPage the form restarts from page 0, and the error message replaces
                // that new screen at the top of the navigator history, so Back from the message
                // leaves the form.
                if ((page = session.currentPage).failPage == 0) {
                    session.callStack.removeAllElements();
                    Navigator.instance.popTo(session.firstScreen);
                    Navigator.instance.show(session.buildPageScreen(0));
                    Navigator navigator = Navigator.instance;
                    ItemListCanvas message = Labels.textForm(new StringBuffer().append(StringTable.getStringById(191)).append("\n").append(Labels.errorText(response.result)).toString());
                    Navigator navigatorAlias = navigator;
                    if (navigator.history.size() != 0) {
                        Object top = navigatorAlias.history.peek();
                        navigatorAlias.history.setElementAt(message, navigatorAlias.history.size() - 1);
                        if (top == navigatorAlias.current) {
                            navigatorAlias.setCurrent(message);
                        }
                    } else {
                        navigatorAlias.show(message);
                    }
                } else {
                    Navigator.instance.goBack();
                    try {
                        session.callStack.pop();
                    } catch (Exception e) {
                    }
                    Page failedPage;
                    // The request extras are cleared after jumping, so data sent for the failed
                    // page is not sent again.
                    session.gotoPage((failedPage = session.currentPage).failPage);
                    PaymentRequest request;
                    (request = session.getPayment()).extras.clear();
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
        if (this.currentPage.getNextPage() <= 0) {
            if (this.lastPage) {
                PaymentSession session = this;
                PaymentRequest request;
                if ((request = session.getPayment()).useLimits) {
                    LimitsForm limitsMenu = session.limits;
                    AmountInput endScreen;
                    AmountEditState endState;
                    long amount = (endState = (endScreen = session.endMarker).amount).amount;
                    LimitsForm lm = limitsMenu;
                    AmountInput threshold1;
                    AmountEditState threshold1State;
                    int branch;
                    // Branches compare the net amount with the limit menu's thresholds: below 1
                    // gives 3, below 2 gives 1, and a threshold of zero disables the checks at 3
                    // and 4. Branch 0 is the summary screen.
                    if (amount < (threshold1State = (threshold1 = lm.threshold1).amount).amount) {
                        branch = 3;
                    } else {
                        AmountInput threshold2;
                        AmountEditState threshold2State;
                        if (amount < (threshold2State = (threshold2 = lm.threshold2).amount).amount) {
                            branch = 1;
                        } else {
                            AmountInput threshold3;
                            AmountEditState threshold3State;
                            AmountInput threshold3b;
                            AmountEditState threshold3State2;
                            if (amount > (threshold3State = (threshold3 = lm.threshold3).amount).amount || (threshold3State2 = (threshold3b = lm.threshold3).amount).amount == 0L) {
                                AmountInput threshold4;
                                AmountEditState threshold4State;
                                AmountInput threshold4b;
                                AmountEditState threshold4State2;
                                if (amount <= (threshold4State = (threshold4 = lm.threshold4).amount).amount && (threshold4State2 = (threshold4b = lm.threshold4).amount).amount != 0L && threshold3State.amount != 0L) {
                                    branch = 2;
                                } else {
                                    AmountInput threshold4c;
                                    AmountEditState threshold4State3;
                                    AmountInput threshold4d;
                                    AmountEditState threshold4State4;
                                    if (amount > (threshold4State3 = (threshold4c = lm.threshold4).amount).amount && (threshold4State4 = (threshold4d = lm.threshold4).amount).amount != 0L) {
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
                    int choice = branch;
                    switch (branch) {
                        case 0: {
                            showSummary();
                            return;
                        }
                        case 1: {
                            Navigator.instance.setCurrent(Labels.formWithButton(StringTable.getStringById(152), StringTable.getStringById(151), 151, session));
                            return;
                        }
                        case 2: {
                            Navigator.instance.setCurrent(Labels.formWithButton(StringTable.getStringById(153), StringTable.getStringById(151), 151, session));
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
                // Also reached when limits are not in use; only branches 0 to 4 return early.
                Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(65)));
                return;
            }
            this.currentPageIndex++;
            Navigator.instance.show(buildPageScreen(this.currentPageIndex));
            return;
        }
        gotoPage(this.currentPage.getNextPage());
    }

    /**
     * The summary of the payment with its confirm action (64): limit branch 0, and action 151 from
     * the warnings of branches 1 and 2.
     */
    private void showSummary() {
        PaymentSession session1 = this;
        ItemListCanvas screen = new ItemListCanvas(session1);
        ItemListCanvas screen1 = screen;
        Bar header = new Bar(StringTable.getStringById(190));
        ItemListCanvas screen2 = screen;
        screen.header = header;
        Settings settings = Settings.getInstance();
        LabelValueItem.addText(screen1, 82, settings.getString(82));
        PaymentRequest request1;
        LabelValueItem.addText(screen1, 59, (request1 = session1.getPayment()).recipientName);
        AmountInput startMarker;
        LabelValueItem.addText(screen1, 54, new StringBuffer().append((startMarker = session1.startMarker).amount.getText()).append(StringTable.getStringById(175)).toString());
        LabelValueItem.addText(screen1, 63, new StringBuffer().append(settings.getString(63)).append(StringTable.getStringById(175)).toString());
        AmountInput endScreen2;
        LabelValueItem.addText(screen1, 55, new StringBuffer().append((endScreen2 = session1.endMarker).amount.getText()).append(StringTable.getStringById(175)).toString());
        String text;
        if ((text = settings.getString(56)) != null && text.length() > 0) {
            LabelValueItem.addText(screen1, 56, text);
        }
        int hasError = 0;
        AmountInput endScreen3;
        AmountEditState endState2;
        if ((endState2 = (endScreen3 = session1.endMarker).amount).amount <= 0L) {
            screen1.addItem(new WrappedText(StringTable.getStringById(109)));
            hasError = 1;
        }
        int limit;
        // The configurable ceiling, 15000 by default, is in whole units and is
        // scaled to minor units. The check uses the amount with commission,
        // and any error removes the confirm action.
        int maxAmount = (int) ((limit = StringTable.getIntById(399, 15000)) * CurrencyFormat.scale());
        AmountInput startScreen2;
        AmountEditState startState;
        if ((startState = (startScreen2 = session1.startMarker).amount).amount > maxAmount) {
            screen1.addItem(new WrappedText(new StringBuffer().append(StringTable.getStringById(250)).append(CurrencyFormat.formatGrouped(maxAmount)).toString()));
            hasError = 1;
        }
        screen1.addItem(new ActionItem(hasError != 0 ? null : Labels.command(64), Labels.okCommand(), session1));
        Navigator.instance.show(screen1);
    }

    /**
     * Copies entries only when both tables exist; on a duplicate key the source value replaces the
     * target value.
     */
    public static void copyInto(Hashtable target, Hashtable source) {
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

    /**
     * Returns the bytes written: 1 tag byte plus two 4-byte ints gives 9, plus each serialized
     * field; with a null stream it only measures. read expects the fields in this order, without
     * the tag byte.
     */
    public final int write(DataOutputStream stream) throws IOException {
        if (stream != null) {
            stream.writeByte(43);
            stream.writeInt(this.providerId);
            stream.writeInt(this.groupId);
        }
        int size;
        int size1;
        int size2;
        int size3;
        int size4;
        int size5;
        int size6;
        int size7;
        return size7 = (size6 = (size5 = (size4 = (size3 = (size2 = (size1 = (size = 9 + Serializer.writeObject(stream, this.taxId)) + Serializer.writeObject(stream, this.legalName)) + Serializer.writeObject(stream, this.receiptName)) + Serializer.writeObject(stream, this.shortName)) + Serializer.writeObject(stream, this.supportPhone)) + Serializer.writeObject(stream, this.tag)) + Serializer.writeObject(stream, this.pages)) + Serializer.writeObject(stream, this.params);
    }

    public final void read(DataInputStream stream) throws IOException {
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
            CommRecord profile = this.providerCommission;
            boolean flag = enroll;
            long amountCopy = amount;
            CommRecord record = profile;
            CommRecord record1 = profile;
            if (!CommRecord.cacheLoaded) {
                CommRecord.cache = (Hashtable) RmsStorage.loadObject("commprofiles");
                CommRecord.cacheLoaded = true;
            }
            if (!record1.profileLoaded) {
                if (CommRecord.cache != null) {
                    record1.profile = (CommProfile) CommRecord.cache.get(new Integer(record1.profileId));
                }
                record1.profileLoaded = true;
            }
            if (record.profile != null) {
                return record.profile.calcCommission(amountCopy, flag);
            }
            if (flag) {
                return CommProfile.calcFee(amountCopy, record.percent, 0L);
            }
            return CommProfile.calcGross(amountCopy, record.percent, 0L);
        }
        return 0L;
    }

    /**
     * Editing one amount field recomputes the other: gross 54 sets net = gross - fee, and net 55
     * sets gross = net + fee, with the commission shown in 63.
     */
    public final void onItemChanged(TextItem item) {
        int id;
        if ((id = item.getId()) == 54) {
            long amount = Settings.getInstance().getLong(id, 0L);
            long commission = computeCommission(amount, true);
            long net = amount - commission;
            Settings.getInstance().setObject(63, CurrencyFormat.formatGrouped(commission));
            this.endMarker.setAmount(net);
        } else if (id == 55) {
            long amount = Settings.getInstance().getLong(id, 0L);
            long commission = computeCommission(amount, false);
            long gross = amount + commission;
            Settings.getInstance().setObject(63, CurrencyFormat.formatGrouped(commission));
            this.startMarker.setAmount(gross);
        }
    }
}
