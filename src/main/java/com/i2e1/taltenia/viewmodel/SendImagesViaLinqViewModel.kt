/*
 * Uploads a batch of files through UploadRepository in viewModelScope and publishes a batch
 * status: 0 before any upload, 1 while uploading and 2 once every file has finished. Each path's
 * outcome is kept in resultsByPath as 0 (in flight), 1 (success with its string) or 2 (error).
 * Calling uploadFiles again after completion retries only the failed paths, or republishes the
 * last result if none failed.
 */
package com.i2e1.taltenia.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.i2e1.taltenia.model.StringPair
import com.i2e1.taltenia.repository.UploadRepository
import com.i2e1.taltenia.share.Logger
import kotlinx.coroutines.launch

class SendImagesViaLinqViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = UploadRepository()

    private val uploadStatusData: MutableLiveData<Pair<Int, StringPair?>> = MutableLiveData(Pair(0,null))
    val uploadStatus: LiveData<Pair<Int, StringPair?>> = uploadStatusData

    private val resultsByPath = HashMap<String, Pair<Int, String>>()
    private val defaultError = Pair(2, "")
    private var lastResult: StringPair? = null
    private var uploadType = "none"

    private fun recordResult(filePath:String, result: Pair<Int, String>) {
        resultsByPath[filePath] = result
        // The batch counts as done once no path is still in state 0. For example, {a:1, b:2} is
        // done, but {a:1, b:0} is not.
        val done = resultsByPath.values.count { it.first == 0 } == 0
        if (done) {
            // No successful upload leaves the result empty instead of failing
            val result = resultsByPath.values.firstOrNull { it.first == 1 }
            // Only the first successful path's string is published, paired with the current
            // uploadType.
            lastResult = if (result != null) StringPair(uploadType, result.second) else null
            uploadStatusData.value = Pair(2, lastResult)
        }
    }

    fun uploadFiles(type:String, uploadFolder:String, filePathList:ArrayList<String>) {
        // A status of 1 matches neither branch, so calls made during an upload are ignored.
        if ((uploadStatusData.value ?: Pair(0, null)).first == 0) {
            uploadType = type
            // An empty list leaves the status at 0.
            if (filePathList.isNotEmpty()) uploadStatusData.value = Pair(1, null)
            for (filePath in filePathList) {
                uploadFile(uploadFolder, filePath)
            }
        } else if ((uploadStatusData.value ?: Pair(0, null)).first == 2) {
            uploadType = type
            val errors = resultsByPath.filter { it.value.first == 2 }
            if (errors.isNotEmpty()) {
                uploadStatusData.value = Pair(1, null)
                for ((filePath, _) in errors) {
                    uploadFile(uploadFolder, filePath)
                }
            } else {
                uploadStatusData.value = Pair(2, lastResult)
            }
        }
    }

    fun uploadFile(uploadFolder:String, filePath:String) {
        viewModelScope.launch {
            // Unknown paths default to error, so they get uploaded. Paths already successful or in
            // flight are recorded again unchanged.
            val result = resultsByPath[filePath] ?: defaultError
            if (result.first == 2) {
                // Marking the path in flight before the suspending upload stops a completion check
                // from finishing the batch early.
                recordResult(filePath, Pair(0, ""))
                try {
                    val upResult = repository.upload(uploadFolder, filePath)
                    Logger.logFatal("upload image complete ${upResult.toString()}")
                    recordResult(filePath, upResult)
                } catch (exception: Exception) {
                    Logger.logFatal("upload image exception called ${exception.localizedMessage}")
                    // Any exception is stored as error 2, so a later uploadFiles call retries this
                    // path.
                    recordResult(filePath, defaultError)
                }
            } else {
                recordResult(filePath, result)
            }

        }
    }

}
