/*
 * Contract for components that publish upload-blocking reasons through a subject between start()
 * and stop().
 */
package com.evsatro.cloudikephotos.core.upload.controller.analyzers

import com.evsatro.cloudikephotos.core.upload.data.UploadStatus
import io.reactivex.subjects.BehaviorSubject

interface Analyzer {

    val analyzedResultSubject: BehaviorSubject<List<UploadStatus.Reason>>

    fun start()
    fun stop()
}
