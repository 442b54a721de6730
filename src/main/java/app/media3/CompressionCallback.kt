/*
 * Bridges a Media3 Transformer export to a suspended coroutine: success resumes it with the output
 * file, and failure deletes that file and resumes it with the ExportException.
 */
package app.media3

import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CancellableContinuation
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CompressionCallback(
    private val continuation: CancellableContinuation<File>,
    private val outputFile: File
) : Transformer.Listener {

    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
        // Resumes only while the continuation is active, so nothing is resumed after cancellation,
        // and a second resume, which would throw, is avoided.
        if (continuation.isActive) {
            continuation.resume(outputFile)
        }
    }

    override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {
        outputFile.delete() // Clean up partial file on failure
        if (continuation.isActive) {
            continuation.resumeWithException(exportException)
        }
    }
}
