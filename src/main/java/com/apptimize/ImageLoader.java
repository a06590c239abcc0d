/*
 * Turns lists of flags into image URIs, loads each URI and keeps the results as drawables.
 * resolveUris runs every value action through a per-scheme ConverterRegistry, and all of these
 * write into one shared UriCollectingDrawableSink. scheduleLoads starts a new numbered request and
 * sends each uncached URI to one of three places, based on its scheme: the listener (which answers
 * through onMessage), the DiskLoader, or nowhere. It tracks the unfinished URIs in pendingUris.
 * Loaded bitmaps become BitmapDrawables in two maps. When pendingUris empties for the newest
 * request id, onRequestDone posts a RequestDoneTask and clears the memory cache.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads images and keeps them as drawables.
 */
public class ImageLoader implements EventSink, Clock {
    /**
     * These are decoded once at class load and used by index throughout as log messages, scheme
     * names and JSON keys.
     */
    private static final String[] strings = new String[]{
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
    };
    static final String tag = ImageLoader.class.getSimpleName();
    /**
     * The constructor creates one ConverterRegistry for each entry in this set.
     */
    private static final Set<String> supportedSchemes = Collections.unmodifiableSet(new SchemeSet());

    /**
     * Both bridges are built in the constructor. If the reflective method lookup fails, the error
     * is logged and the field stays null.
     */
    ComponentBridge sourceReader;
    ComponentBridge networkSource;


    private final Dispatcher executor;
    private final Context context;

    /**
     * The Clock and EventSink lifecycle callbacks here do nothing, and getTimestamp always returns
     * 0.
     */
    @Override
    public void stop() {

    }

    @Override
    public void reset() {

    }

    @Override
    public void start() {

    }

    @Override
    public long getTimestamp() {
        return 0L;
    }

    final ClientConfig config;
    final DiskLoader diskLoader;
    /**
     * Identifies the newest scheduling pass. Each scheduleLoads call increments it, and
     * onRequestDone ignores completions that carry an older id.
     */
    private int requestCounter;
    private Map<String, ConverterRegistry> jsonDecoders;

    /**
     * Holds finished drawables. scheduleLoads skips URIs that are already here, and isCached
     * checks against this map.
     */
    Map<URI, Drawable> drawablesByUri = new HashMap<URI, Drawable>();
    /**
     * Gives the reverse lookup from drawable to URI. WeakHashMap keys are weak, but drawablesByUri
     * holds the same drawables strongly, so entries stay as long as they remain there.
     */
    Map<Drawable, URI> uriByDrawable = new WeakHashMap<Drawable, URI>();
    /**
     * Holds the URIs of the current request that have not finished yet. Once it is empty,
     * onRequestDone completes the request.
     */
    private Set<URI> pendingUris = new HashSet<URI>();
    /**
     * Is filled only for URIs sent to the listener. onMessage uses it to find which request a
     * reply belongs to.
     */
    private Map<URI, Integer> requestIdsByUri = new HashMap<URI, Integer>();
    /**
     * Is cleared at the start of every scheduleLoads call, so only the newest request's callback
     * is ever kept.
     */
    Map<Integer, List<CompletionCallback>> callbacksByRequest = new ConcurrentHashMap<Integer, List<CompletionCallback>>();
    final MemoryCache memoryCache = new MemoryCache(this);

    ImageListener listener;
    /**
     * Is shared by every registry in jsonDecoders. resolveUris clears it before each pass.
     */
    private UriCollectingDrawableSink resultCollector;

    /**
     * Keeps the application context rather than the given one, so a short-lived context passed in
     * is not retained.
     */
    public ImageLoader(final Context context, final Dispatcher dispatcher, final ExecutorService immediateExecutor, final SourceFactory sourceFactory, final ClientConfig config) {
        this.context = context.getApplicationContext();
        this.executor = dispatcher;
        this.config = config;
        try {
            networkSource = new BridgeBuilder(this).register(strings[21], ImageLoader.class.getDeclaredMethod("", String.class)).build(config.getScheduler());
            sourceReader = new BridgeBuilder(this).register(strings[20], ImageLoader.class.getDeclaredMethod("", String.class)).build(config.getScheduler());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorForced(tag, strings[19], e);
        }

        diskLoader = new DiskLoader(new DiskLoaderListener(this), context, immediateExecutor, sourceFactory, memoryCache);
        resultCollector = new UriCollectingDrawableSink(this);
        jsonDecoders = new HashMap<String, ConverterRegistry>();

        // Keys the map by each supported entry. resolveUris matches these keys against action
        // names.
        for (String s : supportedSchemes) {
            jsonDecoders.put(s, ConverterRegistry.create(resultCollector));
        }

        if (InstrumentationCounter.count != 0) {
            loopDepth++;
        }
    }

