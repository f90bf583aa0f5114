/*
 * Answers callbacks from the native core on the Java side. Folder queries copy the current game's
 * paths into buffers the caller supplies. Frame and keyboard callbacks go to the attached render
 * view and its activity. setRenderView must be given a view before any of those callbacks arrive,
 * because each one throws IllegalStateException while no view is attached. A change in warp status
 * only adjusts the priority of the calling thread.
 */
package app.events;

import com.telmero.telmero.ZxDisplayActivity;
import com.telmero.telmero.swig.CAndroidZxCoreDelegate;
import com.telmero.telmero.swig.YesNoIndeterminate;
import com.telmero.telmero.system.App;
import com.telmero.telmero.widget.ZxRenderView;

import java.io.File;
import java.nio.charset.Charset;

public class GameCoreDelegate extends CAndroidZxCoreDelegate {
    private String logTag = GameCoreDelegate.class.getSimpleName();

    private ZxRenderView renderView = null;
    private ZxDisplayActivity displayActivity = null;

    /**
     * Keeps renderView and displayActivity in step, so both are set or both are null; this is why
     * later methods check only renderView before using displayActivity. The view's context must be
     * a ZxDisplayActivity, or the cast throws ClassCastException.
     */
    public void setRenderView(ZxRenderView zxRenderView) {
        this.renderView = zxRenderView;
        if (this.renderView != null) {
            this.displayActivity = (ZxDisplayActivity) zxRenderView.getContext();
        } else {
            this.displayActivity = null;
        }
    }

    @Override
    public int GetGameDataFolder(byte[] buf) {
        // ISO-8859-1 maps each char to one byte, and chars outside that set become '?'. buf must
        // hold at least src.length bytes, or arraycopy throws IndexOutOfBoundsException. Bytes
        // past the path are left as they were.
        byte[] src = App.getInstance().getCurrentGame().getGameDataPath().getBytes(Charset.forName("ISO-8859-1"));

        System.arraycopy(src, 0, buf, 0, src.length);
        return 1;
    }

    @Override
    public int GetGameMediaFolder(byte[] buf) {
        // The media folder is the parent directory of the current game's first file.
        byte[] src = new File(App.getInstance().getCurrentGame().getFilePath(0))
                .getParent().getBytes(Charset.forName("ISO-8859-1"));

        System.arraycopy(src, 0, buf, 0, src.length);
        return 1;
    }

    @Override
    public void HideSoftKeyboard(int initialYonK) {
        super.HideSoftKeyboard(initialYonK);
        if (renderView != null) {
            displayActivity.toggleKeyboardIfShown();
        } else {
            throw new IllegalStateException("mZxRenderView cannot be null");
        }
    }

    @Override
    public YesNoIndeterminate IsSoftKeyboardVisible() {
        if (renderView != null) {
            return displayActivity.isKeyboardShown() ? YesNoIndeterminate.YNI_YES : YesNoIndeterminate.YNI_NO;
        } else {
            throw new IllegalStateException("mZxRenderView cannot be null");

        }
    }

    @Override
    public int OnZxCoreDisplayUpdateReady() {
        if (renderView != null) {
            renderView.requestFrame();
        } else {
            throw new IllegalStateException("mZxRenderView cannot be null");
        }
        displayActivity.doNothing();
        return 1;
    }

    @Override
    public void OnZxCoreShowOrHideSoftKeyboard() {
        if (renderView != null) {
            displayActivity.postKeyboardToggle();
        } else {
            throw new IllegalStateException("mZxRenderView cannot be null");
        }
    }

    @Override
    public void OnZxCoreWarpStatusChanged(int isWarped) {
        // Applies to whichever thread delivers the callback: a nonzero isWarped drops it to
        // background priority, and zero raises it to display priority.
        android.os.Process.setThreadPriority(
                (isWarped != 0) ?
                        android.os.Process.THREAD_PRIORITY_BACKGROUND :
                        android.os.Process.THREAD_PRIORITY_DISPLAY);
    }

    @Override
    public void ShowSoftKeyboard(int initialYonK) {
        super.ShowSoftKeyboard(initialYonK);
        if (renderView != null) {
            displayActivity.resetKeyboardHandlers();
        } else {
            throw new IllegalStateException("mZxRenderView cannot be null");
        }
    }
}
