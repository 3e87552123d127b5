package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's PlatformViewsController (the Flutter engine is the host
 * program, not served): holds the registered factories and makes the views the Dart side asks
 * for, in the engine's context, and puts them on screen in the activity's Flutter view.
 */
public class PlatformViewsController implements PlatformViewRegistry {
    private final Context context;
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final List<PlatformView> views = new ArrayList<>();
    private ViewGroup flutterView;

    public PlatformViewsController(@NonNull Context context) {
        this.context = context;
    }

    /** The view that the activity the engine is attached to shows. */
    public void attachToView(@NonNull ViewGroup flutterView) {
        this.flutterView = flutterView;
    }

    @Override
    public boolean registerViewFactory(@NonNull String viewTypeId, @NonNull PlatformViewFactory factory) {
        return factories.putIfAbsent(viewTypeId, factory) == null;
    }

    /** The Dart side's request for view id of type viewType, with its creation arguments. */
    @NonNull
    public PlatformView createView(int id, @NonNull String viewType, @Nullable Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) {
            throw new IllegalStateException("Trying to create a platform view of unregistered type: " + viewType);
        }
        // The arguments reach the factory as sent, where Flutter first decodes them with the
        // factory's getCreateArgsCodec().
        PlatformView view = factory.create(context, id, args);
        views.add(view);
        if (flutterView != null) {
            // Added as a plain child of the Flutter view, unlike Flutter, which composites
            // platform views itself.
            flutterView.addView(view.getView());
        }
        return view;
    }

    public void disposeViews() {
        for (PlatformView view : views) {
            view.dispose();
        }
        views.clear();
    }
}