    public Resources getResources() {
        return context.getResources();
    }

    public void setListener(ImageListener l) {
        listener = l;
    }

    /**
     * Casts the value to the converter's source class and calls serialize, discarding the return
     * value. A type mismatch throws JSONException, which resolveUris uses to try a fallback. For
     * example, an Integer passed to StringCharSequenceConverter throws.
     */
    private static<S, T> void setConverted(ValueConverter<S, T> converter, Object value) throws JSONException {
        ApptimizeLogger.debugQuiet(tag, strings[14] + converter + strings[13] + value);
        Class<S> sourceClass = converter.getSourceClass();
        if (sourceClass.isInstance(value)) {
            S sourceValue = sourceClass.cast(value);
            converter.serialize(sourceValue);
        } else {
            throw new JSONException(strings[12] + value);
        }
    }

    /**
     * Actions that are not ValueActions, and ValueActions whose name matches no registry, are
     * skipped. The method is synchronized because every pass clears and refills the shared
     * resultCollector.
     */
    synchronized private List<URI> resolveUris(List<Flags> actions) {
        List<Action> wrappedActions = Flags.toActions(actions);

        resultCollector.clear();
        try {
            for (Action action : wrappedActions) {
                if (action instanceof ValueAction) {
                    ValueAction valueAction = (ValueAction) action;
                    if (jsonDecoders.containsKey(valueAction.getName())) {
                        ConverterRegistry converter = jsonDecoders.get(valueAction.getName());
                        try {
                            setConverted(converter, valueAction.getValue());
                        } catch (JSONException e) {
                            // the name matched but the value could not be converted; fall back to the type's converter
                            ValueConverter<?, ?> typeConverter = converter.findConverter(valueAction.getType());
                            // When findConverter returns null, the action is logged and skipped,
                            // and the loop moves on to the next action.
                            if (typeConverter != null) {
                                setConverted(typeConverter, valueAction.getValue());
                            } else {
                                ApptimizeLogger.warningQuiet(tag, strings[18], e);
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            // A failure from the fallback conversion, or a CheckedFailure, stops the remaining
            // actions. URIs gathered before it are still returned.
            ApptimizeLogger.warningQuiet(tag, strings[17], e);
        } catch (CheckedFailure f) {
            ApptimizeLogger.warningQuiet(tag, strings[17], f);
        }
        ApptimizeLogger.debugQuiet(tag, strings[16] + resultCollector.getUris());
        return resultCollector.getUris();
    }

    public void load(List<Flags> actions, CompletionCallback callback) {
        List<URI> uris = resolveUris(actions);
        // When no URI is found, the callback fires at once on the caller's thread and no request
        // is started.
        if (uris.isEmpty()) {
            callback.onSuccess();
            return;
        }
        scheduleLoads(uris, callback);
    }

    /**
     * Starting a request clears the pending URIs and callbacks of any earlier request, so an older
     * request's callback will never fire.
     */
    private synchronized void scheduleLoads(List<URI> uris, CompletionCallback callback) {
        requestCounter++;
        pendingUris.clear();
        callbacksByRequest.clear();

        for (URI uri : uris) {
            if (drawablesByUri.containsKey(uri)) {
                continue;
            }

            ApptimizeLogger.debugForced(tag, strings[8] + uri);
            pendingUris.add(uri);

            final String scheme = uri.getScheme();

            // Only this branch records the request id for each URI, which onMessage needs later to
            // route the reply.
            if (scheme.equals(strings[3])) {
                if (listener != null) {
                    requestIdsByUri.put(uri, requestCounter);
                    listener.onUriScheduled(uri);
                }
            } else if (scheme.equals(strings[7]) || scheme.equals(strings[5])) {
                // Passes the request id along so the result can be matched against the current
                // request.
                diskLoader.load(uri, requestCounter);
            } else if (scheme.equals(strings[6])) {
                // URIs with this scheme need no loading, so they leave the pending set at once.
                pendingUris.remove(uri);
            } else {
                // An unrecognised scheme is only logged, and its URI stays in pendingUris.
                ApptimizeLogger.warningForced(tag, strings[4] + uri);
            }
        }

        // The callback is stored after the loop, and then completion is checked at once. For
        // example, if every URI is already in drawablesByUri, pendingUris is empty and
        // RequestDoneTask is posted immediately.
        callbacksByRequest.put(requestCounter, new ArrayList<CompletionCallback>());
        callbacksByRequest.get(requestCounter).add(callback);

        onRequestDone(requestCounter);
    }

    private synchronized void onRequestDone(final int requestId) {
        // Results that arrive for a request replaced by a later scheduleLoads are ignored here.
        if (requestId != requestCounter) {
            return;
        }

        if (pendingUris.isEmpty()) {
            executor.post(new RequestDoneTask(this, requestId));
            memoryCache.clear();
        }
    }

    //cache a bitmap in memory
    private synchronized void cacheBitmap(URI uri, Bitmap bitmap) {
        // Once the drawable is kept, the raw bytes in the memory cache are removed for this URI.
        // Removing the URI from pendingUris is what lets onRequestDone finish the request.
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        memoryCache.remove(uri);
        this.drawablesByUri.put(uri, drawable);
        this.uriByDrawable.put(drawable, uri);
        pendingUris.remove(uri);
    }

    synchronized final void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
        ApptimizeLogger.infoForced(tag, strings[15] + uri);
        // The bitmap must be cached first, because that removes the URI from pendingUris before
        // the completion check runs.
        cacheBitmap(uri, bitmap);
        onRequestDone(requestId);
    }

    //decodes prefixed, encoded image data
    private byte[] decodeDataUri(String encoded) throws IOException{
        // Only input that starts with the expected prefix is accepted. Anything else raises
        // IOException, which onMessage logs.
        if (encoded.startsWith(strings[2])) {
            return Base64Encoder.decode(encoded.substring(strings[1].length()));
        } else {
            throw new IOException(strings[0] + encoded);
        }
    }

    public void onMessage(JSONObject message) {
        try {
            byte[] imageData = decodeDataUri(message.getString(strings[25]));
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            URI uri = new URI(message.getString(strings[22]));
            // The raw bytes are cached before the URI is checked, so a reply for an unknown URI
            // stays in memoryCache until the cache is cleared.
            memoryCache.put(uri, imageData);
            // Only URIs scheduled through the listener branch have an entry here.
            if (requestIdsByUri.containsKey(uri)) {
                onBitmapLoaded(uri, bitmap, requestIdsByUri.get(uri));
            } else {
                ApptimizeLogger.infoForced(tag, strings[26] + uri);
            }
        } catch (JSONException e) {
            // A malformed message, bad image data or a bad URI is logged at debug level, and the
            // message is then dropped.
            ApptimizeLogger.debugForced(tag, strings[23], e);
        } catch (IOException e) {
            ApptimizeLogger.debugForced(tag, strings[27], e);
        } catch (URISyntaxException e) {
            ApptimizeLogger.debugForced(tag, strings[24], e);
        }
    }

    @Override
    public void loadDeferred(MetaData metaData, CompletionCallback callback) {
        load(metaData.collectPrimaryActions(), callback);
    }

    @Override
    public void loadBitmaps(MetaData metaData, CompletionCallback callback) {
        // Reads bitmaps synchronously from the DiskLoader and stops at the first missing one. The
        // callback still reports success afterwards.
        for (URI uri : resolveUris(metaData.collectPrimaryActions())) {
            Bitmap bitmap = diskLoader.load(uri);
            if (bitmap == null) {
                ApptimizeLogger.warningForced(tag, String.format(strings[9], uri));
                break;
            }
            cacheBitmap(uri, bitmap);
        }
        callback.onSuccess();
    }

    public Style createHandler() {
        return new ImageStyle(this);
    }

    //is the image in cache for the specified actions
    public synchronized boolean isCached(List<Flags> actions) {
        List<URI> uris = resolveUris(actions);
        for (URI uri : uris) {
            if (!drawablesByUri.containsKey(uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches the argument against the set entries by exact equality.
     */
    public static boolean isSupportedScheme(String uri) {
        return supportedSchemes.contains(uri);
    }

    /**
     * A string that fails to parse is logged, and nothing is removed from the cache.
     */
    private void forget(String uriStr) {
        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            ApptimizeLogger.warningQuiet(tag, strings[11], e);
        }

        if (uri != null) {
            memoryCache.remove(uri);
        }
    }

    /**
     * Clears the scheduler, then schedules the single URI as a new request. This supersedes any
     * request in progress and uses EmptyTaskCallback.
     */
    private void loadUri(String uriStr) {
        config.getScheduler().clear();
        URI uri = null;
        try {
            uri = new URI(uriStr);
        } catch (URISyntaxException e) {
            ApptimizeLogger.warningQuiet(tag, strings[10], e);
        }

        if (uri != null) {
            List<URI> uris = new LinkedList<URI>();
            uris.add(uri);
            scheduleLoads(uris, new EmptyTaskCallback(this));
        }
    }

    // XOR-decodes a string with a five-value key
    private static String decrypt(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The XOR value cycles through five entries, chosen by i % 5.
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


    /**
     * Is shared by all instances and incremented by the constructor whenever
     * InstrumentationCounter.count is nonzero.
     */
    public static int loopDepth;

}
