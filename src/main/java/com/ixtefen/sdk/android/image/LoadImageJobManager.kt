/*
 * Keeps one shared registry from each running image job to the id of its view, so a new load can
 * find and cancel the previous one. Views without an id get a generated one when looked up.
 */
package com.ixtefen.sdk.android.image

import android.view.View
import android.widget.ImageView
import kotlinx.coroutines.Job

internal object LoadImageJobManager {

    /**
     * Keyed by job, so one view id can appear under several jobs, and getJob returns the first
     * match.
     */
    private val jobs: MutableMap<Job, Int> = mutableMapOf()

    fun addJob(imageId: Int, job: Job){
        jobs[job] = imageId
    }

    fun removeJob(job: Job){
        jobs.remove(job)
    }

    fun getJob(imageView: ImageView?): Job? {
        return jobs.entries.firstOrNull { jobEntry -> jobEntry.value == getJobId(imageView) }?.key
    }

    fun getJobId(imageView: ImageView?): Int {
        // A null view gives View.NO_ID, the same value as a view without an id.
        val imageView = imageView ?: return View.NO_ID
        val imageId = imageView.id
        return if (imageId != View.NO_ID) imageId else {
            val newId = View.generateViewId()
            // Written back so later lookups for the same view give the same id.
            imageView.id = newId
            newId
        }
    }
}
