package com.apptimize;

import android.app.Activity;
import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The steps of Apptimize's setup, which StepRunner runs in order on the public API's thread. Each object is
 * made from the ones before it; a later part of the library adds its lines at the step marked for it.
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
        core.stateStore = new StateStore(core.context, core.clientConfig, !isMain, isMain);
        Apptimize.callGuard = core.stateStore;
    }

    void configure() {
        core.configStore = new ConfigStore(core.clientConfig, core.options, core.appKey);
    }

    /**
     * The cross-process layer: the hub, which serves ApptimizeService in the process where Android runs it, and this
     * process's channel to it, which binds to the service when it first sends.
     */
    void register() {
        ExperimentRegistry registry = core.clientConfig.getScheduler();
        core.processMessenger = new ProcessMessenger(registry, core.context, core.clientConfig.getStorage());
        core.serviceBridge = new ServiceBridge(registry, core.context, core.clientConfig.getStorage());
        registry.setChannel(core.serviceBridge);
    }

    /** The app's activity lifecycle reaches the library through the guard. */
    void attach() {
        AtomicReference<LifecycleManager> manager = new AtomicReference<LifecycleManager>();
        new CreateManagerTask(context, core.context, manager).run();
        core.lifecycleManager = manager.get();
        core.lifecycleManager.addCallbacks(new GuardedLifecycleCallback(core.stateStore, core));
        if (context instanceof Activity) {
            core.lifecycleManager.attach((Activity) context);
        }
    }

    void install() {
        // The verbose-diagnostics switch that a class on the app's class path may turn on (its name is hidden).
        ReflectiveFeatureCheck.enableIfSupported(core.clientConfig);
        // issue 7 (analytics hooks): the hooks are installed in schedule(), once the experiment manager that they
        // hand the app's analytics calls to exists.
    }

    void schedule() {
        // The databases (opened off this thread), the event queue (its own session thread) and the upload.
        ThreadPoolExecutor databaseExecutor = new ThreadPoolSupplier().get();
        core.stateDatabase = DatabaseHelper.getInstance(core.context, Environment.PRIMARY, databaseExecutor);
        core.eventDatabase = DatabaseHelper.getInstance(core.context, Environment.SECONDARY, databaseExecutor);
        core.attributeMap = new AttributeMap();
        core.eventUploader = new EventUploader(core.eventDatabase, core.attributeMap, core.clientConfig,
                new PendingCounter(core.eventDatabase, core.clientConfig, Scheduling.scheduler),
                new TaskSubmitter(Executors.newSingleThreadExecutor(Scheduling.DAEMONS)));
        core.checksumTracker = new ChecksumTracker(core.stateDatabase, core.clientConfig);
        // The experiment manager; it creates Sdk, which restores the last state, and flushes it.
        Tracker tracker = new Tracker();
        AttributeRegistry registry = new AttributeRegistry();
        core.experimentManager = new ExperimentManager(
                new MetaMetaDataManager(core.stateDatabase, core.clientConfig, true), core.eventUploader,
                new ResultsTracker(), core.attributeMap, new Sampler(null), registry, new VariantStore(),
                null, null, null, null, null, new AttributeStore(null),
                core.appKey, core.appKey, null, null, null,
                core.stateDatabase, core.eventDatabase, new TrackerPreprocessor(tracker), new ResultsPoster(Scheduling.scheduler),
                core.context, core.clientConfig, tracker, true, true, false, false);
    }

    /** The runtime starts; its scheduler runs work only while the guard lets the library run. */
    void start() {
        core.clientConfig.getScheduler().setEnabled(!core.stateStore.isEnabled());
        core.clientConfig.start();
    }

    void dispatch() {
        core.configStore.start();
        // issue 8 (pairing): create the pairing manager and the dashboard link here.
    }

    void finish() {
        // issue 9 (visual editor): start the view tracking here.
        Apptimize.instance = core;
    }
}
