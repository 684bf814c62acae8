/*
 * Gathers static helpers that construct, cast, assign or return single platform types, so callers
 * can reach these types through this class. The helpers keep no state and can be called in any
 * order.
 */
package androidx.tracing;

import android.adservices.measurement.MeasurementManager;
import android.app.Notification;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

// Outlined uses of newer platform APIs.
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Builds touch delegate info from the caller's map of target regions to views.
     */
    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    /**
     * Assigns the array reference directly, so later edits to the array show through the editor
     * info.
     */
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Returns the class literal only; no manager is created or looked up.
     */
    public static /* synthetic */ Class m_2() {
        return MeasurementManager.class;
    }

    /**
     * A plain cast: a non-null object of another type throws ClassCastException, while null passes
     * through as null.
     */
    public static /* synthetic */ MeasurementManager m(Object manager) {
        return (MeasurementManager) manager;
    }

    /**
     * The future starts incomplete, and the caller completes it.
     */
    public static /* synthetic */ CompletableFuture m_3() {
        return new CompletableFuture();
    }

    /**
     * Each call returns a new style object.
     */
    public static /* synthetic */ Notification.DecoratedMediaCustomViewStyle m() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static /* synthetic */ void m_4() {
    }
}
