/*
 * Gathers static helpers that build platform objects (a job work item, a shortcut builder, a media
 * session, an exception), cast to a back callback, read a dialog's back dispatcher or set a
 * configuration's color mode; they keep no shared state, so they may be called in any order.
 */
package androidx.activity

import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object `ComponentDialog$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m(
        `object`: Intent?
    ): JobWorkItem {
        return JobWorkItem(`object`)
    }

    @JvmStatic
    fun m(
        context: Context?,
        string: String?
    ): ShortcutInfo.Builder {
        return ShortcutInfo.Builder(
            context,
            string
        )
    }

    @JvmStatic
    fun m(
        context: Context?,
        string: String?,
        bundle: Bundle?
    ): MediaSession {
        return MediaSession(
            context,
            string,
            bundle
        )
    }

    @JvmStatic
    fun m(): InspectionCompanion.UninitializedPropertyMapException {
        return InspectionCompanion.UninitializedPropertyMapException()
    }

    @JvmStatic
    fun m(
        `object`: Any?
    ): OnBackInvokedCallback {
        // Throws ClassCastException when the argument is not an OnBackInvokedCallback; a null
        // argument also throws, since the result type is non-null.
        return `object` as OnBackInvokedCallback
    }

    @JvmStatic
    fun m(
        componentDialog: ComponentDialog?
    ): OnBackInvokedDispatcher {
        // The !! makes a null dialog throw NullPointerException instead of yielding a null
        // dispatcher.
        return componentDialog!!.onBackInvokedDispatcher
    }

    @JvmStatic
    fun m_2() {
    }

    @JvmStatic
    fun m(
        configuration: Configuration?,
        colorMode: Int
    ) {
        // Changes the passed configuration in place; a null configuration throws
        // NullPointerException.
        configuration!!.colorMode = colorMode
    }
}
