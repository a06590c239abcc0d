/*
 * Builds the runtime in a fixed series of steps. Each step stores what it creates on the shared
 * ApptimizeCore for later steps to read. prepare, restore, attach and start always run. configure,
 * register, install, schedule, dispatch and finish first check the state store that restore
 * creates, and return when isEnabled is true. Both paths through finish set Apptimize.instance, so
 * the instance exists only after the last step.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * The steps of Apptimize's setup, which StepRunner runs in order on the public API's thread. Each object is
 * made from the ones before it.
 */
class StartSequence {
    static int counter;

    final Context context;
    final ApptimizeCore core;

    StartSequence(Context context, ApptimizeCore core) {
        this.context = context;
        this.core = core;
    }

    /** The runtime context: the report storage, the task factory, the scheduler, and the session clock. */
    void prepare() {
        // This must run first: every later step reads core.clientConfig.
        core.clientConfig = new ClientConfig(new TaskExecutor(), new TaskFactory(), new ExperimentRegistry());
    }

    /** Preferences and the enabled guard, which reads its state from the last run. */
    void restore() {
        SettingsStore.init(core.clientConfig);
        core.settingsStore = SettingsStore.getInstance();
        // Not core.settingsStore.initStorage(core.context): its lock file's name is a hidden string, so the lock would
        // be opened on the files directory itself, every read and edit of the preferences would fail, and
        // getBoolean/getLong would then throw. The preferences run under NoopStorageLock.
        boolean isMain = AppUtils.isMainProcess(core.context);
        // The two flags are always opposite: the first is true outside the main process and the
        // second inside it.
        core.stateStore = new StateStore(core.context, core.clientConfig, !isMain, isMain);
        // callGuard is the same StateStore whose isEnabled decides every early return below.
        Apptimize.callGuard = core.stateStore;
        core.stateStore.reportState(core.clientConfig);
        StateStore.cleanupOldFiles(core.context, core.clientConfig);
    }

    void configure() {
        // configure creates the ConfigStore that dispatch later listens to and starts. When this
        // returns early, dispatch returns early on the same check, so the unset store is never
        // used.
        if (core.stateStore.isEnabled()) {
            return; // the guard is engaged (disabled here): the library's parts are not started
        }
        core.configStore = new ConfigStore(core.clientConfig, core.options, core.appKey);
    }

    /**
     * The cross-process layer: the hub, which serves ApptimizeService in the process where Android runs it, and this
     * process's channel to it, which binds to the service when it first sends.
     */
    void register() {
        if (core.stateStore.isEnabled()) {
            return; // the guard is engaged (disabled here): the library's parts are not started
        }
        // Both messengers share the registry that the client config returns from getScheduler. The
        // service bridge is set as its channel only after it has been built.
        ExperimentRegistry registry = core.clientConfig.getScheduler();
        core.processMessenger = new ProcessMessenger(registry, core.context, core.clientConfig.getStorage());
        core.serviceBridge = new ServiceBridge(registry, core.context, core.clientConfig.getStorage());
        registry.setChannel(core.serviceBridge);
    }

    /** The app's activity lifecycle reaches the library through the guard. */
    void attach() {
        AtomicReference<LifecycleManager> manager = new AtomicReference<LifecycleManager>();
        // The task runs synchronously on this thread, and its manager is read from the reference
        // as soon as run returns.
        new CreateManagerTask(context, core.context, manager).run();
        core.lifecycleManager = manager.get();
        // This step runs even when the guard is engaged, so the lifecycle callback is always
        // added.
        core.lifecycleManager.addCallbacks(new GuardedLifecycleCallback(core.stateStore, core));
        // Only an Activity context is attached directly; any other context is not attached.
        if (context instanceof Activity) {
            core.lifecycleManager.attach((Activity) context);
        }
    }

    void install() {
        if (core.stateStore.isEnabled()) {
            return; // the guard is engaged (disabled here): the library's parts are not started
        }
        // The verbose-diagnostics switch that a class on the app's class path may turn on (its name is hidden).
        ReflectiveFeatureCheck.enableIfSupported(core.clientConfig);
        // The analytics hooks are installed in schedule(), once the experiment manager that they
        // hand the app's analytics calls to exists.
    }

