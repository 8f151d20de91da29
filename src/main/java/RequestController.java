/*
 * Builds the requests this terminal client sends to the payment server and consumes the XML
 * replies. Public fetch and send methods build an XML tree under Session.buildClientRequest,
 * serialise it with Session.toXmlBytes and pass it to a Fetcher through sendRequest, which
 * normally shows a cancelable wait screen first. parseStream, the reply entry point, walks the
 * response element by element and hands each method element to a handler that either updates
 * settings and stored payments at once or collects rows into fields. replyEnded then persists
 * those collections and chooses the next screen. Fields such as loggingIn, targetAgent,
 * checkRequest, offlinePending, offlineRequest, quid and method carry state from a request to its
 * reply. Async server jobs for UI providers and payment reports are re-requested on a Timer, using
 * the job's quid, until the reply's status allows their rows to be read.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public final class RequestController implements ParseListener, FetchListener, SelectionListener, EventListener {
    /**
     * Assigned outside this class and never set here; every error path calls recent.touch with a
     * StatusMessage, so it must be set before any reply or fetch error arrives.
     */
    RecentList recent;
    /**
     * Highest news id seen so far; zero means no news has been received, and fetchNews then asks
     * for a date window instead.
     */
    private int lastNewsId = 0;
    /**
     * Receives every command this controller raises, both those forwarded from onSelect and the
     * numeric results of replies.
     */
    private SelectionListener listener;
    private String fromDate;
    private String toDate;
    private String providerFilter;
    /**
     * Non-null only between fetchAgentBalance and the balance reply; it makes setBalance write the
     * agent keys instead of the terminal keys.
     */
    private Agent targetAgent = null;
    /**
     * The wait screen most recently shown by showWaitScreen; onEvent repaints it, and the polling
     * task reads it through getWaitScreen.
     */
    private ItemListCanvas waitScreen;
    /**
     * True when an offline send was made with a wait screen and a check request. It makes
     * checkMethodResult, replyEnded and onError report the addOfflinePayment outcome on screen
     * instead of silently.
     */
    private boolean offlinePending;
    /**
     * The request whose provider, recipient and amount replyEnded shows in the offline summary;
     * set by sendOffline.
     */
    private PaymentRequest offlineRequest;
    /**
     * Kept by checkRequisites so that requisitesChecked can apply the server's answer to the same
     * request object.
     */
    private PaymentRequest checkRequest;
    /**
     * Collects result code rows as flat pairs (Integer code, then String text) until replyEnded
     * saves them under "errors" and clears the field.
     */
    private Vector errors;
    /**
     * These collections stay null until a reply adds rows. replyEnded saves each non-null one and
     * resets it to null, so every reply starts with empty collections.
     */
    private Hashtable commissionMap;
    private Vector agents;
    private Hashtable commProfiles;
    private Vector transactions;
    private Vector groups = null;
    private Vector puiList;
    private TransactionRecord[] transactionArray;
    /**
     * Name of the method element last checked in the current reply; parseStream resets it to null,
     * and checkMethodResult, checkAsyncStatus and replyEnded branch on it.
     */
    private String method;
    /**
     * Job id of the last async reply; addPollParams copies it into the next poll request.
     */
    private long quid;
    /**
     * Created for each poll by startPolling; onSelect cancels it when command 45 arrives.
     */
    private Timer timer;
    private Fetcher fetcher;
    /**
     * Set by command 45 and cleared whenever a new request starts; while it is set, startPolling
     * schedules nothing, so a cancelled async job stops being polled.
     */
    private boolean aborted;
    private boolean loggingIn = false;

    public RequestController(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Command 45 first stops polling: it sets aborted and cancels any timer. Every command, 45
     * included, is then passed on to the outer listener.
     */
    public final void onSelect(int commandId, Object param) {
        if (commandId == 45) {
            aborted = true;
            if (timer != null) {
                timer.cancel();
            }
        }
        listener.onSelect(commandId, param);
    }

    /**
     * The cancelable flag goes to WaitScreen.show; only cancelPayment passes false.
     */
    private void showWaitScreen(boolean cancelable) {
        waitScreen = WaitScreen.show(this, cancelable);
        Navigator.instance.setCurrent(waitScreen);
    }

    /**
     * A client is fetched from AppSettings for each request and takes this controller as its
     * listener. Clearing aborted here lets a new request poll again after an earlier cancel.
     */
    private void sendRequest(byte[] data, boolean showWaitScreen) {
        fetcher = AppSettings.getClient();
        fetcher.setListener(this);
        aborted = false;
        if (showWaitScreen) {
            showWaitScreen(true);
        }
        fetcher.send(data, null);
    }

    /**
     * Requests news. The first call asks for a 24-hour window starting now (24 * 60 * 60 * 1000 =
     * 86,400,000 ms added to the local time). Later calls ask only for ids from lastNewsId onward,
     * which addNews keeps raising.
     */
    public final void fetchNews() {
        XmlElement root = Session.buildClientRequest();
        XmlElement system = new XmlElement("system");
        XmlElement getNews = new XmlElement("getNews");
        if (lastNewsId == 0) {
            getNews.addTextChild("date-from", TimeUtil.formatTimestamp(TimeUtil.localTimeMillis()));
            getNews.addTextChild("date-to", TimeUtil.formatTimestamp(TimeUtil.localTimeMillis() + 24 * 60 * 60 * 1000L));
        } else {
            getNews.addTextChild("id-from", String.valueOf(lastNewsId));
        }
        system.addChild(getNews);
        root.addChild(system);
        byte[] data = Session.toXmlBytes(root);
        sendRequest(data, true);
    }

    /**
     * The agent rows come back through addAgent, and replyEnded saves them and raises commands 111
     * and then 2 when the "agents" store exists.
     */
    public final void fetchAgents() {
        XmlElement root = Session.buildClientRequest();
        XmlElement agents = new XmlElement("agents");
        agents.addChild(new XmlElement("getAgents"));
        root.addChild(agents);
        byte[] data = Session.toXmlBytes(root);
        sendRequest(data, true);
    }

    /**
     * Only the balance block is sent; its reply is handled by setBalance, which writes the
     * terminal keys as long as targetAgent is null.
     */
    public final void fetchBalance() {
        XmlElement root = Session.buildClientRequest();
        root.addChild(Session.buildBalanceRequest());
        byte[] data = Session.toXmlBytes(root);
        sendRequest(data, true);
    }

    /**
     * The sign is computed once and kept on the credentials for later logins.
     */
    public final void login(Credentials credentials) {
        if (credentials.sign == null) {
            credentials.sign = Encoder.encode(credentials.password);
        }
        Session.setCredentials(credentials.terminal, credentials.login, credentials.sign);
        XmlElement root = Session.buildClientRequest();
        root.addChild(Session.buildBalanceRequest());
        // loggingIn makes the next balance or top-level response report the login outcome through
        // command 24.
        loggingIn = true;
        byte[] data = Session.toXmlBytes(root);
        sendRequest(data, true);
    }

    /**
     * Clears aborted itself because requestProviders(false) is the start of a new async job, not a
     * poll.
     */
    public final void refreshProviders() {
        aborted = false;
        requestProviders(false);
    }

    /**
     * The first call sends the full reference-data bundle and starts the async UI provider job.
     * Calls with isRetry true, made by checkAsyncStatus, send only a getUIProviders poll for the
     * stored quid.
     */
    private void requestProviders(boolean isRetry) {
        XmlElement root = Session.buildClientRequest();
        if (!isRetry) {
            // One request asks for commissions, commission profiles, last ids, result codes,
            // groups and async UI providers, so a single reply fills every collection that
            // replyEnded saves.
            XmlElement terminals = root.createChild("terminals");
            terminals.createChild("getCommissions");
            terminals.createChild("getCommissionProfiles");
            terminals.createChild("getLastIds");
            XmlElement system = root.createChild("system");
            system.createChild("getResultCodes");
            XmlElement providers = root.createChild("providers");
            providers.createChild("getGroups");
            XmlElement getProviders = providers.createChild("getUIProviders");
            getProviders.setAttribute("mode", "async");

            byte[] data = Session.toXmlBytes(root);
            sendRequest(data, true);
        } else {
            // A poll carries no wait screen of its own; the poll request is built here, and
            // startPolling schedules it.
            XmlElement providers = root.createChild("providers");
            XmlElement getUIProviders = providers.createChild("getUIProviders");
            addPollParams(getUIProviders);
            startPolling(root);
        }
    }

    /**
     * Adds mode, quid and the row window start 1 to end 300 to a poll element, so the poll names
     * the job recorded by checkAsyncStatus.
     */
    private void addPollParams(XmlElement asyncRequest) {
        asyncRequest.setAttribute("mode", "async")
                .setAttribute("quid", String.valueOf(quid))
                .setAttribute("start", "1")
                .setAttribute("end", "300");
    }

    /**
     * The request is serialised before the aborted check, but a PollTask is scheduled only when
     * the user has not cancelled. The task gets a first delay of 100 ms and then runs every 100
     * ms.
     */
    private void startPolling(XmlElement root) {
        byte[] data = Session.toXmlBytes(root);
        if (!aborted) {
            timer = new Timer();
            timer.schedule(new PollTask(this, data), 100L, 100L);
        }
    }

    /**
     * The period is formatted once and kept in fields, because requestReport(false) reads
     * fromDate, toDate and providerFilter when it builds the request.
     */
    public final void fetchReport(TimeRange period) {
        fromDate = TimeUtil.formatTimestamp(period.start);
        toDate = TimeUtil.formatTimestamp(period.end);
        providerFilter = period.provider;
        aborted = false;
        requestReport(false);
    }

    /**
     * The first call sends the full async getPayments query for the terminal and period. Calls
     * with isRetry true carry only the poll attributes, so the server finds the period from the
     * quid.
     */
    private void requestReport(boolean isRetry) {
        XmlElement root = Session.buildClientRequest();
        if (!isRetry) {
            XmlElement reports = root.createChild("reports");
            XmlElement getPayments = reports.createChild("getPayments");
            getPayments.setAttribute("mode", "async");
            XmlElement terminal = getPayments.createChild("terminal");
            // Settings key 19 gives the terminal value sent in the terminal element.
            terminal.setText(Settings.getInstance().getString(19));
            // A null or empty provider filter leaves out the provider element, so the report is
            // not filtered by provider.
            if (providerFilter != null && providerFilter.length() > 0) {
                getPayments.createChild("provider").setText(providerFilter);
            }
            getPayments.createChild("date-from").setText(fromDate);
            getPayments.createChild("date-to").setText(toDate);

            byte[] data = Session.toXmlBytes(root);
            sendRequest(data, true);
        } else {
            XmlElement reports = root.createChild("reports");
            XmlElement getPayments = reports.createChild("getPayments");
            addPollParams(getPayments);
            startPolling(root);
        }
    }

    /**
     * targetAgent must be set before sending, because the getBalance reply is sent to setBalance,
     * which uses this field to pick the agent keys.
     */
    public final void fetchAgentBalance(Agent agent) {
        targetAgent = agent;
        XmlElement root = Session.buildClientRequest();
        XmlElement agents = root.createChild("agents");
        XmlElement getBalance = agents.createChild("getBalance");
        getBalance.addTextChild("target-agent", String.valueOf(agent.id));
        byte[] data = Session.toXmlBytes(root);
        sendRequest(data, true);
    }

    public final void sendTransfer(PaymentBase payment) {
        // Leaves the current screen before anything else, so a null payment, or one the store
        // refuses, only navigates back.
        Navigator.instance.goBack();
        // The payment goes into the store before it is sent, so fundsTransferred can later find it
        // by id. Nothing is sent if addPayment returns false.
        if (payment != null && PaymentStore.getInstance().addPayment(payment)) {
            XmlElement root = Session.buildClientRequest();
            XmlElement agents = new XmlElement("agents");
            XmlElement transferFunds = new XmlElement("transferFunds");
            transferFunds.addChild(payment.toXml(false));
            agents.addChild(transferFunds);
            root.addChild(agents);
            byte[] data = Session.toXmlBytes(root);
            sendRequest(data, true);
        }
    }

    /**
     * Cancels the payment selected in PaymentListScreen, using its creation time as the id.
     * paymentCancelled later marks that same selected payment.
     */
    public final void cancelPayment() {
        XmlElement root = Session.buildClientRequest();
        XmlElement providers = new XmlElement("providers");
        XmlElement cancelPayment = new XmlElement("cancelPayment");
        XmlElement payment = new XmlElement("payment");
        payment.setNumericAttribute("id", PaymentListScreen.selectedPayment.getCreatedAt());
        cancelPayment.addChild(payment);
        providers.addChild(cancelPayment);
        root.addChild(providers);
        byte[] data = Session.toXmlBytes(root);
        fetcher = AppSettings.getClient();
        fetcher.setListener(this);
        aborted = false;
        // Repeats sendRequest inline, except that the wait screen is shown with cancelable set to
        // false.
        showWaitScreen(false);
        fetcher.send(data, null);
    }

    /**
     * Nothing is sent and no navigation happens when there are no cancelable unsent payments.
     */
    public final void sendOffline(boolean showWaitScreen, PaymentRequest check) {
        // Builds the addOfflinePayment block first and returns early when it is null, before any
        // navigation or balance block.
        XmlElement providers = buildOfflineRequest();
        if (providers == null) {
            return;
        }
        // Only a send with a check request returns to the root screen first.
        if (check != null) {
            Navigator.instance.popToRoot();
        }
        XmlElement root = Session.buildClientRequest();
        // When string table entry 417 is 1, the balance query goes in the same request.
        if (StringTable.getIntById(417, 0) == 1) {
            root.addChild(Session.buildBalanceRequest());
        }
        root.addChild(providers);
        byte[] data = Session.toXmlBytes(root);
        // offlinePending holds the wait-screen flag during the send. Afterwards it stays true only
        // if a check is also given, so that replyEnded shows the summary for offlineRequest.
        // Example: showWaitScreen true with a null check ends with offlinePending false and
        // offlineRequest null.
        offlinePending = showWaitScreen;
        sendRequest(data, showWaitScreen);
        if (offlinePending) {
            offlinePending = check != null;
            offlineRequest = check;
        } else {
            offlineRequest = null;
        }
    }

    /**
     * Returns null when no unsent payment is cancelable, so callers never send an empty
     * addOfflinePayment.
     */
    private static XmlElement buildOfflineRequest() {
        // Only unsent payments for which isCancelable is true are added. sendPending sends the
        // others as transfers.
        PaymentStore store = PaymentStore.getInstance();
        PaymentBase[] payments = store.getUnsentPayments();
        if (payments.length == 0) {
            return null;
        }
        XmlElement providers = new XmlElement("providers");
        XmlElement addOfflinePayment = providers.createChild("addOfflinePayment");
        for (int i = 0; i < payments.length; i++) {
            PaymentBase payment = payments[i];
            if (payment.isCancelable()) {
                addOfflinePayment.addChild(payment.toXml(false));
            }
        }
        // All unsent payments can be non-cancelable, and then this element has no children, which
        // is why a second null return is needed after the loop.
        if (addOfflinePayment.isEmpty()) {
            return null;
        }
        return providers;
    }

    /**
     * Combines up to three blocks into one request: status queries for pending payments, the
     * addOfflinePayment block for cancelable unsent payments, and a transferFunds block for the
     * other unsent ones. The envelope, and the balance block when entry 418 is 1, is created only
     * when the first block appears. Nothing is sent when all three are empty.
     */
    public final void sendPending(boolean showWaitScreen) {
        PaymentStore store = PaymentStore.getInstance();
        PaymentBase[] payments = store.getPendingPayments();
        XmlElement balance = Session.buildBalanceRequest();
        XmlElement root = null;
        // Each pending payment is sent as its id element only; the statuses come back through
        // paymentStatusRead.
        if (payments.length != 0) {
            root = Session.buildClientRequest();
            if (StringTable.getIntById(418, 0) == 1) {
                root.addChild(balance);
            }
            XmlElement providers = root.createChild("providers");
            XmlElement getPaymentStatus = providers.createChild("getPaymentStatus");
            for (int i = 0; i < payments.length; i++) {
                getPaymentStatus.addChild(payments[i].toIdXml());
            }
        }

        // This local XmlElement is not the PaymentRequest field of the same name. It is reused
        // below for the agents block.
        XmlElement offlineRequest = buildOfflineRequest();
        if (offlineRequest != null) {
            // Creating the envelope on demand keeps the balance block to one copy, whichever block
            // comes first.
            if (root == null) {
                root = Session.buildClientRequest();
                if (StringTable.getIntById(418, 0) == 1) {
                    root.addChild(balance);
                }
            }
            root.addChild(offlineRequest);
        }

        // The store is read again here, so an unsent payment goes to exactly one of the two blocks
        // according to isCancelable.
        PaymentBase[] unsentPayments = store.getUnsentPayments();
        if (unsentPayments.length == 0) {
            offlineRequest = null;
        } else {
            offlineRequest = new XmlElement("agents");
            XmlElement transferFunds = offlineRequest.createChild("transferFunds");
            for (int i = 0; i < unsentPayments.length; i++) {
                PaymentBase payment = unsentPayments[i];
                // Non-cancelable unsent payments go out as transfers; cancelable ones were
                // already covered by buildOfflineRequest.
                if (!payment.isCancelable()) {
                    transferFunds.addChild(payment.toXml(false));
                }
            }
            if (transferFunds.isEmpty()) {
                offlineRequest = null;
            }
        }

        if (offlineRequest != null) {
            if (root == null) {
                root = Session.buildClientRequest();
                if (StringTable.getIntById(418, 0) == 1) {
                    root.addChild(balance);
                }
            }
            root.addChild(offlineRequest);
        }

        // With no pending, cancelable or transferable payments, nothing is sent and no wait screen
        // appears.
        if (root == null) {
            return;
        }

        byte[] data = Session.toXmlBytes(root);
        sendRequest(data, true);
    }

    /**
     * The request is stored before sending, and its toXml(true) form goes inside
     * checkPaymentRequisites. When string table entry 416 is 1, a balance block is appended after
     * the providers block.
     */
    public final void checkRequisites(PaymentRequest checkRequest) {
        this.checkRequest = checkRequest;
        XmlElement root = Session.buildClientRequest();
        XmlElement providers = root.createChild("providers");
        XmlElement checkPaymentRequisites = providers.createChild("checkPaymentRequisites");
        checkPaymentRequisites.addChild(checkRequest.toXml(true));
        if (StringTable.getIntById(416, 0) == 1) {
            root.addChild(Session.buildBalanceRequest());
        }
        byte[] data = Session.toXmlBytes(root);
        sendRequest(data, true);
    }

    /**
     * Decides whether rows of an async reply may be read now. True means read them. False means
     * either a poll was scheduled, for a status below 3, or an error screen was shown, for a
     * status above 3. Example: getPayments with status 1 calls requestReport(true) and returns
     * false, so parseStream sets pollPending.
     */
    public final boolean checkAsyncStatus(long quid, int status, int result) {
        // Status 0 with quid -1 is accepted at once, without storing the quid.
        if (status == 0 && quid == -1L) {
            return true;
        }
        // The quid is kept so the follow-up poll built by addPollParams refers to the same
        // server-side job.
        this.quid = quid;
        // Only getUIProviders and getPayments are polled. Any other method name returns true here.
        if ("getUIProviders".equals(method)) {
            if (status == 3) {
                return true;
            } else if (status < 3) {
                requestProviders(true);
                return false;
            }
            // Statuses above 3 show string 92 and return false, so parseStream skips the rows and
            // marks the poll as pending.
            Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(92)));
            return false;
        } else if ("getPayments".equals(method)) {
            if (status == 3) {
                return true;
            } else if (status < 3) {
                requestReport(true);
                return false;
            }
            Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(92)));
            return false;
        }
        return true;
    }

    /**
     * Returns whether a method element's own result is zero, and reports non-zero results: each is
     * recorded in recent, and then the method name picks the report. checkPaymentRequisites raises
     * command 61, addOfflinePayment shows string 107 only while offlinePending, and any other
     * method shows string 107 with the error text.
     */
    public final boolean checkMethodResult(String method, int result) {
        // loggingIn is cleared on the first checked element, so the login result is reported only
        // once.
        if (loggingIn) {
            loggingIn = false;
            // A zero result completes the login through command 24 with the result; any other
            // result shows string 106 followed by the error text instead.
            if (result == 0) {
                listener.onSelect(24, new Integer(result));
            } else {
                Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(106) +
                        Labels.errorText(result)));
            }
        }
        // Stored before the error branch, so both the branches here and later code such as
        // replyEnded see this element's name.
        this.method = method;
        if (result != 0) {
            recent.touch(new StatusMessage(result, Labels.errorText(result)));
            if ("checkPaymentRequisites".equals(this.method)) {
                listener.onSelect(61, null);
            } else if ("addOfflinePayment".equals(method)) {
                if (offlinePending) {
                    Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(107) +
                            Labels.errorText(result)));
                }
                // Clearing offlinePending after an offline failure stops replyEnded from showing
                // the success summary for the same reply.
                offlinePending = false;
            } else {
                Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(107) +
                        Labels.errorText(result)));
            }
        }
        if (result == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The three amounts are parsed and then formatted back with the currency suffix, string 175.
     * The usable amount is balance minus overdraft unless flag 419 selects the tree balance.
     * Example: b = 10000 and o = 2000 give u = 8000; with flag 419 set, u equals t.
     */
    public final void setBalance(String balance, String overdraft, String treeBalance) {
        long b = CurrencyFormat.parseAmount(balance);
        long o = CurrencyFormat.parseAmount(overdraft);
        long t = CurrencyFormat.parseAmount(treeBalance);
        Settings settings = Settings.getInstance();
        // With no agent target this is the terminal's own balance: keys 1005 to 1007 plus the
        // update time under 1008, saved before navigating back.
        if (targetAgent == null) {
            settings.setObject(1005,
                    CurrencyFormat.formatGrouped(b) + StringTable.getStringById(175));
            settings.setObject(1006,
                    CurrencyFormat.formatGrouped(o) + StringTable.getStringById(175));
            long u = b - o;
            // The flag replaces the computed difference, but the parsed tree balance is only used
            // when the flag is set.
            if (StringTable.getBooleanById(419, false)) {
                u = t;
            }
            settings.setObject(1007,
                    CurrencyFormat.formatGrouped(u) + StringTable.getStringById(175));
            settings.setLong(1008,
                    TimeUtil.currentTimeMillis());
            Settings.save();
            Navigator.instance.goBackIfChanged();
        } else {
            settings.setObject(1026,
                    CurrencyFormat.formatGrouped(b) + StringTable.getStringById(175));
            settings.setObject(1027,
                    CurrencyFormat.formatGrouped(o) + StringTable.getStringById(175));
            long u = b - o;
            if (StringTable.getBooleanById(419, false)) {
                u = t;
            }
            // The agent's available amount has a key of its own; 1007 stays the terminal's.
            settings.setObject(1028,
                    CurrencyFormat.formatGrouped(u) + StringTable.getStringById(175));
            Settings.save();
            // The agent is passed with command 180, then cleared, so a later terminal balance
            // reply does not write to the agent keys.
            listener.onSelect(180, targetAgent);
            targetAgent = null;
        }
    }

    /**
     * Each row adds two elements, so the saved vector alternates Integer code and String message.
     */
    public final void addResultCode(int code, String message) {
        if (errors == null) {
            errors = new Vector();
        }
        errors.addElement(new Integer(code));
        errors.addElement(message);
        if ("checkPaymentRequisites".equals(method)) {
            listener.onSelect(61, null);
        }
    }

    /**
     * checkRequest must already have been set by checkRequisites. extras stays null when the reply
     * carries no extras element.
     */
    public final void requisitesChecked(PaymentResponse payment, Hashtable extras) {
        checkRequest.applyResponse(payment);
        payment.params = extras;
        listener.onSelect(51, payment);
    }

    /**
     * Keyed by provider id, so a later row for the same provider replaces the earlier one.
     */
    public final void addCommission(CommRecord record) {
        if (commissionMap == null) {
            commissionMap = new Hashtable();
        }
        commissionMap.put(new Integer(record.providerId), record);
    }

    /**
     * Agents keep reply order, and duplicates are not merged.
     */
    public final void addAgent(Agent agent) {
        if (agents == null) {
            agents = new Vector();
        }
        agents.addElement(agent);
    }

    /**
     * Keyed by profile id, so a duplicate id keeps the last profile parsed.
     */
    public final void addProfile(CommProfile profile) {
        if (commProfiles == null) {
            commProfiles = new Hashtable();
        }
        commProfiles.put(new Integer(profile.id), profile);
    }

    /**
     * Rows keep reply order; replyEnded copies them into transactionArray for the report menu.
     */
    public final void addTransaction(TransactionRecord record) {
        if (transactions == null) {
            transactions = new Vector();
        }
        transactions.addElement(record);
    }

    /**
     * Stores the receipt number parsed from getLastId, which is -1 when the attribute is missing,
     * under settings key 1021.
     */
    public final void setLastReceiptNumber(int number) {
        Settings.getInstance().setInt(1021, number);
    }

    /**
     * The server's answer is applied to the stored payment with the same id, found through
     * findById, and command 50 is raised for each payment element.
     */
    public final void offlinePaymentAdded(PaymentResponse payment) {
        PaymentStore store = PaymentStore.getInstance();
        PaymentBase item = store.findById(payment.id);
        item.applyResponse(payment);
        listener.onSelect(50, null);
    }

    /**
     * Same update as offlinePaymentAdded, followed by one step back in navigation for each
     * transferred payment.
     */
    public final void fundsTransferred(PaymentResponse payment) {
        PaymentStore store = PaymentStore.getInstance();
        PaymentBase item = store.findById(payment.id);
        item.applyResponse(payment);
        listener.onSelect(50, null);
        Navigator.instance.goBack();
    }

    /**
     * Marks the payment chosen in PaymentListScreen, the one cancelPayment sent, then raises
     * command 50 and navigates back.
     */
    public final void paymentCancelled() {
        PaymentListScreen.selectedPayment.markCancelled();
        listener.onSelect(50, null);
        Navigator.instance.goBack();
    }

    /**
     * A non-zero top-level result ends the whole response: it is recorded, shown, and reported to
     * a pending login, which it ends.
     */
    public final boolean checkResult(int code) {
        // A failed envelope ends a pending login at once through command 24 with the failing code,
        // because no method element will be checked.
        if (loggingIn && code != 0) {
            loggingIn = false;
            listener.onSelect(24, new Integer(code));
        }
        // The error is recorded and string 93 is shown with its text. parseStream then skips the
        // whole body, because this returns false.
        if (code != 0) {
            recent.touch(new StatusMessage(code, Labels.errorText(code)));
            Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(93) + '\n' +
                    Labels.errorText(code)));
        }
        if (code == 0) {
            return true;
        }
        return false;
    }

    /**
     * Raises command 138 with the formatted date, a newline and the text after markup is stripped.
     */
    public final void addNews(int id, long date, String text) {
        // lastNewsId only grows, so the next fetchNews asks for rows from the highest news id seen
        // so far instead of a date range.
        if (lastNewsId < id) {
            lastNewsId = id;
        }
        // Strip markup tags from the news text
        StringBuffer filtered = new StringBuffer();
        boolean addChar = true;
        // A '<' is dropped, with everything up to its '>', only when a '>' follows it before the
        // next '<'; otherwise the '<' is kept as text. Example: "a<b>c" gives "ac", "1 < 2" keeps
        // its '<', and "x<y<b>" gives "x<y".
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '<') {
                int nextOpenPos = text.indexOf('<', i + 1);
                int closePos = text.indexOf('>', i);
                // With no next '<', nextOpenPos is -1, so only a missing '>' keeps the '<'.
                if (closePos == -1 || closePos >= nextOpenPos && nextOpenPos != -1) {
                    filtered.append('<');
                } else {
                    addChar = false;
                }
            } else if (text.charAt(i) == '>') {
                if (addChar) {
                    filtered.append('>');
                }
                addChar = true;
            } else if (addChar) {
                filtered.append(text.charAt(i));
            }
        }
        text = filtered.toString();
        listener.onSelect(138, TimeUtil.formatDateTime(date) + '\n' + text);
    }

    /**
     * Groups collect in reply order until replyEnded saves them under "groups" and invalidates
     * GroupMenu.
     */
    public final void addGroup(CategoryNode group) {
        if (groups == null) {
            groups = new Vector();
        }
        groups.addElement(group);
    }

    /**
     * Applies a getPaymentStatus row to the stored payment with the same id, then raises command
     * 50 for each row.
     */
    public final void paymentStatusRead(PaymentResponse payment) {
        PaymentStore store = PaymentStore.getInstance();
        PaymentBase item = store.findById(payment.id);
        item.applyResponse(payment);
        listener.onSelect(50, null);
    }

    /**
     * Each provider is saved at once in its own record, named "pui" plus its provider id. The menu
     * list holding a MenuLink for each one is saved only at replyEnded.
     */
    public final void addProvider(PaymentSession session) {
        RmsStorage.saveObject("pui" + session.providerId, session);
        if (puiList == null) {
            puiList = new Vector();
        }
        puiList.addElement(new MenuLink(session));
    }

    /**
     * Runs after every parse. It saves each collection the reply filled, clears it, and resets the
     * related caches. Then it picks the next screen or command from the last method name and
     * resets the status bar color to 0.
     */
    public final void replyEnded(boolean pollPending) {
        if (agents != null) {
            RmsStorage.saveObject("agents", agents);
            agents = null;
        }
        if (commissionMap != null) {
            RmsStorage.saveObject("commissions", commissionMap);
            commissionMap = null;
            // Commissions and profiles are reloaded from storage after a change: resetCommissions
            // and CommRecord.cacheLoaded false drop the in-memory copies.
            PaymentSession.resetCommissions();
        }
        if (commProfiles != null) {
            RmsStorage.saveObject("commprofiles", commProfiles);
            commProfiles = null;
            CommRecord.cacheLoaded = false;
        }
        if (puiList != null) {
            RmsStorage.saveObject("puilist", puiList);
            puiList = null;
            // Command 48 is raised only when the reply brought at least one provider.
            listener.onSelect(48, null);
        }
        if (groups != null) {
            RmsStorage.saveObject("groups", groups);
            GroupMenu.invalidateGroups();
            groups = null;
        }
        if (errors != null) {
            RmsStorage.saveObject("errors", errors);
            errors = null;
        }
        // While an async report is still being polled, the menu is not opened. A finished report
        // with no rows opens it with an empty array.
        if (!pollPending && "getPayments".equals(method)) {
            if (transactions != null) {
                transactionArray = new TransactionRecord[transactions.size()];
                transactions.copyInto(transactionArray);
                transactions = null;
                Navigator.instance.show(new CommandMenu(this, transactionArray));
            } else {
                Navigator.instance.show(new CommandMenu(this, new TransactionRecord[0]));
            }
        }
        // Branches on the name of the last method element in the reply, as set by
        // checkMethodResult.
        if ("getAgents".equals(method)) {
            listener.onSelect(111, null);
            if (RmsStorage.storeExists("agents")) {
                listener.onSelect(2, null);
            }
        } else if ("getPaymentStatus".equals(method)) {
            listener.onSelect(111, null);
            listener.onSelect(50, null);
        } else if ("addOfflinePayment".equals(method)) {
            if (offlinePending) {
                ItemListCanvas c = new ItemListCanvas(listener);
                c.header = new Bar(StringTable.getStringById(22));
                c.addItem(new ActionItem(Labels.command(
                        111),
                        null, listener));
                c.addItem(new WrappedText(StringTable.getStringById(112)));
                // Provider, recipient and amount lines are added only when sendOffline was given a
                // check request.
                if (offlineRequest != null) {
                    c.addItem(Labels.label(82));
                    c.addItem(new TextItem(Labels.providerName(offlineRequest.serviceId),
                            0));
                    c.addItem(Labels.label(59));
                    c.addItem(new TextItem(offlineRequest.recipientName,
                            0));
                    c.addItem(Labels.label(54));
                    c.addItem(new TextItem(CurrencyFormat.formatAmount(
                            offlineRequest.getAmountValue()) +
                            StringTable.getStringById(175), 0));
                }
                c.addItem(new WrappedText(StringTable.getStringById(113)));
                Navigator.instance.setCurrent(c);
            } else {
                listener.onSelect(111, null);
            }
        } else if ("getNews".equals(method)) {
            listener.onSelect(111, null);
        }
        StatusBar bar = StatusBar.getInstance();
        bar.colorIndex = 0;
    }

    /**
     * Maps codes 1, 3 and 4 to status codes -101, -103 and -104 in recent. Only codes 1 and 3
     * always show a screen. Any other code only turns the status bar to color 2.
     */
    public final void onError(int code, Exception ex) {
        switch (code) {
            case 1:
                recent.touch(new StatusMessage(-101, StringTable.getStringById(47) + '\n' + ex));
                Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(47) + '\n' + ex));
                break;
            case 3:
                recent.touch(new StatusMessage(-103, StringTable.getStringById(49) +
                        '\n' + ex));
                Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(49) +
                        '\n' + ex));
                break;
            case 4:
                recent.touch(new StatusMessage(-104, StringTable.getStringById(168) +
                        '\n' + ex));
                // For code 4, a screen appears only while an offline send with a check is pending.
                if (offlinePending) {
                    Navigator.instance.setCurrent(Labels.textForm(StringTable.getStringById(49) +
                            '\n' + ex));
                }
                break;
        }
        StatusBar bar = StatusBar.getInstance();
        bar.colorIndex = 2;
    }

    /**
     * Resets method and the shared pollPending flag, then reads the reply. The outer envelope
     * result is checked first, then each known method element inside it, and replyEnded runs once
     * at the end. Returns true once anything inside a response element was read.
     */
    public final boolean parseStream(InputStream inputStream) {
        System.out.println("onRecieve");
        method = null;
        XmlParser parser = new XmlParser(inputStream);
        parser.listener = this;
        // ReplyState.instance is created on first use and reused, so pollPending must be cleared
        // at the start of every parse.
        if (ReplyState.instance == null) {
            ReplyState.instance = new ReplyState();
        }
        ReplyState state = ReplyState.instance;
        boolean result = false;
        state.pollPending = false;
        while (parser.moreInside("response")) {
            result = true;
            if (parser.isStartTag("response")) {
                // A non-zero envelope result skips every method element, but the loop and
                // replyEnded still run.
                if (checkResult(parser.getIntAttribute("result", -1))) {
                    while (parser.moreInside("response")) {
                        if (parser.isStartTag("getBalance")) {
                            // Each handler first checks its element's own result. The rows are
                            // read only on success, and continue moves on to the next method
                            // element.
                            if (checkMethodResult("getBalance", parser.getIntAttribute("result", -1))) {
                                String balance = null;
                                String overdraft = null;
                                String treeBalance = null;
                                while (parser.moreInside("getBalance")) {
                                    if (parser.isStartTag("balance")) {
                                        balance = parser.getText();
                                    } else if (parser.isStartTag("overdraft")) {
                                        overdraft = parser.getText();
                                    } else if (parser.isStartTag("tree-balance")) {
                                        treeBalance = parser.getText();
                                    }
                                }
                                // Missing child elements leave their values null before
                                // parseAmount is called.
                                setBalance(balance, overdraft, treeBalance);
                            }
                            continue;
                        }
                        if (parser.isStartTag("getAgents")) {
                            if (checkMethodResult("getAgents", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getAgents")) {
                                    if (parser.isStartTag("row")) {
                                        // Missing attributes fall back to -1 for ids, as in the
                                        // other row handlers.
                                        Agent agent = new Agent(parser.getIntAttribute("agt_id",
                                                -1), parser.getAttributeValue("agt_name"));
                                        addAgent(agent);
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getCommissions")) {
                            if (checkMethodResult("getCommissions", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getCommissions")) {
                                    if (parser.isStartTag("row")) {
                                        // The fixed commission is parsed from fix-com with a scale
                                        // of 2.
                                        CommRecord record = new CommRecord(parser.getIntAttribute("prv-id",
                                                -1), parser.getIntAttribute("profile-id", -1),
                                                CurrencyFormat.parseScaled(parser.
                                                        getAttributeValue("fix-com"), 2));
                                        addCommission(record);
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getCommissionProfiles")) {
                            if (checkMethodResult("getCommissionProfiles", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getCommissionProfiles")) {
                                    if (parser.isStartTag("profile")) {
                                        CommProfile profile = new CommProfile(parser);
                                        addProfile(profile);
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getUIProviders")) {
                            if (checkMethodResult("getUIProviders", parser.getIntAttribute("result", -1))) {
                                // The async check comes after the method result, so a failed
                                // result never schedules a poll.
                                if (checkAsyncStatus(parser.getLongAttribute("quid", -1L),
                                        parser.getIntAttribute("status", -1),
                                        parser.getIntAttribute("result", -1))) {
                                    while (parser.moreInside("getUIProviders")) {
                                        if (parser.isStartTag("provider")) {
                                            addProvider(new PaymentSession(parser));
                                        }
                                    }
                                } else {
                                    // Marks that a poll is still pending, so replyEnded does not open
                                    // the report screen with an empty list yet.
                                    state.pollPending = true;
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("addOfflinePayment")) {
                            if (checkMethodResult("addOfflinePayment", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("addOfflinePayment")) {
                                    if (parser.isStartTag("payment")) {
                                        offlinePaymentAdded(new PaymentResponse(parser));
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("transferFunds")) {
                            if (checkMethodResult("transferFunds", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("transferFunds")) {
                                    if (parser.isStartTag("payment")) {
                                        fundsTransferred(new PaymentResponse(parser));
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("cancelPayment")) {
                            if (checkMethodResult("cancelPayment", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("cancelPayment")) {
                                    if (parser.isStartTag("payment")) {
                                        paymentCancelled();
                                    }
                                }
                            }
                            continue;
                        }
                        // Each payment element may hold an extras element whose attributes become
                        // the parameter table passed on with the payment.
                        if (parser.isStartTag("checkPaymentRequisites")) {
                            if (checkMethodResult("checkPaymentRequisites", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("checkPaymentRequisites")) {
                                    if (parser.isStartTag("payment")) {
                                        PaymentResponse payment = new PaymentResponse(parser);
                                        Hashtable params = null;
                                        while (parser.moreInside("payment")) {
                                            if (parser.isStartTag("extras")) {
                                                params = new Hashtable();
                                                int count = parser.attributeCount;
                                                for (int i = 0; i < count; i++) {
                                                    String name = parser.getAttributeAt(i, false);
                                                    // The AUTH_HOST attribute is left out of the table;
                                                    // every other attribute name is copied with its
                                                    // value.
                                                    if (!"AUTH_HOST".equals(name)) {
                                                        params.put(name, parser.getAttributeAt(i, true));
                                                    }
                                                }
                                            }
                                        }
                                        requisitesChecked(payment, params);
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getPaymentStatus")) {
                            if (checkMethodResult("getPaymentStatus", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getPaymentStatus")) {
                                    if (parser.isStartTag("payment")) {
                                        paymentStatusRead(new PaymentResponse(parser));
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getLastId")) {
                            if (checkMethodResult("getLastId", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getLastId")) {
                                    if (parser.isStartTag("last-payment")) {
                                        parser.getLongAttribute("id", -1L);
                                        int number = parser.getIntAttribute("receipt-number", -1);
                                        setLastReceiptNumber(number);
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getPayments")) {
                            if (checkMethodResult("getPayments", parser.getIntAttribute("result", -1))) {
                                if (checkAsyncStatus(parser.getLongAttribute("quid", -1L),
                                        parser.getIntAttribute("status", -1),
                                        parser.getIntAttribute("result", -1))) {
                                    while (parser.moreInside("getPayments")) {
                                        if (parser.isStartTag("row")) {
                                            TransactionRecord record = new TransactionRecord(parser);
                                            addTransaction(record);
                                        }
                                    }
                                } else {
                                    // Same pending mark as for UI providers; replyEnded then does
                                    // not build the report menu.
                                    state.pollPending = true;
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getResultCodes")) {
                            if (checkMethodResult("getResultCodes", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getResultCodes")) {
                                    if (parser.isStartTag("row")) {
                                        addResultCode(parser.getIntAttribute("err_id", -1),
                                                parser.getAttributeValue("err_text"));
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getNews")) {
                            if (checkMethodResult("getNews", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getNews")) {
                                    if (parser.isStartTag("row")) {
                                        // A row without news_id passes 0, which never raises
                                        // lastNewsId. Anons and text are joined with a newline
                                        // before markup is stripped.
                                        addNews(parser.getIntAttribute("news_id", 0),
                                                TimeUtil.parseTimestamp(parser.getAttributeValue("news_date")),
                                                parser.getAttributeValue("news_anons") + "\n" +
                                                        parser.getAttributeValue("news_text"));
                                    }
                                }
                            }
                            continue;
                        }
                        if (parser.isStartTag("getGroups")) {
                            if (checkMethodResult("getGroups", parser.getIntAttribute("result", -1))) {
                                while (parser.moreInside("getGroups")) {
                                    if (parser.isStartTag("group")) {
                                        CategoryNode group = new CategoryNode(parser);
                                        addGroup(group);
                                    }
                                }
                            }
                            continue;
                        }
                    }
                }
            }
        }
        // state.pollPending is true only when an async request was deferred; replyEnded then skips
        // showing the report.
        replyEnded(state.pollPending);
        // False means the stream held nothing inside a response element; replyEnded has still run
        // by this point.
        return result;
    }

    /**
     * Repaints the wait screen, if one is shown, on each event.
     */
    public final void onEvent() {
        // Does nothing until showWaitScreen has run at least once.
        if (waitScreen != null) {
            waitScreen.repaint();
        }
    }

    // Accessors used by the polling task
    static ItemListCanvas getWaitScreen(RequestController owner) {
        return owner.waitScreen;
    }

    static Timer getTimer(RequestController owner) {
        return owner.timer;
    }

    static Fetcher getFetcher(RequestController owner) {
        return owner.fetcher;
    }
}
