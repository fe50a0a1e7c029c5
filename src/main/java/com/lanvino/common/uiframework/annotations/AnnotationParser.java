/*
 * Reads UI annotations by reflection. Class-level Layout and Menu annotations become resource ids,
 * and annotated fields are filled with views found inside a parent view. Those fields can be wired
 * to the instance's click handlers, and ColorView fields are recolored through a customizer.
 * injectViews and recolorViews both get their field lists from getAllFieldsForClass, which caches
 * them per class in a static map. recolorViews reads the values injectViews wrote, so views must
 * be injected before they are recolored. Reflection failures in both are logged and rethrown as
 * RuntimeException.
 */
package com.lanvino.common.uiframework.annotations;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.branding.AbstractCustomizer;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Optional;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the annotations for a given UI class or fragment.
 */
public final class AnnotationParser {

    /**
     * Static helpers only; no instances are made.
     */
    private AnnotationParser() {
    }

    private static final String TAG = AnnotationParser.class.getSimpleName();

    /**
     * Return the layout id associated with the parameter class' {@link Layout} annotation, or missing if the
     * class is not annotated or the layout name cannot be resolved.
     */
    public static Optional<Integer> getLayoutId(Class<?> klass, Context context) {
        if (!klass.isAnnotationPresent(Layout.class)) {
            return Optional.missing();
        }

        final Layout annotation = klass.getAnnotation(Layout.class);

        // A value of -1 means the id must be looked up from the annotation's name. Any other value
        // is returned as is, without checking that the resource exists.
        int layoutId = annotation.value();

        if (layoutId == -1) {
            // getIdentifier returns 0 for an unknown name, and that becomes a missing result
            // rather than an id.
            layoutId = context.getResources().getIdentifier(annotation.name(), "layout", context.getPackageName());
            if (layoutId == 0) {
                return Optional.missing();
            }
        }

        return Optional.strict(layoutId);
    }

    /**
     * Same as {@link #getLayoutId(Class, Context)} but for menu annotation.
     */
    public static Optional<Integer> getMenuId(Class<?> klass, Context context) {
        if (!klass.isAnnotationPresent(Menu.class)) {
            return Optional.missing();
        }

        final Menu annotation = klass.getAnnotation(Menu.class);

        // Same rule as for layouts: -1 triggers a lookup of name under the menu type, and a result
        // of 0 means missing.
        int menuId = annotation.value();

        if (menuId == -1) {
            menuId = context.getResources().getIdentifier(annotation.name(), "menu", context.getPackageName());
            if (menuId == 0) {
                return Optional.missing();
            }
        }

        return Optional.strict(menuId);
    }

    /**
     * Return true if the class is annotated with {@link StayUnderKeyboard}.
     */
    public static boolean getStayUnderKeyboard(Class<?> klass) {
        return klass.isAnnotationPresent(StayUnderKeyboard.class);
    }


    /**
     * Keyed by the concrete runtime class. Entries are added on first use and never removed, so
     * each class is scanned once while the process lives.
     */
    private static Map<Class<?>, List<Field>> fieldCache = new HashMap<Class<?>, List<Field>>();