    void schedule() {
        if (core.stateStore.isEnabled()) {
            return; // the guard is engaged (disabled here): the library's parts are not started
        }
        // The databases (opened off this thread), the event queue (its own session thread) and the upload.
        ThreadPoolExecutor databaseExecutor = new ThreadPoolSupplier().get();
        core.stateDatabase = DatabaseHelper.getInstance(core.context, Environment.PRIMARY, databaseExecutor);
        core.eventDatabase = DatabaseHelper.getInstance(core.context, Environment.SECONDARY, databaseExecutor);
        core.attributeMap = new AttributeMap();
        // The uploader needs the event database and the attribute map built just above, so they
        // must come first.
        core.eventUploader = new EventUploader(core.eventDatabase, core.attributeMap, core.clientConfig,
                new PendingCounter(core.eventDatabase, core.clientConfig, Scheduling.scheduler),
                new TaskSubmitter(Executors.newSingleThreadExecutor(Scheduling.DAEMONS)));
        core.checksumTracker = new ChecksumTracker(core.stateDatabase, core.clientConfig);
        // The image loader is the last of Sdk's preprocessors: a new config's images are loaded before it applies.
        core.viewDispatcher = new Dispatcher();
        // The image loader uses the dispatcher created on the line before. finish later passes
        // these same two objects to the visual editor.
        core.imageLoader = new ImageLoader(core.context, core.viewDispatcher, Scheduling.executor, new SourceFactory(), core.clientConfig);
        // The experiment manager; it creates Sdk, which restores the last state, and flushes it.
        Tracker tracker = new Tracker();
        AttributeRegistry registry = new AttributeRegistry();
        // The manager takes the databases, uploader, attribute map and image loader built above,
        // so it must be built after all of them. appKey is passed twice and the stored user id is
        // read here.
        core.experimentManager = new ExperimentManager(
                new MetaMetaDataManager(core.stateDatabase, core.clientConfig, true), core.eventUploader,
                new ResultsTracker(), core.attributeMap, new Sampler(null), registry, new VariantStore(),
                null, null, null, null, null, new AttributeStore(null),
                core.appKey, core.appKey, AppUtils.getStoredUserId(core.context), Collections.<String, Object>emptyMap(), Collections.<String, Object>emptyMap(),
                core.stateDatabase, core.eventDatabase, core.imageLoader, new ResultsPoster(Scheduling.scheduler),
                core.context, core.clientConfig, tracker, true, true, false, false);
        core.eventDispatcher = new EventDispatcher(core.experimentManager);
        // installHooks is the last call of schedule, made once everything the manager refers to
        // exists.
        core.eventDispatcher.installHooks();
    }

    /** The runtime starts; its scheduler runs work only while the guard lets the library run. */
    void start() {
        // start always runs. The scheduler's enabled state is the inverse of isEnabled and is set
        // before the client config starts.
        core.clientConfig.getScheduler().setEnabled(!core.stateStore.isEnabled());
        core.clientConfig.start();
    }

    void dispatch() {
        if (core.stateStore.isEnabled()) {
            return; // the guard is engaged (disabled here): the library's parts are not started
        }
        // The store hands what it fetched and its fetch state to the experiment manager.
        final ExperimentManager manager = core.experimentManager;
        // The listener is registered before the store's start call further down.
        core.configStore.addListener(new ConfigStore.Listener() {
            @Override
            public void onMetadataReceived(JSONObject metadata, String urlsHash, String etag) {
                // The state store applies the raw metadata before the manager receives the parsed
                // config.
                core.stateStore.applyConfig(metadata); // the server's allow and block lists
                manager.submitRequestNoCallback(ExperimentConfig.fromJson(metadata, core.clientConfig), urlsHash, etag, false);
            }

            @Override
            public void onStateChanged(EnumSet<StateFlag> states) {
                // Maps StateFlag to FetchState: IN_PROGRESS gives DOWNLOADING, PENDING gives
                // OUTDATED, and COMPLETE adds nothing. For example, {IN_PROGRESS, COMPLETE} gives
                // {DOWNLOADING}. The same set goes to MetadataState and to the manager.
                EnumSet<FetchState> fetch = EnumSet.noneOf(FetchState.class);
                if (states.contains(StateFlag.IN_PROGRESS)) {
                    fetch.add(FetchState.DOWNLOADING);
                }
                if (states.contains(StateFlag.PENDING)) {
                    fetch.add(FetchState.OUTDATED);
                }
                MetadataState.get().setFlags(fetch);
                manager.onFetchStateChanged(fetch);
            }
        });
        core.configStore.start();
        // The pairing manager and the live link; the link's sender runs once paired, enabled and in the foreground.
        core.pairingManager = new DevicePairingManager(core.context, core.clientConfig, core.appKey, null, core.appKey,
                core.configStore, core.options, null);
        core.liveLink = new LiveLink(core.appKey, manager.getCustomerUserId(), null, null,
                new SdkSettings(core.options.getDashboardUrl()), manager, core.configStore, core.clientConfig, false, false, false);
        // The link becomes the pairing manager's listener and is started before notifyListener, so
        // that notification reaches a running link.
        core.pairingManager.setListener(core.liveLink);
        // Whatever the Bootstrapper emits is sent through the live link's sendMessage.
        Bootstrapper.setSink(core.liveLink::sendMessage);
        core.liveLink.start();
        core.pairingManager.notifyListener();
    }

    void finish() {
        if (core.stateStore.isEnabled()) {
            // Apptimize.instance is set on this path too, so it never stays unset once the
            // sequence has finished.
            Apptimize.instance = core; // the guard is engaged (disabled here): only the runtime is kept
            return;
        }
        // The visual editor: the view tracking on the lifecycle manager's activities, its hooks, the image loader.
        ViewPropertyRegistry properties = new ViewPropertyRegistry();
        // The bindings are registered before the ComponentTree that reads them is built.
        TextViewBindings.register(properties);
        ProgressBarBindings.register(properties);
        LayoutRegistrar.registerLinearLayout(properties);
        core.componentTree = new ComponentTree(core.viewDispatcher, properties);
        // A second guarded callback, this one wrapping the component tree, joins the one added in
        // attach.
        core.lifecycleManager.addCallbacks(new GuardedLifecycleCallback(core.stateStore, core.componentTree));
        // Built for what its constructor does; the instance is not kept.
        new ViewGroupHooks(core.componentTree);
        new PopupDialogHooks(core.viewDispatcher, core.clientConfig).addListener(new ViewEventForwarder(core.componentTree));
        // The visual editor's session on the live link: screenshots out, image data in.
        core.liveLink.setEventHandler(new ScreenshotSender(core.liveLink, core.viewDispatcher, core.componentTree, core.imageLoader));
        Apptimize.instance = core;
    }
}
