// Stand-in for Anko (org.jetbrains.anko, not served): doAsync / uiThread / AnkoAsyncContext and
// alert, with only the members the app calls.
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** What a background task knows of its receiver: only a weak reference, so it doesn't keep it alive. */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val executor: ExecutorService = Executors.newCachedThreadPool()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs [task] off the main thread; an exception goes to [exceptionHandler] when given. */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return executor.submit<Unit> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t) ?: throw t
        }
    }
}

/**
 * Runs [f] on the main thread with the receiver, unless the receiver is gone or is an activity
 * that is finishing. Returns false when it is gone already.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val receiver = weakRef.get() ?: return false
    if (receiver is Activity && receiver.isFinishing) return false
    val run = Runnable {
        val ref = weakRef.get()
        if (ref != null && !(ref is Activity && ref.isFinishing)) f(ref)
    }
    if (Looper.myLooper() == Looper.getMainLooper()) run.run() else mainHandler.post(run)
    return true
}

/** A dialog builder; nothing shows until show() is called. */
class AlertBuilder<out D : DialogInterface>(val ctx: Context) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)

    fun show(): AlertDialog = builder.show()
}

/** A builder with the message and title of the given string resources; shown by show(). */
fun Context.alert(
    message: Int,
    title: Int? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = AlertBuilder<DialogInterface>(this).apply {
    if (title != null) builder.setTitle(title)
    builder.setMessage(message)
    init?.invoke(this)
}
