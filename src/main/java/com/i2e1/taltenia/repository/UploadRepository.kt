/*
 * Uploads a local image file in two steps and reports the outcome as a status code plus a public
 * URL. upload runs uploadImage on the IO dispatcher. uploadImage asks the API service for an
 * upload URL, parses the reply on the Default dispatcher, and then has putFileToUrl send the file
 * bytes in an HTTP PUT. Status 1 means success, with the URL cut at its query string, and status 2
 * means any failure, paired with an empty string.
 */
package com.i2e1.taltenia.repository

import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.taltenia.application.AppController
import com.i2e1.taltenia.share.Logger
import api.ResponseParser
import account.IdResponse
import api.request.UploadUrlRequest
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class UploadRepository constructor() {

    /**
     * Parsing the upload-URL reply is CPU work, so it runs here rather than on the IO pool.
     */
    private val backgroundDispatcher: CoroutineDispatcher = Dispatchers.Default
    private val uploadDispatcher: CoroutineDispatcher = Dispatchers.IO

    init {
        Logger.logFatal("UploadRepository class invoked.")
    }

    /**
     * Failures come back as a value, not an exception: anything thrown by uploadImage leaves
     * result null, which becomes Pair(2, ""), and otherwise the status and URL are taken from the
     * triple, dropping its echoed file path.
     */
    suspend fun upload(authToken: String, bitmap: String) : Pair<Int, String> {
        return withContext(uploadDispatcher) {
            var result : Triple<String, Int, String>? = null
            try {
                result = uploadImage(authToken, bitmap)

            } catch (e: Exception) {
                // a failed upload is reported as status 2 below
            }
            Logger.logFatal("uploadImagesResult $result")
            if(result != null) {
                return@withContext Pair(result.second, result.third)
            } else {
                return@withContext Pair(2, "")
            }
        }
    }

    private suspend fun uploadImage(
        authToken : String, bitmap: String) : Triple<String, Int, String> {
        return withContext(uploadDispatcher) {

            Logger.logFatal("uploadImage -> $bitmap")
            // Only IOException is caught here, turning a network failure into a null response,
            // while other exceptions reach the catch in upload.
            var uploadURLResp = try {
                // Check for upload url
                val uploadURLRequest = UploadUrlRequest(authToken)
                val service = AppController.getApiClient().getService()
                // make call
                val uploadUrlResponse = service.postForm(
                    uploadURLRequest.url, uploadURLRequest.params)

                Logger.logFatal("response getUrlForUpload : $uploadUrlResponse")

                withContext(backgroundDispatcher) {
                    val parsedResponse = ResponseParser.parseResponse("GetUploadImageUrlParams", uploadUrlResponse)
                    // A non-zero parser status is treated like a failed request, so there is no
                    // upload URL and the method falls through to status 2.
                    if (parsedResponse.status != 0) return@withContext null
                    parsedResponse
                }
            } catch (e: IOException) {
                e.printStackTrace()
                null
            }
            var isSuccessfullyUploaded = false
            if (uploadURLResp != null) {
                // The parsed response must be an IdResponse whose name holds the URL to PUT to;
                // any other type throws here, and upload reports that as status 2.
                val idResponse = uploadURLResp as IdResponse
                // Upload saved Pic file

                isSuccessfullyUploaded = putFileToUrl(bitmap, idResponse.name)

                Logger.logFatal("File upload was a success? $isSuccessfullyUploaded -> $bitmap")

                // On success the public URL is the name up to its first '?', so "host/a.jpg?sig=x"
                // gives "host/a.jpg".
                if (!isSuccessfullyUploaded) {
                    return@withContext Triple(bitmap, 2, "") // if file isn't uploaded, don't try doing anything else
                }

                // the public url is the signed url without its query
                return@withContext Triple( bitmap, 1, "${idResponse.name.substring(0, idResponse.name.indexOf("?"))}")
            }

            return@withContext Triple(bitmap, 2, "")
        }

    }

    /**
     * Returns true once the file has been sent and the reply read. Any IOException returns false,
     * including the one HttpURLConnection raises for a 4xx or 5xx reply when the response stream
     * is opened.
     */
    private fun putFileToUrl(photoUri: String, urlString: String): Boolean {
        val url: URL
        try {
            url = URL(urlString)
            val connection = FirebasePerfUrlConnection.instrument(url.openConnection()) as HttpURLConnection
            connection.setDoInput(true)
            connection.setDoOutput(true)
            connection.setUseCaches(false)

            connection.setRequestMethod("PUT")

            connection.setRequestProperty("Connection", "Keep-Alive")
            connection.setRequestProperty("Content-Type", "image/jpg;")
            connection.setRequestProperty("x-amz-acl", "public-read")

            val dataOutputStream = DataOutputStream(connection.getOutputStream())

            val sourceFileUri = photoUri
            // An empty path skips the body, so a PUT with no content is sent.
            if ("" != sourceFileUri) {
                val fileInputStream = FileInputStream(sourceFileUri)
                val bytesAvailable = fileInputStream.available()
                // Copies in chunks of at most 8192 bytes, sized by available(). A 20000-byte file
                // goes as 8192, 8192 and 3616 bytes; available() is then 0, read returns 0 and the
                // loop ends.
                var bufferSize = Math.min(bytesAvailable, 8192)
                val buffer  = ByteArray(bufferSize)

                // read file and write it into form...
                var bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                while(bytesRead > 0) {
                    dataOutputStream.write(buffer, 0, bytesRead)
                    val bytesAvailable = fileInputStream.available()
                    bufferSize = Math.min(bytesAvailable, 8192)
                    bytesRead = fileInputStream.read(buffer, 0, bufferSize)
                }

                // close streams
                fileInputStream.close()
            }

            dataOutputStream.flush()

            // read response from server
            val `is` = connection.getInputStream()
            var ch: Int
            val b = StringBuffer()
            while ((`is`.read().also { ch = it }) != -1) {
                b.append(ch.toChar())
            }
            val s = b.toString()
            Logger.logFatal("upload response -> $s")

            dataOutputStream.close()
            return true

        } catch (ex: IOException) {
            ex.printStackTrace()
            return false
        }

    }


}
