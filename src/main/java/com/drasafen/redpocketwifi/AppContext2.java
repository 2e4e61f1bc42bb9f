/*
 * The Application subclass that builds every long-lived part of the app once, in onCreate, and
 * hands each out through a getter. Parts receive either this object or the settings store, so
 * construction order matters: settings first, then the parts built on them, then the database,
 * server connection and action handling, and last the scan recorder that resumes recording. Before
 * onCreate has run, every getter returns null.
 */
package com.drasafen.redpocketwifi;

import android.app.Application;
import android.content.Context;

/**
 * The application: the single context of the app. It creates each part once, at start, and hands
 * it out through one getter per part.
 */
public class AppContext2 extends Application {
    /**
     * Set in onCreate; the static getters return null until then.
     */
    private static AppContext2 instance = null;

    private SettingsStore settings = null;
    private Parameters parameters = null;
    private ResourceStrings strings = null;
    private AppState appState = null;
    private ErrorReporter errorReporter = null;
    private DatabaseHelper database = null;
    private ApiClient serverConnection = null;
    private ActionHandler actionHandler = null;
    private GcmManager gcmManager = null;
    private Locator locator = null;
    private CellMonitor cellMonitor = null;
    private WifiScanner wifiScanner = null;
    private Barometer barometer = null;
    private DeviceInfo deviceInfo = null;
    private Connectivity connectivity = null;
    private ScanCache scanCache = null;
    private BssidFormatter formatter = null;
    private ScanRecorder scanState = null;
    private BxApproval approval = null;
    private SyncManager syncManager = null;
    private ServerStatus serverStatus = null;
    private Account account = null;
    private Diagnostics diagnostics = null;
    private Limits limits = null;
    private Tunnel tunnel = null;
    private ClientMode clientMode = null;
    private RegionFilter regionFilter = null;
    private Options options = null;
    private ServiceManager serviceManager = null;
    private ReceiverState receiverState = null;

    public static AppContext2 getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any part is built, so constructors that call getInstance or getContext,
        // such as BuildInfo's lookups, already see this object.
        instance = this;
        // Parameters, Account, Diagnostics, Limits, ClientMode and Options all read the settings
        // store, so it has to be created before them.
        settings = new SettingsStore(this);
        parameters = new Parameters(settings);
        // The ServerClock is built for its constructor's effect only; no reference to it is kept.
        new ServerClock(this);
        strings = new ResourceStrings(this);
        appState = new AppState();
        // Registering the callbacks here lets AppState count every activity from the app's start.
        registerActivityLifecycleCallbacks(appState);
        errorReporter = new ErrorReporter(this);
        account = new Account(settings);
        diagnostics = new Diagnostics(settings);
        limits = new Limits(settings);
        clientMode = new ClientMode(settings);
        options = new Options(settings);
        serverStatus = new ServerStatus();
        formatter = new BssidFormatter();
        deviceInfo = new DeviceInfo(this);
        connectivity = new Connectivity(this);
        locator = new Locator(this);
        cellMonitor = new CellMonitor(this);
        wifiScanner = new WifiScanner(this);
        barometer = new Barometer(this);
        scanCache = new ScanCache(this);
        regionFilter = new RegionFilter(this);
        tunnel = new Tunnel(this);
        // The table getters below delegate to this helper, so they need it to exist.
        database = new DatabaseHelper(this);
        serverConnection = new ApiClient(this);
        actionHandler = new ActionHandler(this);
        // One handler instance serves both pass commands. Registration happens before any action
        // can be run, since enqueue and processPending come through parts built later.
        PassCommandHandler passHandler = new PassCommandHandler(this);
        actionHandler.register("addpass", passHandler);
        actionHandler.register("removepass", passHandler);
        gcmManager = new GcmManager(this);
        approval = new BxApproval(this);
        syncManager = new SyncManager(this);
        serviceManager = new ServiceManager(this);
        receiverState = new ReceiverState(this);
        // Created last, so the parts it may use already exist. loadSettings runs before
        // resumeScanRecording so that recording resumes with the saved settings.
        scanState = new ScanRecorder(this);
        scanState.loadSettings();
        scanState.resumeScanRecording();
        Logger.log("App started: " + BuildInfo.getBuildString());
    }

    /**
     * A table's read failed: the error goes to the error reporter.
     */
    public void onDatabaseError(String tableTitle) {
        // Called by tables such as ActionTable after a read error, with the table's display name.
        Logger.report("Database error in " + tableTitle, false, 2, "Database");
    }

    /**
     * After a transfer the counters written to settings are saved.
     */
    public void onDataTransferred() {
        // Saving here writes the settings store's current values.
        settings.save();
    }

    /**
     * Called when the internet's reachability was checked: once it is reachable the server is
     * contacted.
     */
    public void refreshStatus() {
        // Reads the reachability that ServerStatus already holds; this method does not check the
        // network itself.
        Logger.log("Internet " + (serverStatus.isInternetReachable() ? "reachable" : "not reachable"));
        if (serverStatus.isInternetReachable())
            syncManager.requestSync(false);
    }

    public SettingsStore getSettings() { return settings; }

    public Parameters getParameters() { return parameters; }

    public ResourceStrings getStrings() { return strings; }

    public AppState getAppState() { return appState; }

    public ErrorReporter getErrorReporter() { return errorReporter; }

    public DatabaseHelper getDatabase() { return database; }

    /**
     * These table getters reach through the database helper on every call, so they fail if called
     * before onCreate.
     */
    public PassDao getPassesTable() { return database.getPassesTable(); }

    public ScanDao getScanRecords() { return database.getScansTable(); }

    public CellTable getCellRecords() { return database.getCellTable(); }

    public ActionTable getActionStore() { return database.getActionTable(); }

    public FeedbackTable getFeedbackStore() { return database.getFeedbackTable(); }

    public DiagnosticTable getDiagnosticStore() { return database.getDiagnosticTable(); }

    public ConfigTable getConfigManager() { return database.getConfigTable(); }

    public ApiClient getServerConnection() { return serverConnection; }

    public ActionHandler getActionHandler() { return actionHandler; }

    public GcmManager getGcmManager() { return gcmManager; }

    public Locator getLocator() { return locator; }

    public CellMonitor getCellMonitor() { return cellMonitor; }

    public WifiScanner getWifiScanner() { return wifiScanner; }

    public Barometer getBarometer() { return barometer; }

    public DeviceInfo getDeviceInfo() { return deviceInfo; }

    public Connectivity getConnectivity() { return connectivity; }

    public ScanCache getScanCache() { return scanCache; }

    public BssidFormatter getFormatter() { return formatter; }

    public ScanRecorder getScanState() { return scanState; }

    public BxApproval getApproval() { return approval; }

    public SyncManager getSyncManager() { return syncManager; }

    public ServerStatus getServerStatus() { return serverStatus; }

    public Account getAccount() { return account; }

    public Diagnostics getDiagnostics() { return diagnostics; }

    public Limits getLimits() { return limits; }

    public Tunnel getTunnel() { return tunnel; }

    public ClientMode getClientMode() { return clientMode; }

    public RegionFilter getRegionFilter() { return regionFilter; }

    public Options getOptions() { return options; }

    public ServiceManager getServiceManager() { return serviceManager; }

    public ReceiverState getReceiverState() { return receiverState; }
}
