/*
 * Static helpers, each making one platform call: storing an editor's accepted content MIME types,
 * or building a touch-delegate info, tagged Binder or file-system exception; one method does
 * nothing.
 */
package androidx.tracing;

import android.os.Binder;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.nio.file.FileSystemException;
import java.util.Map;

public final class TraceApiHelper {

  public static void noOp() {
    // No-op
  }

  public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
    // Stores the caller's array reference itself, so later edits to that array show through this
    // EditorInfo.
    info.contentMimeTypes = contentMimeTypes;
  }

  public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map targetMap) {
    return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
  }
  public static Binder newBinder(String tag) {
    return new Binder(tag);
  }
  public static FileSystemException newFileSystemException(String message) {
    return new FileSystemException(message);
  }

}
