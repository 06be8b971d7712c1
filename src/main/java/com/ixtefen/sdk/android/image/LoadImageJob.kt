/*
 * Loads a bitmap from a URI into an ImageView through ImageCacheManager, showing a placeholder
 * first and giving both the same circular or rounded-corner shape. Each load cancels the job that
 * LoadImageJobManager holds for the same view id, launches a new one on the main dispatcher, and
 * registers it under that id. The job is tied to the view's window attachment, so it is cancelled
 * when the view detaches. The view is held only weakly, and dispose clears that reference and
 * unregisters the job, whether the job finished or was cancelled.
 */
package com.ixtefen.sdk.android.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.ixtefen.sdk.android.exts.coroutineScope
import com.ixtefen.sdk.android.exts.toBitmap
import com.ixtefen.sdk.android.exts.toCircular
import com.ixtefen.sdk.android.exts.toRoundedCorner
import com.ixtefen.sdk.android.utils.ImageTarget
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * Single-use: once dispose has cleared the weak reference, load returns at once. Each load
 * therefore needs a new instance.
 */
internal class LoadImageJob(imageView: ImageView) {

    private val context = imageView.context
    private val coroutineScope = context.coroutineScope
    private val imageViewRef = WeakReference(imageView)
    /**
     * Goes through LoadImageJobManager.getJobId, which gives a view without an id a generated one,
     * so reading this can change the view's id.
     */
    private val jobId get() = LoadImageJobManager.getJobId(imageViewRef.get())
    /**
     * Found by matching the view's id against registered jobs. Inside load, this yields the job of
     * an earlier load on the same view, not the one launched there.
     */
    private val job get() = LoadImageJobManager.getJob(imageViewRef.get())

    fun load(imageTarget: ImageTarget) {
        val imageView = imageViewRef.get() ?: return

        //set placeHolder
        setPlaceHolder(imageView, imageTarget)

        //get imageId from imageView
        val imageId = jobId
        // Cancels any job that an earlier load registered for this view's id before the new job
        // starts.
        job?.cancel()
        // Main.immediate runs the block at once when already on the main thread, so a cached
        // bitmap can be set before launch returns.
        val job = coroutineScope.launch(Dispatchers.Main.immediate) {
            // A null uri skips the lookup, and setImage then leaves the placeholder in place.
            val bitmap = imageTarget.uri?.let { ImageCacheManager.getOrPut(it) }
            setImage(imageView, imageTarget, bitmap = bitmap)
            dispose(coroutineContext.job)
        }

        // An attached view gets a detach listener at once. An unattached view first waits to
        // attach and only then gets one.
        if (imageView.isAttachedToWindow) { // is attach
            // get imageView isAttachedToWindow again
            if (!imageView.isAttachedToWindow) {
                job.cancel()
                dispose(job)
            } else {
                imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(v: View) {}
                    override fun onViewDetachedFromWindow(v: View) {
                        // Each listener removes itself before acting, so it fires at most once.
                        imageView.removeOnAttachStateChangeListener(this)
                        job.cancel()
                        dispose(job)
                    }
                })
            }
        } else { // not attach
            // If the view never attaches, this listener stays and nothing here cancels the job.
            imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    imageView.removeOnAttachStateChangeListener(this)
                    if (!imageView.isAttachedToWindow) { // detach
                        job.cancel()
                        dispose(job)
                    } else {
                        imageView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                            override fun onViewAttachedToWindow(v: View) {}
                            override fun onViewDetachedFromWindow(v: View) {
                                imageView.removeOnAttachStateChangeListener(this)
                                job.cancel()
                                dispose(job)
                            }
                        })
                    }
                }

                override fun onViewDetachedFromWindow(v: View) {}
            })
        }
        // Registered under the view id so the next load on the same view can find and cancel it;
        // a job that already ended or was cancelled (a cached image on the main thread) is not.
        if (job.isActive) LoadImageJobManager.addJob(imageId, job)
    }

    /**
     * Runs when the job completes and again when a listener cancels it. Removing a job that is
     * already gone leaves the map unchanged.
     */
    internal fun dispose(job: Job) {
        // After this, jobId gives View.NO_ID and job gives null for this instance.
        imageViewRef.clear() // release
        LoadImageJobManager.removeJob(job)
    }

    /**
     * A null placeholder, or a null result from toBitmap, sets a null drawable and clears any
     * earlier image.
     */
    private fun setPlaceHolder(imageView: ImageView, target: ImageTarget) {
        val placeHolderDrawable: Drawable? = target.placeHolder?.let {
            if (it is ColorDrawable) {
                // isCircular wins over cornerRadius, and a radius of zero or below means no
                // rounding.
                when {
                    target.isCircular -> it.toCircular()
                    target.cornerRadius > 0 -> it.toRoundedCorner(target.cornerRadius
                    )
                    else -> it
                }
            } else {
                when {
                    target.isCircular -> it.toBitmap()?.toCircular()
                    target.cornerRadius > 0 -> it.toBitmap()?.toRoundedCorner(target.cornerRadius)
                    else -> it
                }
            }
        }
        imageView.setImageDrawable(placeHolderDrawable)
    }

    /**
     * A null bitmap changes nothing, so the placeholder stays.
     */
    internal fun setImage(imageView: ImageView, target: ImageTarget, bitmap: Bitmap?) {
        if (bitmap != null) {

            // support rounded corner
            when {
                target.isCircular -> imageView.setImageDrawable(bitmap.toCircular())
                target.cornerRadius > 0 -> imageView.setImageDrawable(bitmap.toRoundedCorner(target.cornerRadius))
                else -> imageView.setImageBitmap(bitmap)
            }
        }
    }
}