    /**
     * Returns all fields (including parent classes') for the parameter class. Caches them for faster
     * subsequent access.
     */
    private static List<Field> getAllFieldsForClass(Class<?> klass) {
        List<Field> allFields = fieldCache.get(klass);
        if (allFields == null) {
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Field cache miss!");
            }
            allFields = new ArrayList<Field>();
            Class<?> current = klass;
            // Walks up from the class to just below Object. For a class C extending B, C's
            // declared fields come first, then B's. Private fields are included, since
            // getDeclaredFields ignores access modifiers.
            while (current != null && current != Object.class) {
                allFields.addAll(Arrays.asList(current.getDeclaredFields()));
                current = current.getSuperclass();
            }
            fieldCache.put(klass, allFields);
        } else if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Field cache hit!");
        }

        return allFields;
    }

    /**
     * Gets all fields for the parameter class, finds all fields annotated with {@link InjectView} or {@link InjectByName},
     * and sets the field reflectively to the view found inside of the parameter view.
     * <p>
     * Also looks for the {@link Clickable} and {@link LongClickable} annotations on injected fields.
     * <p>
     * Fields whose views cannot be found are left unset.
     * <p>
     * This method uses caching of the field to improve performance.
     */
    public static SparseArray<View> injectViews(@NonNull final Object instance, View parent) {
        try {
            // Uses the runtime class, so fields declared in subclasses are injected too.
            List<Field> allFields = getAllFieldsForClass(instance.getClass());

            SparseArray<View> viewList = new SparseArray<>();

            for (final Field fieldOfTheInstance : allFields) {
                View parsedView = null;

                // A field carrying both annotations is handled as InjectView only, because that
                // branch is checked first.
                if (fieldOfTheInstance.isAnnotationPresent(InjectView.class) || fieldOfTheInstance.isAnnotationPresent(InjectByName.class)) {
                    if (fieldOfTheInstance.isAnnotationPresent(InjectView.class)) {
                        parsedView = parent.findViewById(fieldOfTheInstance.getAnnotation(InjectView.class).value());
                        if (parsedView != null) {
                            // Lets set write non-public fields; without it, set would throw
                            // IllegalAccessException, which the outer catch would turn into a
                            // RuntimeException.
                            fieldOfTheInstance.setAccessible(true);
                            fieldOfTheInstance.set(instance, parsedView);
                        } else {
                            // A missing id-based view is only reported, and the field keeps its
                            // old value. A missing name-based view below aborts the whole
                            // injection instead.
                            CrashInDebug.with(TAG, "Could not find view in " + instance + " injected into " + fieldOfTheInstance.getName());
                        }
                    } else if (fieldOfTheInstance.isAnnotationPresent(InjectByName.class)) {
                        String viewName = fieldOfTheInstance.getAnnotation(InjectByName.class).value();
                        // Resolves the string name to an id within the parent context's package.
                        int viewID = parent.getContext().getResources().getIdentifier(viewName, "id", parent.getContext().getPackageName());
                        parsedView = parent.findViewById(viewID);
                        if (parsedView != null) {
                            fieldOfTheInstance.setAccessible(true);
                            fieldOfTheInstance.set(instance, parsedView);
                        } else {
                            Log.w(TAG, "Could not find view for " + fieldOfTheInstance.getName());
                            // Fields whose name contains mToolbar may be absent and stay unset.
                            // Any other miss throws, and the outer catch wraps it again, so the
                            // caller sees a RuntimeException caused by this one.
                            if (!fieldOfTheInstance.getName().contains("mToolbar")) {
                                throw new RuntimeException("Could not find view in " + instance + " injected into fieldOfTheInstance " + fieldOfTheInstance.getName());
                            }
                        }
                    } else {
                        CrashInDebug.with(TAG, "Unexpected annotation on " + fieldOfTheInstance);
                    }

                    // Only views actually found are recorded and wired. The result maps each
                    // view's id to its view, so two fields resolving to the same id give one
                    // entry.
                    if (parsedView != null) {
                        // record the view ID that field refers to
                        viewList.put(parsedView.getId(), parsedView);

                        if (fieldOfTheInstance.isAnnotationPresent(Clickable.class)) {
                            if (instance instanceof View.OnClickListener) {
                                // Every Clickable field forwards to the same instance, which can
                                // tell the clicks apart only by the view passed in.
                                parsedView.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            final View.OnClickListener click = (View.OnClickListener) instance;
                                            click.onClick(v);
                                        } catch (Exception e) {
                                            final String message = e.getMessage();
                                            // Exceptions whose message contains "Test crash" are
                                            // rethrown. Any other failure is reported through
                                            // CrashInDebug and shown as a generic toast instead of
                                            // propagating.
                                            if (message != null && message.contains("Test crash")) {
                                                throw e;
                                            }

                                            CrashInDebug.with(TAG, e);
                                            Toast.makeText(v.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                CrashInDebug.with(TAG, "Field is annotated with Clickable, but instance does not implement OnClickListener.");
                            }
                        }

                        if (fieldOfTheInstance.isAnnotationPresent(LongClickable.class)) {
                            if (instance instanceof View.OnLongClickListener) {
                                parsedView.setOnLongClickListener(new View.OnLongClickListener() {

                                    @Override
                                    public boolean onLongClick(View v) {
                                        //Failing is fine here.
                                        try {
                                            final View.OnLongClickListener longClick = (View.OnLongClickListener) instance;
                                            return longClick.onLongClick(v);
                                        } catch (Exception e) {
                                            CrashInDebug.with(TAG, e);
                                            Toast.makeText(v.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
                                        }
                                        // Reached only after a caught failure; returning true
                                        // marks the long click as consumed.
                                        return true;
                                    }
                                });
                            } else {
                                CrashInDebug.with(TAG, "Field is annotated with LongClickable, but instance does not implement OnLongClickListener.");
                            }
                        }
                    }
                }
            }
            return viewList;
        } catch (Exception e) {
            Log.e(TAG, "Parsing annotations went wrong, issue: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Updates all {@link ColorView} colors for the given UI class/fragment
     */
    public static void recolorViews(@NonNull Object instance) {
        try {
            List<Field> allFields = getAllFieldsForClass(instance.getClass());

            for (Field field : allFields) {
                if (field.isAnnotationPresent(ColorView.class)) {
                    field.setAccessible(true);

                    // Reads whatever injectViews stored. A field holding a non-View value fails
                    // the cast, and that failure is caught below and rethrown.
                    View view = (View) field.get(instance);
                    if (view == null) {
                        // Same toolbar exemption as in injectViews: an absent toolbar is skipped
                        // silently, while other unset fields are reported and then skipped.
                        if (!field.getName().contains("mToolbar")) {
                            CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        }
                        continue;
                    }

                    ColorView annotation = field.getAnnotation(ColorView.class);

                    ESetting back = annotation.back();
                    ESetting fore = annotation.fore();
                    int tag = annotation.tag();
                    boolean inv = annotation.inv();

                    // The field's declared type, not the view's runtime class, is what selects the
                    // customizer.
                    AbstractCustomizer customizer = BriaGraph.INSTANCE.getAbstractCustomizerFactory().getCustomizer(field.getType());

                    // All of back, fore with inv, tag and target are set on the customizer before
                    // applyChanges is called last.
                    customizer.setBackgroundColor(back);
                    customizer.setForegroundColor(fore, inv);
                    customizer.setTag(tag);
                    customizer.setTarget(view);

                    customizer.applyChanges();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Parsing annotations went wrong, issue: ", e);
            throw new RuntimeException(e);
        }
    }

}
