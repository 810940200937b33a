/*
 * Exposes the MuEditor native module. Each React method looks up an EditorView by instance id in
 * the shared InstanceRegistry, posts the work to that view's message queue, and answers through a
 * promise where one is given. editorDidMount installs mCallback, which turns editor callbacks into
 * the JavaScript events listed in supportedEvents, each tagged with the editor's instance id. A
 * view can only be found once the view manager has registered it through the editorInstanceId
 * prop. Until then, lookups reject the promise or do nothing.
 */
package org.cydera.mustar.editor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import events.params.EventParams;
import org.cydera.mustar.InstanceRegistry;
import org.cydera.mustar.util.EffectNames;
import org.cydera.mustar.util.OncePromise;

import rn.js.templates.RnModule;

public class MuEditorModule extends RnModule {
    private InstanceRegistry mViewStorage = InstanceRegistry.getInstance();

    public MuEditorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "MuEditor";
    }

    @Override
    public boolean hasConstants() {
        return true;
    }

    @Override
    protected List<String> supportedEvents() {
        // Names of the events this module can emit to JavaScript; each one dispatched through
        // mCallback appears here.
        return Arrays.asList(
                "editingProgress",
                "editingEvent",
                "editorWasInstantiated",
                "editorProcessingProgress",
                "editorHasProEffect",
                "editorShowButtons"
        );
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Constant made available to JavaScript under the key footerOffset.
        constants.put("footerOffset", 88);
        return constants;
    }

    private EditorView getView(String instanceId) {
        return getView(instanceId, null);
    }

    /**
     * An unknown id rejects the promise when one is given. Callers then skip their work because
     * the result is null.
     */
    private EditorView getView(String instanceId, Promise promise) {
        EditorView view = (EditorView) mViewStorage.findInstance(instanceId);
        if (view == null && promise != null) {
            promise.reject("Unknown editorInstanceId: " + instanceId);
        }
        return view;
    }

    @ReactMethod
    public void addTranslations(ReadableMap dict) {
        EffectNames.getInstance().load(dict);
    }

    @ReactMethod
    public void editorCancelFinishing(final String id, final Promise promise) {
        EditorView view = getView(id, promise);
        if (view != null) {
            // The promise is wrapped in OncePromise before being passed to the view.
            view.post(() -> view.cancelExport(new OncePromise(promise)));
        }
    }

    @ReactMethod
    public void editorDidMount(final String id, Promise promise) {
        EditorView view = getView(id, promise);
        if (view != null) {
            // The callback is installed right away, but resume runs later on the view's queue. The
            // promise therefore resolves before resume has actually run.
            view.setCallback(mCallback);
            view.post(view::resume);
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void editorEffectsInfo(String id, final Promise promise) {
        EditorView view = getView(id, promise);
        if(view != null) {
            // The effects info is read on the view's queue, and the promise resolves from there
            // with the info turned into a map.
            view.post(()-> {
                EventParams params = view.getEffectsInfo();
                promise.resolve(params.toMap());
            });
        }
    }

    @ReactMethod
    public void editorFinish(final String id, final Promise promise) {
        EditorView view = getView(id, promise);
        if (view != null) {
            view.post(() -> view.export(new OncePromise(promise)));
        }
    }

    @ReactMethod
    public void editorModeFilter(final String id) {
        EditorView view = getView(id);
        if (view != null) {
            view.post(() -> view.setEditorMode(EditorView.EditorMode.Filter));
        }
    }

    @ReactMethod
    public void editorModeFrame(final String id) {
        EditorView view = getView(id);
        if (view != null) {
            view.post(() -> view.setEditorMode(EditorView.EditorMode.Frame));
        }
    }

    @ReactMethod
    public void editorModeTouch(final String id) {
        EditorView view = getView(id);
        if (view != null) {
            view.post(() -> view.setEditorMode(EditorView.EditorMode.Touch));
        }
    }

    @ReactMethod
    public void editorPlay(final String id) {
        EditorView view = getView(id);
        if (view != null) {
            view.post(() -> {
                // The active edit is committed before the preview starts, so the preview includes
                // it.
                view.commitIfActive();
                view.startEffectPreview();
            });
        }
    }

    @ReactMethod
    public void editorRedo(final String id) {
        getView(id);
    }

    @ReactMethod
    public void editorUndo(final String id) {
        EditorView view = getView(id);
        if (view != null) {
            // Undo is carried out by refreshing the view's effects on its queue.
            view.post(view::refreshEffects);
        }
    }

    @ReactMethod
    public void editorWillUnmount(String id, final Promise promise) {
        EditorView view = getView(id, promise);
        if (view != null) {
            // As in editorDidMount, the promise resolves before the posted pause has run.
            view.post(view::pause);
            promise.resolve(null);
        }
    }

    /**
     * Installed on each view in editorDidMount. Every method dispatches one event holding the
     * editor's instance id plus its own values.
     */
    private EditorCallback mCallback = new EditorCallback() {
        @Override
        public void onProcessingProgress(EditorView editor, double progress) {
            dispatchEvent("editorProcessingProgress",
                    EventParams.create()
                            .putString("editorInstanceId", editor.getInstanceId())
                            .putDouble("progress", progress)
            );
        }

        @Override
        public void onProEffectChanged(EditorView editor, boolean hasProEffect) {
            dispatchEvent("editorHasProEffect",
                    EventParams.create()
                            .putString("editorInstanceId", editor.getInstanceId())
                            .putBoolean("hasProEffect", hasProEffect)
            );
        }

        @Override
        public void onButtonsVisibilityChanged(EditorView editor, boolean isButtonsVisible) {
            dispatchEvent("editorShowButtons",
                    EventParams.create()
                            .putString("editorInstanceId", editor.getInstanceId())
                            .putBoolean("isButtonsVisible", isButtonsVisible)
            );
        }

        @Override
        public void onEditingEvent(EditorView editor, String name, EventParams parameters) {
            dispatchEvent("editingEvent",
                    EventParams.create()
                            .putString("editorInstanceId", editor.getInstanceId())
                            .putString("name", name)
                            .putParams("parameters", parameters)
            );
        }
    };

    /**
     * Callbacks from an EditorView to this module; mCallback sends each one to JavaScript as an
     * event.
     */
    public interface EditorCallback {
        void onProcessingProgress(EditorView editor, double progress);
        void onProEffectChanged(EditorView editor, boolean hasProEffect);
        void onButtonsVisibilityChanged(EditorView editor, boolean isButtonsVisible);
        void onEditingEvent(EditorView editor, String name, EventParams parameters);
    }
}
